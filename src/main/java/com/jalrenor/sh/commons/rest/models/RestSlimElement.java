package com.jalrenor.sh.commons.rest.models;

/**
 * The checksums of a binary.
 */
public record RestSlimElement(String sha1, String sha2, String md5) {
}
