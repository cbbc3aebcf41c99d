// Stand-in for the maker's storage library (not served): called members only.
package org.jfrog.storage.common;

/**
 * The error body of the storage service.
 */
public record StorageErrorInfo(ErrorType errorType, String message) {

    public enum ErrorType {
        BINARY_STORAGE_EXCEPTION,
        BINARY_DB_EXCEPTION,
        BINARY_NOT_FOUND_EXCEPTION,
        BINARY_REJECTED_EXCEPTION,
        REMOTE_TASKS_STATUS_EXCEPTION,
        SIGNED_URL_EXCEPTION,
        UNSUPPORTED_REDIRECT_TYPE_EXCEPTION,
        MULTIPART_UPLOAD_EXCEPTION,
        FEDERATION_CLIENT_EXCEPTION
    }
}
