// Stand-in for the maker's storage library (not served): called members only.
package org.jfrog.storage.binstore;

/**
 * The binaries the storage holds records of: their count and total length.
 */
public record BinariesInfo(long binariesCount, long binariesSize) {
}
