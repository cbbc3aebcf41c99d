package com.jalrenor.sh.commons.rest.models;

/**
 * The URL that one part of a multipart upload is sent to.
 */
public record GenerateUrlResponse(String url) {
}
