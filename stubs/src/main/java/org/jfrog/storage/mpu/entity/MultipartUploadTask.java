// Stand-in for the maker's storage library (not served): called members only.
package org.jfrog.storage.mpu.entity;

public record MultipartUploadTask(String uploadId, String tempPathKey, String repoKey, int partSizeMB) {
}
