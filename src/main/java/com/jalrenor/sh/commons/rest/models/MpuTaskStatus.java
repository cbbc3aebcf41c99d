package com.jalrenor.sh.commons.rest.models;

import org.jfrog.storage.mpu.entity.MultipartUploadTask;

/**
 * A multipart upload task and its status.
 */
public record MpuTaskStatus(MultipartUploadTask task, String status) {
}
