// Stand-in for the maker's storage library (not served): called members only.
package org.jfrog.storage.mpu;

import lombok.Builder;
import lombok.Getter;

/**
 * One part of a multipart upload and what it belongs to.
 */
@Getter
@Builder
public class MultipartUploadParameters {
    private final String traceId;
    private final String repoKey;
    private final String projectKey;
    private final String artifactPath;
    private final String username;
    private final String repoType;
    private final String packageType;
    private final String originRepoKey;
    private final String originProjectKey;
    private final int partNumber;
    private final String uploadId;
}
