// Stand-in for the maker's storage library (not served): called members only.
package org.jfrog.storage.common.prune;

/**
 * What a prune removed: files no record references and their bytes.
 */
public record PruneStatusReport(int removedFiles, long removedBytes) {
}
