package com.jalrenor.storage.api;

import java.util.Map;

import org.jfrog.storage.binstore.ifc.model.BinaryElementRequest;
import org.jfrog.storage.binstore.ifc.model.BinaryProvidersInfo;

/**
 * Restore and status both take a BinaryElementRequest, so a status query can follow a restore.
 */
public interface ColdStorageAPI {

    /**
     * Attempt to restore from the glacier or any offline
     * storage the given file by checksum.
     */
    void coldStorageRestore(BinaryElementRequest req);

    /**
     * @return Returns {@link BinaryProvidersInfo} with a Map Object consisting of key value for:<br><br>
     * "status" : AVAILABLE... etc.
     */
    BinaryProvidersInfo<Map<String, String>> coldStorageStatus(BinaryElementRequest req);
}
