// Stand-in for the maker's storage library (not served): called members only.
package org.jfrog.storage.binstore.common;

import org.jfrog.storage.binstore.ifc.model.StorageInfo;

public record StorageInfoImpl(String storageType, String storageDirectory, long binariesCount, long binariesSize)
        implements StorageInfo {
}
