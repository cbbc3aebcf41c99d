// Stand-in for the maker's storage library (not served): called members only.
package org.jfrog.storage.common.prune;

/**
 * Prune parameters: a dry run only reports what would be removed.
 */
public record PruneRequestModel(boolean dryRun) {
}
