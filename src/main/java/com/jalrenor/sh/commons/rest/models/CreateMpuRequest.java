package com.jalrenor.sh.commons.rest.models;

/**
 * Asks to start a multipart upload with parts of that size in megabytes.
 */
public record CreateMpuRequest(String repoKey, int partSizeMB) {
}
