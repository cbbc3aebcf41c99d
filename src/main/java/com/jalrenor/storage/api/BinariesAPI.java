package com.jalrenor.storage.api;

import java.io.InputStream;
import java.util.Map;
import java.util.Set;

import javax.annotation.Nullable;

import lombok.NonNull;

import org.jfrog.storage.binstore.ifc.BinaryStream;
import org.jfrog.storage.binstore.ifc.SignedUrl;
import org.jfrog.storage.binstore.ifc.model.BinaryElement;
import org.jfrog.storage.common.ChecksumType;

/**
 * Binary storage operations, addressed either by element record or by checksum string.
 */
public interface BinariesAPI {

    /**
     * @param element File {@link BinaryElement} record that must exists.
     * @return Returns a valid InputStream for binaryElement.
     */
    InputStream getBinary(BinaryElement element);

    /**
     * Checksum-based read; the second argument is a string map passed alongside the checksum.
     */
    InputStream getBinary(String checksum, Map<String, String> isOffsetAccess);

    /**
     * @return A signed Url for supported binary providers. e. AWS S3, Azure Blob Storage, etc.
     */
    SignedUrl getBinaryDownloadRedirect(BinaryElement element);

    /**
     * @param inputStream To be transferred to the storage.
     */
    BinaryElement addBinary(@NonNull InputStream inputStream, @Nullable Map<String, String> properties);

    /**
     * Stream-based variant; unlike the other overload it takes no separate properties map.
     */
    BinaryElement addBinary(@NonNull BinaryStream stream);

    /**
     * Searches for a matching file {@link BinaryElement} in the storage service by checksum string and checksum type.
     *
     * @param md5 Checksum of file.
     * @param checksumType A Type of the checksum.
     * @return Matching {@link BinaryElement}.
     */
    @Nullable
    BinaryElement searchBinary(@NonNull String md5, ChecksumType checksumType);

    /**
     * Searches  for a file records {@link BinaryElement} in the storage service by md5 checksum string.
     *
     * @param md5s supported checksum of
     *             files.
     * @return Matching {@link BinaryElement}.
     */
    java.util.Set<BinaryElement> searchBinaries(@NonNull Set<String> md5s);

    boolean deleteBinary(String checksum, boolean testRun);

    /**
     * Presence check by checksum, without returning an element record.
     */
    boolean exists(String checksum);

    /**
     * Add binary record in database only.
     */
    BinaryElement addBinaryRecord(@NonNull String checksum, String md5, String sha256, @NonNull String binaryProviderId, long size);
}
