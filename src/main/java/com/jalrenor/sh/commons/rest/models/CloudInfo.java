package com.jalrenor.sh.commons.rest.models;

/**
 * What a caller needs to reach the cloud provider directly; any field may be null.
 */
public record CloudInfo(String providerType, String endpoint, String bucket, String region) {
}
