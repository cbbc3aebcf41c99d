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
     * Checksum-based read; the headers are passed on to the service.
     */
    InputStream getBinary(String checksum, Map<String, String> headers);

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
     * @param checksum Checksum of file.
     * @param checksumType A Type of the checksum.
     * @return Matching {@link BinaryElement}.
     */
    @Nullable
    BinaryElement searchBinary(@NonNull String checksum, ChecksumType checksumType);

    /**
     * Searches  for a file records {@link BinaryElement} in the storage service by checksum strings.
     *
     * @param checksums supported checksums of
     *             files.
     * @return Matching {@link BinaryElement}.
     */
    Set<BinaryElement> searchBinaries(@NonNull Set<String> checksums);

    boolean deleteBinary(String checksum, boolean fullDelete);

    /**
     * Presence check by checksum, without returning an element record.
     */
    boolean exists(String checksum);

    /**
     * Add binary record in database only.
     */
    BinaryElement addBinaryRecord(@NonNull String checksum, String md5, String sha256, @NonNull String repoName, long size);
}
