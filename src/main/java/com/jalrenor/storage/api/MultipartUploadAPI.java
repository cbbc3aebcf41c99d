package com.jalrenor.storage.api;

import lombok.NonNull;

import org.apache.commons.lang3.tuple.Pair;
import org.jfrog.storage.mpu.MultipartUploadInitiateResponse;
import org.jfrog.storage.mpu.MultipartUploadParameters;
import org.jfrog.storage.mpu.entity.MultipartUploadTask;

public interface MultipartUploadAPI {

    /**
     * The upload is keyed by the binary's SHA-1; the same key is passed to URL generation,
     * completion and abort.
     */
    MultipartUploadInitiateResponse initiateMultipartUpload(@NonNull String binarySha1, int numOfParts);

    String generateUploadUrl(@NonNull String binarySha1, @NonNull MultipartUploadParameters params);

    void completeMultipartUpload(@NonNull String binarySha1, @NonNull String eTag, @NonNull String checksum);

    void abortMultipartUpload(@NonNull String binarySha1, @NonNull String uploadId);

    /**
     * Callers can check this before initiating.
     */
    boolean isMultipartUploadSupported();

    void cleanupMultipartUploads();

    Pair<MultipartUploadTask, String> getMultipartUploadStatus(String checksum);
}
