// Stand-in for the maker's storage library (not served): called members only.
package org.jfrog.storage.binstore.ifc;

/**
 * A URL that serves a binary without a token until it expires.
 */
public record SignedUrl(String url) {
}
