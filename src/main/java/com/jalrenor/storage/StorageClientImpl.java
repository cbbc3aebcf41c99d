/*
 * Implements the storage service client over HTTP: each public operation builds an Apache
 * HttpClient request for a path under /api/v1, adds checksum or context headers and, where needed,
 * a JSON body through setBody, then hands it to a fresh RequestExecutor. The executor sends it
 * through the one shared client built in the constructor, which carries the access-token and
 * trace-id interceptors. It rejects any status outside the caller's expected set or failing the
 * storage-version header rule, and turns error bodies into typed exceptions through
 * convertToKnownException. On success it maps the body to the return value. Responses are closed
 * after handling, except when an InputStream is returned; that stream then belongs to the caller.
 */
package com.jalrenor.storage;

import com.fasterxml.jackson.core.type.TypeReference;
import com.google.common.collect.Lists;
import com.jalrenor.sh.commons.rest.models.AbortMpuRequest;
import com.jalrenor.sh.commons.rest.models.CloudInfo;
import com.jalrenor.sh.commons.rest.models.CompleteMpuRequest;
import com.jalrenor.sh.commons.rest.models.CreateMpuRequest;
import com.jalrenor.sh.commons.rest.models.GenerateUrlRequest;
import com.jalrenor.sh.commons.rest.models.GenerateUrlResponse;
import com.jalrenor.sh.commons.rest.models.MpuConfig;
import com.jalrenor.sh.commons.rest.models.MpuTaskStatus;
import com.jalrenor.sh.commons.rest.models.RestBinaryElement;
import com.jalrenor.sh.commons.rest.models.RestSlimElement;
import com.jalrenor.storage.authentication.StorageClientPreemptiveAccessAuthInterceptor;
import com.jalrenor.storage.exceptions.MissingChecksumException;
import com.jalrenor.storage.exceptions.StorageClientConfigException;
import com.jalrenor.storage.exceptions.StorageServiceException;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.concurrent.TimeUnit;
import java.util.function.Supplier;

import javax.annotation.Nullable;

import lombok.NonNull;
import lombok.Setter;
import lombok.experimental.Accessors;
import lombok.extern.slf4j.Slf4j;

import org.apache.commons.io.IOUtils;
import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.tuple.Pair;
import org.apache.http.HttpHeaders;
import org.apache.http.HttpRequestInterceptor;
import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.client.methods.CloseableHttpResponse;
import org.apache.http.client.methods.HttpDelete;
import org.apache.http.client.methods.HttpEntityEnclosingRequestBase;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpHead;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpPut;
import org.apache.http.client.methods.HttpRequestBase;
import org.apache.http.client.methods.HttpUriRequest;
import org.apache.http.entity.ContentType;
import org.apache.http.entity.InputStreamEntity;
import org.apache.http.entity.StringEntity;
import org.apache.http.pool.ConnPoolControl;
import org.jfrog.access.client.token.TokenRequest;
import org.jfrog.client.http.CloseableHttpClientDecorator;
import org.jfrog.client.http.ServiceHttpBuilder;
import org.jfrog.client.http.TraceIdRequestInterceptor;
import org.jfrog.common.ExceptionLogUtils;
import org.jfrog.common.JsonParsingException;
import org.jfrog.common.JsonUtils;
import org.jfrog.storage.binstore.BinariesInfo;
import org.jfrog.storage.binstore.common.BinaryElementImpl;
import org.jfrog.storage.binstore.common.StorageInfoImpl;
import org.jfrog.storage.binstore.exceptions.BinaryDbException;
import org.jfrog.storage.binstore.exceptions.BinaryNotFoundException;
import org.jfrog.storage.binstore.exceptions.BinaryRejectedException;
import org.jfrog.storage.binstore.exceptions.BinaryStorageException;
import org.jfrog.storage.binstore.exceptions.RemoteTasksStatusException;
import org.jfrog.storage.binstore.exceptions.SignedUrlException;
import org.jfrog.storage.binstore.exceptions.federation.FederationClientException;
import org.jfrog.storage.binstore.ifc.BinaryStream;
import org.jfrog.storage.binstore.ifc.SignedUrl;
import org.jfrog.storage.binstore.ifc.UnsupportedRedirectTypeException;
import org.jfrog.storage.binstore.ifc.model.BinariesDirInfo;
import org.jfrog.storage.binstore.ifc.model.BinaryElement;
import org.jfrog.storage.binstore.ifc.model.BinaryElementHeaders;
import org.jfrog.storage.binstore.ifc.model.BinaryElementRequest;
import org.jfrog.storage.binstore.ifc.model.BinaryProvidersInfo;
import org.jfrog.storage.binstore.ifc.model.StorageInfo;
import org.jfrog.storage.common.ChecksumType;
import org.jfrog.storage.common.FederationTaskModel;
import org.jfrog.storage.common.StorageErrorInfo;
import org.jfrog.storage.common.prune.PruneRequestModel;
import org.jfrog.storage.common.prune.PruneStatusReport;
import org.jfrog.storage.mpu.MultipartUploadInitiateResponse;
import org.jfrog.storage.mpu.MultipartUploadParameters;
import org.jfrog.storage.mpu.entity.MultipartUploadTask;
import org.jfrog.storage.mpu.exceptions.MultipartUploadException;
import org.springframework.http.HttpStatus;

/**
 * A concrete implementation for {@link StorageClient}
 *
 */
@Slf4j
public class StorageClientImpl implements StorageClient {
    /**
     * Used twice: TTLs at or below it are replaced, and it is subtracted from the TTL to get the
     * refresh interval. With a 7200 second TTL, the token is refreshed after 3600 seconds.
     */
    private static final int TOKEN_EXPIRATION_BUFFER_SECONDS = 3600; // Give one hour in early expiration

    /**
     * Name of a JVM system property that sets the lowest status code whose response must carry the
     * X-Storage-Version header.
     */
    public static final String STORAGE_SERVICE_MINIMUM_STATUS_CODE_VERIFICATION = "storage.service.minimum.status.code.verification";
    /**
     * Integer.getInteger falls back to 200 when the property is absent or not an integer, and
     * Math.max raises any smaller value to 200. So a property of 500 gives 500, and 100 gives 200.
     * With the default, every response must carry the storage-version header.
     */
    private final int minimumStatusCodeVerification = Math.max(
            HttpStatus.OK.value(),
            Integer.getInteger(STORAGE_SERVICE_MINIMUM_STATUS_CODE_VERIFICATION, HttpStatus.OK.value()));

    /**
     * Single HTTP client shared by every request this instance makes; its connection manager is
     * exposed through getConnPoolControl.
     */
    private final CloseableHttpClientDecorator client;

    /**
     * validateConfig runs before any config value reaches the builder, so a missing access
     * provider or trace supplier fails with StorageClientConfigException instead of surfacing
     * later inside an interceptor. The same maxConnections value caps both the total pool and each
     * route.
     */
    public StorageClientImpl(StorageClientConfig config) {
        StorageVersion storageVersion = StorageVersion.initVersion();
        validateConfig(config);
        client = new ServiceHttpBuilder("storage")
                .socketTimeout(config.getSocketTimeoutMillis())
                .connectionTimeout(config.getConnectionTimeoutMillis())
                .maxTotalConnections(config.getMaxConnections())
                .maxConnectionsPerRoute(config.getMaxConnections())
                .trustSelfSignCert(config.isTrustSelfSign())
                .noRetry()
                .addRequestInterceptor(createPreemptiveAccessAuthInterceptor(config))
                .addRequestInterceptor(new TraceIdRequestInterceptor(config.getTraceIdSupplier()))
                .userAgent(String.format("JFrog-StorageClientImpl/%s-%s", storageVersion.version(), storageVersion.revision()))
                .build();
    }

    /**
     * Checks only the two collaborators the interceptors need; timeouts and connection counts are
     * passed to the builder as given.
     */
    private void validateConfig(StorageClientConfig config) {
        if (config.getAccessClientProvider() == null) {
            throw new StorageClientConfigException("Access clientProvider must be set");
        }
        if (config.getTraceIdSupplier() == null) {
            throw new StorageClientConfigException("Trace supplier must be set");
        }
    }

    /**
     * Creates a preemptive access authentication interceptor.
     * The token is refreshed every 'tokenTTL' seconds, with a buffer of TOKEN_EXPIRATION_BUFFER_SECONDS seconds.
     *
     * @param config the storage client configuration
     * @return the preemptive access authentication interceptor
     */
    private HttpRequestInterceptor createPreemptiveAccessAuthInterceptor(StorageClientConfig config) {
        // The TTL is in seconds and is read once, when the client is built; later config changes
        // do not affect this instance.
        int tokenTTL = config.getClientTokenTTLSeconds();
        // Without this floor the refresh interval below would be zero or negative: a TTL of 3600
        // would give 0 ms. A TTL of 3601 is kept and gives a refresh interval of only 1000 ms.
        if (tokenTTL <= TOKEN_EXPIRATION_BUFFER_SECONDS) {
            tokenTTL = 7200;
            log.warn("Token TTL is too short, setting to default value: {} seconds", tokenTTL);
        }
        // The token request gets the full lifetime, while the interceptor gets the shorter refresh
        // interval computed below.
        long tokenExpiryMillis = TimeUnit.SECONDS.toMillis(tokenTTL);

        // Configure the token to be valid for the configured duration
        TokenRequest tokenSpec = TokenRequest.scopes(Lists.newArrayList("internal:binarystore:w,r,d,m"))
                .audience("jfsh@*")
                .nonRefreshable()
                .expiresIn(tokenExpiryMillis)
                .build();

        // Create the Access interceptor with a token refresh every 'tokenExpiryMillis' milliseconds,
        // shortened by the buffer so that a new token is requested before the current one expires.
        long adjustedTokenDurationMillis = tokenExpiryMillis - TimeUnit.SECONDS.toMillis(TOKEN_EXPIRATION_BUFFER_SECONDS);
        // The interceptor receives the provider, the token spec and the shortened interval. With
        // the default 7200 seconds, it gets 3,600,000 ms.
        return new StorageClientPreemptiveAccessAuthInterceptor(config.getAccessClientProvider(), tokenSpec, adjustedTokenDurationMillis);
    }

    @Override
    public ConnPoolControl getConnPoolControl() {
        // Returns the live connection manager of the shared client, so pool changes made through
        // it affect all requests from this instance.
        return client.getClientConnectionManager();
    }

    @Override
    public SignedUrl getBinaryDownloadRedirect(BinaryElement binaryElement) {
        // The sha1 is checked before it is appended to the query string, so a bad value fails
        // locally with MissingChecksumException and no request is sent.
        validateSha1(binaryElement.getSha1());
        HttpPost request = new HttpPost("/api/v1/binaries/url?action=download&sha1=" + binaryElement.getSha1());
        // Sends the element's checksums and length as headers along with its other headers; the
        // JSON response is mapped to SignedUrl.
        setRequiredDownloadHeaders(binaryElement, request);
        return new RequestExecutor()
                .request(request)
                .expectedStatus(HttpStatus.OK)
                .errorMessage(() -> "Failed to get binary download signed url for " + binaryElement.getSha1())
                .execute(SignedUrl.class);
    }

    @Override
    public CloudInfo getCloudProviderInfo() {
        return new RequestExecutor()
                .request(new HttpGet("/api/v1/providers/cloud/info"))
                .expectedStatus(HttpStatus.OK)
                .errorMessage(() -> "Failed to retrieve a cloud provider info")
                .execute(CloudInfo.class);
    }

    @Override
    public BinaryElement searchInFilestore(BinaryElement binaryElement, boolean restore) {
        // Unlike the per-sha1 methods, either a valid sha1 or a valid sha256 is enough here; the
        // request fails locally only when both are invalid.
        if (!ChecksumType.sha1.isValid(binaryElement.getSha1()) && !ChecksumType.sha256.isValid(binaryElement.getSha2())) {
            throw new MissingChecksumException("Either sha1 or sha256 is required for checksum deploy");
        }
        HttpPost request = new HttpPost("/api/v1/binaries/filestore/search?restore=" + restore);
        // The element's checksums, length and headers go in the JSON body, not in request headers;
        // restore is sent as a query flag.
        RestBinaryElement restBinaryElement = new RestBinaryElement(binaryElement.getSha1(), binaryElement.getSha2(),
                binaryElement.getMd5(), binaryElement.getLength(), binaryElement.getHeaders());
        setBody(request, restBinaryElement);
        return new RequestExecutor()
                .request(request)
                .expectedStatus(HttpStatus.OK)
                .errorMessage(() -> "Failed to get binary element " + binaryElement.getSha1())
                .execute(BinaryElement.class);
    }

    @Override
    public InputStream getBinary(BinaryElement binaryElement) {
        String sha1 = binaryElement.getSha1();
        // The sha1 is validated first because it becomes a path segment.
        validateSha1(sha1);
        HttpGet request = new HttpGet("/api/v1/binaries/" + sha1);
        setRequiredDownloadHeaders(binaryElement, request);
        // Because the return type is InputStream, the executor leaves the response open; the
        // caller owns the returned stream and must close it.
        return new RequestExecutor()
                .request(request)
                .expectedStatus(HttpStatus.OK)
                .errorMessage(() -> "Failed to get binary " + sha1)
                .execute(InputStream.class);
    }

    @Override
    public InputStream getBinary(String sha1, Map<String, String> headers) {
        validateSha1(sha1);
        HttpGet request = new HttpGet("/api/v1/binaries/" + sha1);
        // Unlike the BinaryElement overload, only the caller's headers are sent; no checksum or
        // length headers are added.
        ClientUtils.buildHeaderForService(headers).forEach(request::addHeader);
        return new RequestExecutor()
                .request(request)
                .expectedStatus(HttpStatus.OK)
                .errorMessage(() -> "Failed to get binary " + sha1)
                .execute(InputStream.class);
    }

    @Override
    public boolean deleteBinary(String sha1, boolean fullDelete) {
        validateSha1(sha1);
        // 204 maps to true and 404 to false; any other status ends in an exception. fullDelete is
        // sent as the full query parameter.
        return new RequestExecutor()
                .request(new HttpDelete("/api/v1/binaries/" + sha1 + "?full=" + fullDelete))
                .expectedStatus(HttpStatus.NO_CONTENT, HttpStatus.NOT_FOUND)
                .errorMessage(() -> "Failed delete")
                .execute(response -> response.getStatusLine().getStatusCode() == HttpStatus.NO_CONTENT.value());
    }

    @Override
    public boolean exists(String sha1) {
        validateSha1(sha1);
        // HEAD request with no body: 200 gives true and 404 gives false. Any other status, or a
        // response without the storage-version header under the default rule, throws.
        return new RequestExecutor()
                .request(new HttpHead("/api/v1/binaries/" + sha1))
                .expectedStatus(HttpStatus.OK, HttpStatus.NOT_FOUND)
                .errorMessage(() -> "Failed exist")
                .execute(response -> response.getStatusLine().getStatusCode() == HttpStatus.OK.value());
    }

    @Override
    public BinaryElement addBinary(@NonNull BinaryStream binaryStream) throws StorageServiceException {
        // Unpacks the stream and headers and delegates to the map-based overload.
        return addBinary(binaryStream.getStream(), binaryStream.getHeaders());
    }

    @Override
    public BinaryElement addBinary(@NonNull InputStream inputStream, @Nullable Map<String, String> headers) {
        HttpPut request = new HttpPut("/api/v1/binaries");
        // Stays -1 when headers is null or has no Content-Length entry; InputStreamEntity takes a
        // negative length to mean unknown.
        long length = -1;
        if (headers != null) {
            // A non-numeric Content-Length value makes Long.parseLong throw NumberFormatException
            // before any request is sent.
            length = Long.parseLong(headers.getOrDefault(HttpHeaders.CONTENT_LENGTH, "-1"));
        }
        // The entity wraps the caller's stream directly, so the stream is read while the request
        // is sent.
        request.setEntity(new InputStreamEntity(inputStream, length));

        ClientUtils.buildHeaderForService(headers).forEach(request::addHeader);
        // Only 201 counts as success; the result comes from response headers, not from the body.
        return new RequestExecutor()
                .request(request)
                .expectedStatus(HttpStatus.CREATED)
                .errorMessage(() -> "Failed to create binary")
                .execute(response -> buildStorageClientAddResponse(headers, response));
    }

    /**
     * Takes the first value of each of four response headers. If any is missing it throws
     * StorageServiceException from inside the response handler; the executor then leaves success
     * false and closes the response.
     */
    private StorageClientAddResponse buildStorageClientAddResponse(@Nullable Map<String, String> headers, HttpResponse response) {
        // Long.parseLong throws NumberFormatException if the length header is not numeric.
        long length = Long.parseLong(
                Arrays.stream(response.getHeaders(BinaryElementHeaders.ACTUAL_LENGTH.getHeaderName()))
                        .findFirst()
                        .orElseThrow(() -> new StorageServiceException("Missing binary length"))
                        .getValue());
        String md5 = Arrays.stream(response.getHeaders(BinaryElementHeaders.CHECKSUM_MD5.getHeaderName()))
                .findFirst()
                .orElseThrow(() -> new StorageServiceException("Missing binary md5"))
                .getValue();
        String sha1 = Arrays.stream(response.getHeaders(BinaryElementHeaders.CHECKSUM_SHA1.getHeaderName()))
                .findFirst()
                .orElseThrow(() -> new StorageServiceException("Missing binary sha1"))
                .getValue();
        String sha256 = Arrays.stream(response.getHeaders(BinaryElementHeaders.CHECKSUM_SHA256.getHeaderName()))
                .findFirst()
                .orElseThrow(() -> new StorageServiceException("Missing binary sha256"))
                .getValue();
        // The headers passed in are copied into a new HashMap, and null becomes an empty map.
        return StorageClientAddResponse.builder()
                .length(length)
                .md5(md5)
                .sha2(sha256)
                .sha1(sha1)
                .headers(new HashMap<>(Optional.ofNullable(headers).orElse(Map.of())))
                .build();
    }

    @Override
    @Nullable
    public BinaryElement searchBinary(@NonNull String checksum, ChecksumType checksumType) {
        // The checksum is not validated and is appended to the path as given. The algorithm goes
        // in the alg parameter as the enum constant name, such as sha256 for ChecksumType.sha256.
        return new RequestExecutor()
                .request(new HttpGet("/api/v1/binaries/search/" + checksum + "?alg=" + checksumType.name()))
                .expectedStatus(HttpStatus.OK, HttpStatus.NOT_FOUND)
                .errorMessage(() -> "Failed to search binary " + checksum)
                .execute(response -> {
                    // A 404 is an expected status here, so a missing binary gives null instead of
                    // an exception.
                    if (response.getStatusLine().getStatusCode() == HttpStatus.NOT_FOUND.value()) {
                        return null;
                    }
                    return JsonUtils.getInstance().readValue(response.getEntity().getContent(), BinaryElementImpl.class);
                });
    }

    @Override
    public Set<BinaryElement> searchBinaries(@NonNull Set<String> checksums) {
        // The whole checksum set is serialized as the JSON body of a POST.
        HttpPost request = new HttpPost("/api/v1/binaries/search");
        setBody(request, checksums);
        return new RequestExecutor()
                .request(request)
                .expectedStatus(HttpStatus.OK)
                .errorMessage(() -> "Couldn't find binaries")
                .execute(response -> {
                    InputStream content = response.getEntity().getContent();
                    BinaryElementImpl[] binaryElements = JsonUtils.getInstance().readValue(content, BinaryElementImpl[].class);
                    // The array is collected into a HashSet, so elements equal under
                    // BinaryElementImpl.equals are merged.
                    return new HashSet<BinaryElement>(Arrays.asList(binaryElements));
                });
    }

    @Override
    public BinaryProvidersInfo<Map<String, String>> getProviderInfo(boolean full) {
        return new RequestExecutor()
                .request(new HttpGet("/api/v1/binaries/providers/info?full=" + full))
                .expectedStatus(HttpStatus.OK)
                .errorMessage(() -> "Failed to get provider info")
                .execute(response -> {
                    // The anonymous TypeReference subclass keeps the generic argument Map<String,
                    // String> at runtime, so Jackson can build the nested map type.
                    TypeReference<BinaryProvidersInfo<Map<String, String>>> type = new TypeReference<>() {
                    };
                    // The body is read fully into a UTF-8 string before parsing.
                    String contentAsString = IOUtils.toString(response.getEntity().getContent(), StandardCharsets.UTF_8);
                    return JsonUtils.getInstance().readValueRef(contentAsString, type);
                });
    }

    @Override
    public BinariesInfo getBinariesInfo() {
        // Plain GET with the JSON body mapped to BinariesInfo; only 200 is accepted.
        return new RequestExecutor()
                .request(new HttpGet("/api/v1/binaries/info"))
                .expectedStatus(HttpStatus.OK)
                .errorMessage(() -> "Failed to get binaries info")
                .execute(BinariesInfo.class);
    }

    @Override
    public BinaryElement addBinaryRecord(@NonNull String sha1, String md5, String sha2, @NonNull String repoName, long length) {
        // The sha1 is used as the path segment without validateSha1, unlike the download methods.
        HttpPut request = new HttpPut("/api/v1/binaries/record/" + sha1);
        // Checksums, repository and length go in lower-cased header names; there is no request
        // body.
        request.addHeader(BinaryElementHeaders.CHECKSUM_SHA1.getHeaderName().toLowerCase(), sha1);
        request.addHeader(BinaryElementHeaders.CHECKSUM_SHA256.getHeaderName().toLowerCase(), sha2);
        request.addHeader(BinaryElementHeaders.CHECKSUM_MD5.getHeaderName().toLowerCase(), md5);
        request.addHeader(BinaryElementHeaders.REPOSITORY_KEY.getHeaderName().toLowerCase(), repoName);
        // The length is sent as its decimal string, for example 1024 becomes "1024".
        request.addHeader(BinaryElementHeaders.ACTUAL_LENGTH.getHeaderName().toLowerCase(), String.valueOf(length));

        // Only 201 is accepted; the body is parsed into BinaryElement.
        return new RequestExecutor()
                .request(request)
                .expectedStatus(HttpStatus.CREATED)
                .errorMessage(() -> "Couldn't add binary record for " + sha1)
                .execute(BinaryElement.class);
    }

    @Override
    public PruneStatusReport prune(@Nullable PruneRequestModel pruneRequestModel) {
        HttpPost request = new HttpPost("/api/v1/binaries/filestore/prune");
        // With a null model the POST is sent with no entity.
        if (pruneRequestModel != null) {
            setBody(request, pruneRequestModel);
        }
        return new RequestExecutor()
                .request(request)
                .expectedStatus(HttpStatus.OK)
                .errorMessage(() -> "Couldn't start/resume prune routine")
                .execute(PruneStatusReport.class);
    }

    @Override
    public long getStorageSize() {
        // Only 200 is accepted.
        return new RequestExecutor()
                .request(new HttpGet("/api/v1/size"))
                .expectedStatus(HttpStatus.OK)
                .errorMessage(() -> "Failed to get storage size")
                .execute(response -> {
                    // Reads the whole body as text, parses it as a JSON tree and returns the
                    // numeric size field as a long.
                    return JsonUtils.getInstance()
                            .readTree(IOUtils.toString(response.getEntity().getContent(), StandardCharsets.UTF_8)).get("size").asLong();
                });
    }

    @Override
    public BinariesDirInfo getBinariesDirInfo() {
        // GET whose JSON body is mapped to BinariesDirInfo.
        return new RequestExecutor()
                .request(new HttpGet("/api/v1/binaries/info/dir"))
                .expectedStatus(HttpStatus.OK)
                .errorMessage(() -> "Couldn't get binaries dir")
                .execute(BinariesDirInfo.class);
    }

    @Override
    public void abortMultipartUpload(@NonNull String uploadId, @NonNull String tempPathKey) {
        HttpPost request = new HttpPost("/api/v1/binaries/uploads/abort");
        // Upload id and temporary path key go in the JSON body, not the URL.
        setBody(request, new AbortMpuRequest(uploadId, tempPathKey));
        // Expects 204 and returns nothing; the execute() overload closes the response.
        new RequestExecutor()
                .request(request)
                .expectedStatus(HttpStatus.NO_CONTENT)
                .errorMessage(() -> "Couldn't abort multipart upload uploadId: " + uploadId + ", tempPathKey: " + tempPathKey)
                .execute();
    }

    @Override
    public String generateUploadUrl(@NonNull String tempPathKey, @NonNull MultipartUploadParameters mpuParams) {
        HttpPost request = new HttpPost("/api/v1/binaries/uploads/urlPart");
        // Every MultipartUploadParameters field is sent as its own header.
        request.addHeader(BinaryElementHeaders.TRACE_ID.getHeaderName(), mpuParams.getTraceId());
        request.addHeader(BinaryElementHeaders.REPOSITORY_KEY.getHeaderName(), mpuParams.getRepoKey());
        request.addHeader(BinaryElementHeaders.PROJECT_KEY.getHeaderName(), mpuParams.getProjectKey());
        request.addHeader(BinaryElementHeaders.ARTIFACT_PATH.getHeaderName(), mpuParams.getArtifactPath());
        request.addHeader(BinaryElementHeaders.USERNAME.getHeaderName(), mpuParams.getUsername());
        request.addHeader(BinaryElementHeaders.REPO_TYPE.getHeaderName(), mpuParams.getRepoType());
        request.addHeader(BinaryElementHeaders.PACKAGE_TYPE.getHeaderName(), mpuParams.getPackageType());
        request.addHeader(BinaryElementHeaders.ORIGIN_REPOSITORY_KEY.getHeaderName(), mpuParams.getOriginRepoKey());
        request.addHeader(BinaryElementHeaders.ORIGIN_PROJECT_KEY.getHeaderName(), mpuParams.getOriginProjectKey());
        request.addHeader(BinaryElementHeaders.ORIGIN_REPO_TYPE.getHeaderName(), mpuParams.getRepoType());
        request.addHeader(BinaryElementHeaders.ORIGIN_PACKAGE_TYPE.getHeaderName(), mpuParams.getPackageType());
        // Temporary path key, part number and upload id form the JSON body; only the url field of
        // the response is returned.
        setBody(request, new GenerateUrlRequest(tempPathKey, mpuParams.getPartNumber(), mpuParams.getUploadId()));
        return new RequestExecutor()
                .request(request)
                .expectedStatus(HttpStatus.OK)
                .errorMessage(() -> "Couldn't get multipart upload url tempPathKey: " + tempPathKey)
                .execute(GenerateUrlResponse.class)
                .url();
    }

    @Override
    public MultipartUploadInitiateResponse initiateMultipartUpload(@NonNull String repoKey, int partSizeMB) {
        HttpPost request = new HttpPost("/api/v1/binaries/uploads/create");
        // Repository key and part size in megabytes are sent as the JSON body.
        setBody(request, new CreateMpuRequest(repoKey, partSizeMB));
        // Only 200 counts as success; the body is mapped to MultipartUploadInitiateResponse.
        return new RequestExecutor()
                .request(request)
                .expectedStatus(HttpStatus.OK)
                .errorMessage(() -> "Couldn't create multipart upload repoKey: " + repoKey + ", partSize: " + partSizeMB)
                .execute(MultipartUploadInitiateResponse.class);
    }

    @Override
    public void completeMultipartUpload(@NonNull String uploadId, @NonNull String tempPathKey, @NonNull String sha1) {
        HttpPost request = new HttpPost("/api/v1/binaries/uploads/complete");
        setBody(request, new CompleteMpuRequest(uploadId, tempPathKey, sha1));
        // Success here is 202 Accepted, not 200; any other status throws.
        new RequestExecutor()
                .request(request)
                .expectedStatus(HttpStatus.ACCEPTED)
                .errorMessage(
                        () -> "Couldn't complete multipart upload uploadId: " + uploadId + ", tempPathKey: " + tempPathKey +
                                ", sha1: " + sha1)
                .execute();
    }

    @Override
    public boolean isMultipartUploadSupported() {
        // A failed request throws instead of returning false, so callers see errors, not an
        // unsupported result.
        return new RequestExecutor()
                .request(new HttpGet("/api/v1/binaries/uploads/config"))
                .expectedStatus(HttpStatus.OK)
                .errorMessage(() -> "Failed to get MPU config")
                .execute(MpuConfig.class)
                .supported();
    }

    @Override
    public void cleanupMultipartUploads() {
        // POST with no body; success is 202 and the response is discarded.
        new RequestExecutor()
                .request(new HttpPost("/api/v1/binaries/uploads/cleanup"))
                .expectedStatus(HttpStatus.ACCEPTED)
                .errorMessage(() -> "Failed to cleanup MPU")
                .execute();
    }

    @Override
    public Pair<MultipartUploadTask, String> getMultipartUploadStatus(@NonNull String uploadId) {
        // The upload id is placed in the path without validation.
        MpuTaskStatus mpuTaskStatus = new RequestExecutor()
                .request(new HttpGet("/api/v1/binaries/uploads/status/" + uploadId))
                .expectedStatus(HttpStatus.OK)
                .errorMessage(() -> "Couldn't get multipart upload status uploadId: " + uploadId)
                .execute(MpuTaskStatus.class);
        // Splits the status record into a Pair of the task and its status string.
        return Pair.of(mpuTaskStatus.task(), mpuTaskStatus.status());
    }

    @Override
    public StorageInfo getStorageInfoSummary() {
        // Jackson is given the concrete StorageInfoImpl, since StorageInfo is the declared return
        // type.
        return new RequestExecutor()
                .request(new HttpGet("/api/v1/summary"))
                .expectedStatus(HttpStatus.OK)
                .errorMessage(() -> "Failed to get storage summary")
                .execute(StorageInfoImpl.class);
    }

    @Override
    public void coldStorageRestore(BinaryElementRequest request) {
        HttpPost httpPost = new HttpPost("/api/v1/binaries/cold/restore");
        // The request object goes to setRequiredDownloadHeaders as a BinaryElement, so its
        // checksums and length become headers as well as going in the body.
        setRequiredDownloadHeaders(request, httpPost);
        // The body carries only the three checksums, not length or headers.
        RestSlimElement restSlimElement = new RestSlimElement(request.getSha1(), request.getSha2(), request.getMd5());
        setBody(httpPost, restSlimElement);
        // Only 200 is accepted and any response body is discarded.
        new RequestExecutor()
                .request(httpPost)
                .expectedStatus(HttpStatus.OK)
                .errorMessage(() -> "Failed to restore binary from cold storage")
                .execute();
    }

    @Override
    public BinaryProvidersInfo<Map<String, String>> coldStorageStatus(BinaryElementRequest request) {
        // The sha1 goes into the path without validateSha1, unlike getBinary.
        HttpGet httpGet = new HttpGet("/api/v1/binaries/cold/status/" + request.getSha1());
        setRequiredDownloadHeaders(request, httpGet);
        return new RequestExecutor()
                .request(httpGet)
                .expectedStatus(HttpStatus.OK)
                .errorMessage(() -> "Failed to get cold storage status for " + request.getSha1())
                .execute(response -> {
                    TypeReference<BinaryProvidersInfo<Map<String, String>>> type = new TypeReference<>() {
                    };
                    // The body is read fully as UTF-8 and then parsed with the same generic type
                    // as getProviderInfo.
                    String content = IOUtils.toString(response.getEntity().getContent(), StandardCharsets.UTF_8);
                    return JsonUtils.getInstance().readValue(content, type);
                });
    }

    @Override
    public void handleFederatedTask(@NonNull FederationTaskModel taskModel) {
        // The task model is serialized as the JSON body.
        HttpPost request = new HttpPost("/api/v1/federated/task");
        setBody(request, taskModel);
        // Success is 202; the response is closed without reading a body.
        new RequestExecutor().request(request)
                .expectedStatus(HttpStatus.ACCEPTED)
                .errorMessage(() -> "Failed to handle federated task")
                .execute();
    }

    /**
     * Starts from a copy of the element's headers, so the element's own map is never changed.
     * getHeaders must not be null, because the HashMap copy constructor throws
     * NullPointerException on null.
     */
    private void setRequiredDownloadHeaders(BinaryElement binaryElement, HttpRequestBase request) {
        Map<String, String> headers = new HashMap<>(binaryElement.getHeaders());
        // These puts overwrite any same-named entries copied above, so the element's own checksum
        // and length fields always win over stale header values.
        headers.put(BinaryElementHeaders.CHECKSUM_MD5.getHeaderName(), binaryElement.getMd5());
        headers.put(BinaryElementHeaders.CHECKSUM_SHA1.getHeaderName(), binaryElement.getSha1());
        headers.put(BinaryElementHeaders.CHECKSUM_SHA256.getHeaderName(), binaryElement.getSha2());
        // The length is sent as its decimal string, for example 2048 becomes "2048".
        headers.put(BinaryElementHeaders.ACTUAL_LENGTH.getHeaderName(), String.valueOf(binaryElement.getLength()));
        ClientUtils.buildHeaderForService(headers).forEach(request::addHeader);
    }

    /**
     * Verify that sha1 is valid, throw a {@link MissingChecksumException} if it isn't
     */
    private void validateSha1(String sha1) {
        // Relies on ChecksumType.sha1.isValid for the format rule; a failing value is put into the
        // exception message as given.
        if (!ChecksumType.sha1.isValid(sha1)) {
            throw new MissingChecksumException("Invalid checksum: " + sha1);
        }
    }

    private void setBody(HttpEntityEnclosingRequestBase request, Object body) {
        // Any body object is serialized to a JSON string and sent with the application/json
        // content type.
        request.setEntity(new StringEntity(JsonUtils.getInstance().writeValueAsString(body), ContentType.APPLICATION_JSON));
    }

    /**
     * Single-use request builder: a new instance per call, with Lombok generating the fluent
     * request and errorMessage setters that return this. As a non-static inner class it reads the
     * outer client and minimumStatusCodeVerification. request, errorMessage and expectedStatus
     * must all be set before execute; a missing expectedStatus makes Arrays.stream throw
     * NullPointerException.
     */
    @Setter
    @Accessors(chain = true, fluent = true)
    private class RequestExecutor {
        HttpUriRequest request;
        Supplier<String> errorMessage;
        HttpStatus[] expectedStatus;

        /**
         * Written out by hand so callers can list several accepted statuses as varargs, for
         * example NO_CONTENT and NOT_FOUND.
         */
        RequestExecutor expectedStatus(HttpStatus... expectedStatus) {
            this.expectedStatus = expectedStatus;
            return this;
        }

        /**
         * Execute and discard any returned content
         */
        void execute() {
            // A null handler means the body is never read, and the finally block closes the
            // response.
            internalExecute(null);
        }

        <R> R execute(final Class<R> returnType) {
            // Chooses how a typed result is built. InputStream gets the raw entity stream and the
            // response stays open; any other class is parsed by Jackson and the response is
            // closed.
            return internalExecute(new ResponseHandler<R>() {
                @Override
                public R consume(HttpResponse response) throws IOException {
                    // Identity check on the Class object, so only InputStream itself matches, not
                    // its subclasses.
                    if (returnType == InputStream.class) {
                        return (R) response.getEntity().getContent();
                    }
                    return JsonUtils.getInstance().readValue(response.getEntity().getContent(), returnType);
                }

                @Override
                public boolean closeOnSuccess() {
                    // false only for InputStream, since closing the response would close the
                    // stream handed to the caller.
                    return returnType != InputStream.class;
                }
            });
        }

        <R> R execute(ResponseHandler<R> responseHandler) {
            // For custom handlers; closeOnSuccess keeps its default of true unless the handler
            // overrides it.
            return internalExecute(responseHandler);
        }

        /**
         * Runs the request, checks the response, converts it with the handler and closes it.
         * success becomes true only after the handler returns, so any failure, including one
         * thrown by the handler, closes the response in finally.
         */
        private <R> R internalExecute(ResponseHandler<R> responseHandler) {
            CloseableHttpResponse response = null;
            boolean success = false;
            try {
                response = executeWithLog(request);
                int statusCode = response.getStatusLine().getStatusCode();
                boolean storageHeaderExist = response.containsHeader("X-Storage-Version");
                // By default a 200 without X-Storage-Version is invalid. With the minimum set to
                // 500, a header-less 404 passes this check and is then judged only against
                // expectedStatus.
                boolean validResponse = isValidResponse(statusCode, minimumStatusCodeVerification, storageHeaderExist);
                // Both checks must pass: a valid response with an unexpected status fails, and so
                // does an expected status without the required header.
                if (!validResponse || !Arrays.stream(expectedStatus).anyMatch(status -> status.value() == statusCode)) {
                    // Reports the server's version when the header is present, otherwise
                    // "Unknown".
                    String storageVersion = Optional.ofNullable(response.getFirstHeader("X-Storage-Version"))
                            .map(NameValuePair::getValue)
                            .orElse("Unknown");
                    // errorMessage is a Supplier, so the message is built only on failure, and
                    // again for the thrown exception.
                    String msg = "%s. Storage version: %s Returned: %s".formatted(errorMessage.get(), storageVersion, response.getStatusLine());
                    // 404 is logged at warn and every other failing status at error.
                    if (statusCode == HttpStatus.NOT_FOUND.value()) {
                        log.warn(msg);
                    } else {
                        log.error(msg);
                    }
                    // Throws a typed exception when the body names a known error type; if it
                    // returns, the generic StorageServiceException below is thrown.
                    convertToKnownException(response);
                    throw new StorageServiceException(errorMessage.get());
                }
                R answer = null;
                if (responseHandler != null) {
                    // Handler exceptions propagate: IOException goes to the catch below, and
                    // unchecked ones pass straight through, after finally closes the response.
                    answer = responseHandler.consume(response);
                }
                success = true;
                return answer;
            } catch (IOException e) {
                // Connection, socket and body-read failures all arrive here and are rethrown
                // wrapped in StorageServiceException, with the URI in the logged message.
                String msg = "%s. Failed to execute uri=%s'".formatted(errorMessage.get(), request.getURI());
                ExceptionLogUtils.debugOrError(log, msg, e);
                throw new StorageServiceException(e);
            } finally {
                boolean hasResponse = response != null;
                // No handler, or a handler that allows it, means the response is closed even on
                // success.
                boolean closeOnSuccess = responseHandler == null || responseHandler.closeOnSuccess();
                // The response stays open only when the call succeeded and the handler returned a
                // stream; on failure it is always closed.
                if (hasResponse && (!success || closeOnSuccess)) {
                    // Close errors are logged at warn and not rethrown, so they do not hide the
                    // method's result or exception.
                    IOUtils.closeQuietly(response, (error) -> log.warn("Failed while closing:" + error.getMessage()));
                }
            }
        }
    }

    /**
     * Whether the response is valid: either its status code is below the verification minimum
     * or it has the storage-version header.
     */
    static boolean isValidResponse(int statusCode, int minimumStatusCodeVerification, boolean storageHeaderExist) {
        // Example with minimum 200: status 404 without the header gives false. With minimum 500:
        // status 404 without the header gives true, while 503 without it gives false.
        boolean shouldCheckValidResponse = statusCode >= minimumStatusCodeVerification;
        return !shouldCheckValidResponse || storageHeaderExist;
    }

    /**
     * Turns a response into a result. closeOnSuccess lets a handler keep the response open after a
     * successful call; only the InputStream handler in execute(Class) turns it off.
     */
    private interface ResponseHandler<R> {
        R consume(HttpResponse response) throws IOException;

        default boolean closeOnSuccess() {
            return true;
        }
    }

    /**
     * Convert HTTP response to a local exception. response is not closed.
     */
    private void convertToKnownException(CloseableHttpResponse response) {
        // Only statuses of 400 and above are converted. For lower codes, such as an unexpected 200
        // or 302, this method returns and the caller throws the generic exception.
        int statusCode = response.getStatusLine().getStatusCode();
        if (statusCode >= 400) {
            // This reads and uses up the response body; the response itself is closed by
            // internalExecute.
            StorageErrorInfo errorInfo = handleStorageError(response);
            // An empty or unparsable body, or one without an error type, leaves the choice of
            // exception to the caller.
            if (errorInfo == null || errorInfo.errorType() == null) {
                log.warn("Cannot convert error, errorInfo={}", errorInfo);
                return;
            }
            log.trace("Converting to error: type={}, message={}", errorInfo.errorType(), errorInfo.message());
            // Two cases keep the raw status code in the exception; FederationClientException needs
            // it as an HttpStatus.
            switch (errorInfo.errorType()) {
                case BINARY_STORAGE_EXCEPTION:
                    throw new BinaryStorageException(errorInfo.message(), statusCode);
                case BINARY_DB_EXCEPTION:
                    throw new BinaryDbException(errorInfo.message());
                case BINARY_NOT_FOUND_EXCEPTION:
                    throw new BinaryNotFoundException(errorInfo.message());
                case BINARY_REJECTED_EXCEPTION:
                    throw new BinaryRejectedException(errorInfo.message());
                case REMOTE_TASKS_STATUS_EXCEPTION:
                    throw new RemoteTasksStatusException(errorInfo.message());
                case SIGNED_URL_EXCEPTION:
                    throw new SignedUrlException(errorInfo.message());
                case UNSUPPORTED_REDIRECT_TYPE_EXCEPTION:
                    throw new UnsupportedRedirectTypeException(errorInfo.message());
                case MULTIPART_UPLOAD_EXCEPTION:
                    throw new MultipartUploadException(errorInfo.message(), statusCode);
                case FEDERATION_CLIENT_EXCEPTION:
                    // HttpStatus.valueOf throws IllegalArgumentException for a code Spring's enum
                    // does not define.
                    throw new FederationClientException(errorInfo.message(), HttpStatus.valueOf(statusCode));
                default:
                    // An unrecognized error type is only logged, and the caller then throws
                    // StorageServiceException.
                    log.warn("Unknown error:  {}", errorInfo);
            }
        }
    }

    /**
     * Read the error message from the response content. In case of failure to parse response, return null. response is not closed.
     */
    private StorageErrorInfo handleStorageError(CloseableHttpResponse response) {
        String content = null;
        try {
            // A missing entity counts as no content; otherwise the whole body is read as UTF-8.
            content = response.getEntity() == null ? null : IOUtils.toString(response.getEntity().getContent(), StandardCharsets.UTF_8);
            if (StringUtils.isBlank(content)) {
                log.trace("Cannot find content in response");
                return null;
            }
            // Parsing failures are caught below, so this method returns null instead of throwing.
            return JsonUtils.getInstance().readValue(content, StorageErrorInfo.class);
        } catch (IOException | JsonParsingException e) {
            // content is still null if reading the body failed, so the log shows null instead of a
            // body.
            String msg = "Error '%s' with Content='%s'".formatted(response.getStatusLine(), content);
            log.error(msg, e);
        }
        return null;
    }

    /**
     * Log the success request info and return the response
     */
    private CloseableHttpResponse executeWithLog(HttpUriRequest request) throws IOException {
        // Logs only at trace level, before and after the call; the timing uses
        // System.currentTimeMillis differences.
        log.trace("Executing request uri={} method={}", request.getURI(), request.getMethod());
        long startTime = System.currentTimeMillis();
        // Exceptions from client.execute propagate to internalExecute, where they are wrapped.
        CloseableHttpResponse response = client.execute(request);
        log.trace("Finished request uri={} method={} status={} took={} ms", request.getURI(), request.getMethod(), response.getStatusLine().getStatusCode(), System.currentTimeMillis() - startTime);
        return response;
    }

}
