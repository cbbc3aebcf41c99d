package com.jalrenor.storage.api;

import java.util.Map;

import org.jfrog.storage.binstore.BinariesInfo;
import org.jfrog.storage.binstore.ifc.model.BinariesDirInfo;
import org.jfrog.storage.binstore.ifc.model.BinaryProvidersInfo;

/**
 * Read-only reporting of the provider chain, the stored binaries and directory usage;
 * getProviderInfo(false) covers only the calling provider, true walks the whole chain.
 */
public interface BinariesInfoAPI {

    /**
     * @param full Full provider chain <br/>
     *             true -  iterate 'next-chain' all the way down to last provider <br/>
     *             false - only calling provider
     * @return information about the underlying provider - type and id
     */
    BinaryProvidersInfo<Map<String, String>> getProviderInfo(boolean full);

    /**
     * @return All current storage providers information.
     */
    BinariesInfo getBinariesInfo();

    /**
     * @return A MetaData object containing meta information regarding usage of a binaries directory. May not be supported for cloud hosted binaries.
     */
    BinariesDirInfo getBinariesDirInfo();
}
