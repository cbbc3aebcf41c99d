package com.jalrenor.storage.api;

import com.jalrenor.sh.commons.rest.models.CloudInfo;

/**
 * Details for direct cloud access; the returned info may hold null fields when unavailable.
 */
public interface ProvidersAPI {

    /**
     * Get information required to upload and download binaries directly from the cloud provider.
     *
     * @return an object which represents details required to upload and download binaries directly from the cloud provider. May contain null if information is unavailable.
     */
    @SuppressWarnings("unused")
    CloudInfo getCloudProviderInfo();
}
