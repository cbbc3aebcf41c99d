package com.jalrenor.storage.api;

import org.jfrog.storage.binstore.ifc.model.StorageInfo;

/**
 * getStorageSize returns 0, not an error, when no matching storage exists.
 */
public interface StorageInfoAPI {

    /**
     * @return will return the matching storage size. 0 if no matching storage found.
     */
    long getStorageSize();

    /**
     * @return Will return the matching {@link StorageInfo} used storage.
     */
    StorageInfo getStorageInfoSummary();
}
