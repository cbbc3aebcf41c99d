package com.jalrenor.sh.commons.rest.models;

/**
 * Asks to join the uploaded parts into the binary with that sha1.
 */
public record CompleteMpuRequest(String uploadId, String tempPathKey, String sha1) {
}
