// Stand-in for the maker's storage library (not served): called members only.
package org.jfrog.storage.binstore.exceptions;

import lombok.Getter;

@Getter
public class BinaryStorageException extends RuntimeException {
    private final int statusCode;

    public BinaryStorageException(String message, int statusCode) {
        super(message);
        this.statusCode = statusCode;
    }
}
