// Stand-in for the maker's storage library (not served): called members only.
package org.jfrog.storage.binstore.ifc.model;

/**
 * Usage of the folder that holds the binaries, in bytes.
 */
public record BinariesDirInfo(String binariesDir, long usedSpace, long freeSpace) {
}
