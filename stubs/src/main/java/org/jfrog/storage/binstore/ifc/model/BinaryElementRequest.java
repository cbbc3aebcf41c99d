// Stand-in for the maker's storage library (not served): called members only.
package org.jfrog.storage.binstore.ifc.model;

import java.util.Map;

import org.jfrog.storage.binstore.common.BinaryElementImpl;

/**
 * A binary asked for by its checksums, length and headers.
 */
public class BinaryElementRequest extends BinaryElementImpl {
    public BinaryElementRequest(String sha1, String sha2, String md5, long length, Map<String, String> headers) {
        super(sha1, sha2, md5, length, headers);
    }
}
