// Stand-in for the maker's storage library (not served): called members only.
package org.jfrog.storage.mpu;

public record MultipartUploadInitiateResponse(String uploadId, String tempPathKey) {
}
