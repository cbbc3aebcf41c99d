// Stand-in for the maker's storage library (not served): called members only.
package org.jfrog.storage.common;

/**
 * A federation task of the given type about the binary with that sha1.
 */
public record FederationTaskModel(String type, String sha1) {
}
