/*
 * Combines the binaries, binaries info, filestore, providers, cold storage, multipart upload,
 * storage info and federated interfaces into one client type, and adds access to the HTTP
 * connection pool.
 */
package com.jalrenor.storage;

import com.jalrenor.storage.api.BinariesAPI;
import com.jalrenor.storage.api.BinariesFilestoreAPI;
import com.jalrenor.storage.api.BinariesInfoAPI;
import com.jalrenor.storage.api.ColdStorageAPI;
import com.jalrenor.storage.api.FederatedAPI;
import com.jalrenor.storage.api.MultipartUploadAPI;
import com.jalrenor.storage.api.ProvidersAPI;
import com.jalrenor.storage.api.StorageInfoAPI;

import org.apache.http.pool.ConnPoolControl;

/**
 * Only getConnPoolControl is declared here; all other operations come from the eight extended
 * interfaces.
 */
public interface StorageClient extends BinariesAPI, BinariesInfoAPI, BinariesFilestoreAPI, ProvidersAPI,
        ColdStorageAPI, MultipartUploadAPI, StorageInfoAPI, FederatedAPI {
    /**
     * Retrieve connection statistics from Connection Pool
     *
     * @return {@link ConnPoolControl} instance
     */
    ConnPoolControl getConnPoolControl();
}
