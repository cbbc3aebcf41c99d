/*
 * Declares a repository's multipart upload lifecycle. An upload is started with a part size in
 * megabytes, upload URLs are generated per part parameters, and the upload is then completed with
 * a checksum or aborted. Status lookup by upload id and a general cleanup are offered alongside.
 */
package com.jalrenor.storage.api;

import lombok.NonNull;

import org.apache.commons.lang3.tuple.Pair;
import org.jfrog.storage.mpu.MultipartUploadInitiateResponse;
import org.jfrog.storage.mpu.MultipartUploadParameters;
import org.jfrog.storage.mpu.entity.MultipartUploadTask;

public interface MultipartUploadAPI {

    /**
     * The returned upload id and temp path key are passed on to URL generation, completion and
     * abort.
     */
    MultipartUploadInitiateResponse initiateMultipartUpload(@NonNull String repoKey, int partSizeMB);

    String generateUploadUrl(@NonNull String tempPathKey, @NonNull MultipartUploadParameters params);

    /**
     * Needs the same upload id and temp path key that initiation returned, together with the
     * checksum of the upload.
     */
    void completeMultipartUpload(@NonNull String uploadId, @NonNull String tempPathKey, @NonNull String checksum);

    void abortMultipartUpload(@NonNull String uploadId, @NonNull String tempPathKey);

    boolean isMultipartUploadSupported();

    void cleanupMultipartUploads();

    /**
     * Pairs the stored upload task with a string for the given upload id.
     */
    Pair<MultipartUploadTask, String> getMultipartUploadStatus(String uploadId);
}
