// Stand-in for the maker's storage library (not served): called members only.
package org.jfrog.storage.binstore.ifc;

import java.io.InputStream;
import java.util.Map;

import lombok.Value;

/**
 * The content of a binary with the headers sent beside it.
 */
@Value
public class BinaryStream {
    InputStream stream;
    Map<String, String> headers;
}
