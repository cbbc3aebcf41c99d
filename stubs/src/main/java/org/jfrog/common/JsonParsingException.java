// Stand-in for the maker's common library (not served): called members only.
package org.jfrog.common;

import lombok.experimental.StandardException;

/**
 * Unchecked failure to read or write JSON.
 */
@StandardException
public class JsonParsingException extends RuntimeException {
}
