// Stand-in for the maker's storage library (not served): called members only.
package org.jfrog.storage.mpu.exceptions;

import lombok.Getter;

@Getter
public class MultipartUploadException extends RuntimeException {
    private final int statusCode;

    public MultipartUploadException(String message, int statusCode) {
        super(message);
        this.statusCode = statusCode;
    }
}
