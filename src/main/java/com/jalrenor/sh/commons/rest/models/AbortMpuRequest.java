package com.jalrenor.sh.commons.rest.models;

/**
 * Asks to abort a multipart upload.
 */
public record AbortMpuRequest(String uploadId, String tempPathKey) {
}
