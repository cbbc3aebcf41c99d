// Stand-in for the maker's storage library (not served): called members only.
package org.jfrog.storage.binstore.common;

import java.util.Map;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

import org.jfrog.storage.binstore.ifc.model.BinaryElement;

/**
 * The record of a stored binary.
 */
@Data
@NoArgsConstructor
@AllArgsConstructor
public class BinaryElementImpl implements BinaryElement {
    private String sha1;
    private String sha2;
    private String md5;
    private long length;
    private Map<String, String> headers;
}
