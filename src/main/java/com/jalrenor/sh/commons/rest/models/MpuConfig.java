package com.jalrenor.sh.commons.rest.models;

/**
 * Whether the storage supports multipart upload.
 */
public record MpuConfig(boolean supported) {
}
