/*
 * Reads the storage version and revision from a build properties resource on the classpath,
 * returning "0" and "0" when that resource is absent or cannot be read.
 */
package com.jalrenor.storage;

import java.io.IOException;
import java.io.InputStream;
import java.util.Properties;

public record StorageVersion(String version, String revision) {

    private static final String BUILD_PROPERTIES = "/system-build.properties";
    private static final String STORAGE_VERSION_PROP = "storage.version";
    private static final String STORAGE_REVISION_PROP = "storage.revision";

    public static StorageVersion initVersion() {
        Properties properties = new Properties();
        try (InputStream inputStream = StorageVersion.class.getResourceAsStream(BUILD_PROPERTIES)) {
            // Missing build properties resource falls back to the default version
            if (inputStream == null) {
                return new StorageVersion("0", "0");
            }
            properties.load(inputStream);
        } catch (IOException e) {
            return new StorageVersion("0", "0");
        }
        // If the resource loads but lacks either key, getProperty returns null and that component
        // of the record is null rather than "0".
        String version = properties.getProperty(STORAGE_VERSION_PROP);
        String revision = properties.getProperty(STORAGE_REVISION_PROP);
        return new StorageVersion(version, revision);
    }
}
