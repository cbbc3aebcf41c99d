package com.jalrenor.storage.api;

import lombok.NonNull;

import org.jfrog.storage.common.FederationTaskModel;

/**
 * Single entry point; the task model's own type decides the handling.
 */
public interface FederatedAPI {

    /**
     * Handles all types of federation tasks based on the type the message is given.
     *
     * @param taskModel details of the task.
     */
    void handleFederatedTask(@NonNull FederationTaskModel taskModel);
}
