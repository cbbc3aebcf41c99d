// Stand-in for the maker's storage library (not served): called members only.
package org.jfrog.storage.binstore.ifc;

import lombok.experimental.StandardException;

@StandardException
public class UnsupportedRedirectTypeException extends RuntimeException {
}
