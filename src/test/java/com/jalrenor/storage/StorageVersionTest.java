/*
 * Expects StorageVersion.initVersion to give a version starting with digits, a dot and digits, and
 * a revision of at least seven lowercase hex characters.
 */
package com.jalrenor.storage;

import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

class StorageVersionTest {

    @Test
    void versionComesFromTheBuildProperties() {
        StorageVersion version = StorageVersion.initVersion();
        assertTrue(version.version().matches("\\d+\\.\\d+.*"), version.version());
        assertTrue(version.revision().matches("[0-9a-f]{7,}"), version.revision());
    }
}
