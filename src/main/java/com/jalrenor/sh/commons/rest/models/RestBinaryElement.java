package com.jalrenor.sh.commons.rest.models;

import java.util.Map;

/**
 * A binary element as sent to the service.
 */
public record RestBinaryElement(String sha1, String sha2, String md5, long length, Map<String, String> headers) {
}
