// Stand-in for the maker's storage library (not served): called members only.
package org.jfrog.storage.binstore.ifc.model;

/**
 * Summary of the storage in use.
 */
public interface StorageInfo {
    String storageType();

    String storageDirectory();

    long binariesCount();

    long binariesSize();
}
