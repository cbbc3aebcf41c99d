// Stand-in for the maker's storage library (not served): called members only.
package org.jfrog.storage.binstore.ifc.model;

import java.util.Map;

import com.fasterxml.jackson.databind.annotation.JsonDeserialize;

import org.jfrog.storage.binstore.common.BinaryElementImpl;

/**
 * A binary: its checksums, length and headers.
 */
@JsonDeserialize(as = BinaryElementImpl.class)
public interface BinaryElement {
    String getSha1();

    String getSha2();

    String getMd5();

    long getLength();

    Map<String, String> getHeaders();
}
