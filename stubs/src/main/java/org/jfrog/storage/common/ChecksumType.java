// Stand-in for the maker's storage library (not served): called members only.
package org.jfrog.storage.common;

import java.util.HexFormat;

import lombok.RequiredArgsConstructor;

/**
 * Checksum algorithms, with the length of their hex form.
 */
@RequiredArgsConstructor
public enum ChecksumType {
    sha1(40), sha256(64), md5(32);

    private final int length;

    /**
     * Whether the value is a hex string of this type's length.
     */
    public boolean isValid(String checksum) {
        return checksum != null && checksum.length() == length && checksum.chars().allMatch(HexFormat::isHexDigit);
    }
}
