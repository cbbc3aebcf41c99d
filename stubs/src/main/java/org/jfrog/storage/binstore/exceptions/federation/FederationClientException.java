// Stand-in for the maker's storage library (not served): called members only.
package org.jfrog.storage.binstore.exceptions.federation;

import lombok.Getter;

import org.springframework.http.HttpStatus;

@Getter
public class FederationClientException extends RuntimeException {
    private final HttpStatus status;

    public FederationClientException(String message, HttpStatus status) {
        super(message);
        this.status = status;
    }
}
