// Stand-in for the maker's storage library (not served): called members only.
package org.jfrog.storage.binstore.ifc.model;

import lombok.Getter;
import lombok.RequiredArgsConstructor;

/**
 * Headers that carry a binary's facts between client and service.
 */
@Getter
@RequiredArgsConstructor
public enum BinaryElementHeaders {
    ACTUAL_LENGTH("X-Actual-Length"),
    CHECKSUM_MD5("X-Checksum-Md5"),
    CHECKSUM_SHA1("X-Checksum-Sha1"),
    CHECKSUM_SHA256("X-Checksum-Sha256"),
    REPOSITORY_KEY("X-Repository-Key"),
    TRACE_ID("X-Trace-Id"),
    PROJECT_KEY("X-Project-Key"),
    ARTIFACT_PATH("X-Artifact-Path"),
    USERNAME("X-Username"),
    REPO_TYPE("X-Repo-Type"),
    PACKAGE_TYPE("X-Package-Type"),
    ORIGIN_REPOSITORY_KEY("X-Origin-Repository-Key"),
    ORIGIN_PROJECT_KEY("X-Origin-Project-Key"),
    ORIGIN_REPO_TYPE("X-Origin-Repo-Type"),
    ORIGIN_PACKAGE_TYPE("X-Origin-Package-Type");

    private final String headerName;
}
