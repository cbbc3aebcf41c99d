package com.jalrenor.sh.commons.rest.models;

/**
 * Asks for the URL that one part of a multipart upload is sent to.
 */
public record GenerateUrlRequest(String tempPathKey, int partNumber, String uploadId) {
}
