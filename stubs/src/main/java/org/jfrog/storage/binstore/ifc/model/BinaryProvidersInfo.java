// Stand-in for the maker's storage library (not served): called members only.
package org.jfrog.storage.binstore.ifc.model;

/**
 * A binary provider: its type, id and data.
 */
public record BinaryProvidersInfo<T>(String type, String id, T data) {
}
