/*
 * Exercises each client operation end to end against StorageServiceStandIn, an HttpServer started
 * for each test on a free port over a JUnit temporary folder. Before each test the port goes into
 * storage.url and a client is built with the shared config helper, which ResponseChecksTest also
 * uses. Most tests upload through addBinary first and then check what the other calls return for
 * those bytes, so the expected checksums are computed here with MessageDigest rather than written
 * out.
 */
package com.jalrenor.storage;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.jalrenor.sh.commons.rest.models.CloudInfo;
import com.jalrenor.storage.exceptions.MissingChecksumException;
import com.jalrenor.storage.exceptions.StorageClientConfigException;
import com.jalrenor.storage.exceptions.StorageTokenCreation;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.HexFormat;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import org.apache.http.pool.PoolStats;
import org.jfrog.access.client.AccessClientProvider;
import org.jfrog.access.client.token.TokenRequest;
import org.jfrog.access.client.token.TokenResponse;
import org.jfrog.storage.binstore.exceptions.BinaryNotFoundException;
import org.jfrog.storage.binstore.exceptions.federation.FederationClientException;
import org.jfrog.storage.binstore.ifc.BinaryStream;
import org.jfrog.storage.binstore.ifc.model.BinaryElement;
import org.jfrog.storage.binstore.ifc.model.BinaryElementHeaders;
import org.jfrog.storage.binstore.ifc.model.BinaryElementRequest;
import org.jfrog.storage.common.ChecksumType;
import org.jfrog.storage.common.FederationTaskModel;
import org.jfrog.storage.common.prune.PruneRequestModel;
import org.jfrog.storage.mpu.MultipartUploadInitiateResponse;
import org.jfrog.storage.mpu.MultipartUploadParameters;
import org.jfrog.storage.mpu.exceptions.MultipartUploadException;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import stubs.AccessStandIn;
import stubs.StorageServiceStandIn;

/**
 * Each job of the client against the storage service stand-in.
 */
class StorageClientImplTest {
    /**
     * Two different payloads, so searches and counts can tell the binaries apart; their lengths,
     * 19 and 13 bytes, feed the size checks.
     */
    private static final byte[] CONTENT = "some binary content".getBytes(StandardCharsets.UTF_8);
    private static final byte[] OTHER = "other content".getBytes(StandardCharsets.UTF_8);

    /**
     * A fresh folder for each test is handed to the service, so stored binaries never carry over
     * between tests.
     */
    @TempDir
    Path folder;
    private HttpServer server;
    private StorageClient client;

    @BeforeEach
    void startService() throws IOException {
        server = StorageServiceStandIn.start(0, folder);
        System.setProperty("storage.url", "http://localhost:" + server.getAddress().getPort());
        client = new StorageClientImpl(config(new AccessStandIn()).build());
    }

    @AfterEach
    void stopService() {
        server.stop(0);
    }

    /**
     * Static and package-private so other test classes can build clients the same way; callers add
     * or override settings before calling build.
     */
    static StorageClientConfig.StorageClientConfigBuilder config(AccessClientProvider provider) {
        return StorageClientConfig.builder().accessClientProvider(provider).traceIdSupplier(() -> "trace");
    }

    /**
     * Lowercase hex of the digest, the form the client's checksums are compared against below.
     */
    static String hex(String algorithm, byte[] content) throws Exception {
        return HexFormat.of().formatHex(MessageDigest.getInstance(algorithm).digest(content));
    }

    private BinaryElement upload(byte[] content) {
        return client.addBinary(new ByteArrayInputStream(content), null);
    }

    @Test
    void createRefusesIncompleteConfigAndSizesThePool() {
        // A missing access provider or a null trace id supplier must fail when the client is
        // constructed, not at the first request.
        assertThrows(StorageClientConfigException.class, () -> new StorageClientImpl(config(null).build()));
        assertThrows(StorageClientConfigException.class,
                () -> new StorageClientImpl(config(new AccessStandIn()).traceIdSupplier(null).build()));
        // maxConnections(7) is expected to become the pool's total maximum.
        StorageClient sized = new StorageClientImpl(config(new AccessStandIn()).maxConnections(7).build());
        assertEquals(7, sized.getConnPoolControl().getTotalStats().getMax());
    }

    @Test
    void tokenIsCreatedOnceWithTheTtlRule() {
        List<TokenRequest> requests = new ArrayList<>();
        // Three nested lambdas implement AccessClientProvider, AccessClient and TokenClient; each
        // create call is recorded and answers token-1, token-2 and so on.
        AccessClientProvider counting = () -> () -> request -> {
            requests.add(request);
            return new TokenResponse("token-" + requests.size());
        };
        StorageClient authenticated = new StorageClientImpl(config(counting).build());
        authenticated.getStorageSize();
        authenticated.getStorageSize();
        // Two calls but one token request, so the client is expected to keep and reuse its token.
        assertEquals(1, requests.size());
        // the default of 30 minutes is at most the one-hour buffer, so two hours are asked for
        assertEquals(7_200_000, requests.get(0).getExpiresIn());
        // 10,800 seconds, three hours, is above the one-hour buffer, so it is sent unchanged in
        // milliseconds: 10,800 × 1000 = 10,800,000.
        new StorageClientImpl(config(counting).clientTokenTTLSeconds(10_800).build()).getStorageSize();
        assertEquals(10_800_000, requests.get(1).getExpiresIn());

        AccessClientProvider failing = () -> () -> request -> {
            throw new IllegalStateException("access service down");
        };
        // A TokenClient that throws must surface as StorageTokenCreation on the first request that
        // needs a token.
        StorageClient refused = new StorageClientImpl(config(failing).build());
        assertThrows(StorageTokenCreation.class, refused::getStorageSize);
    }

    @Test
    void uploadReturnsTheChecksumsOfTheBytes() throws Exception {
        // BinaryStream carries a header map along with the content; the three expected checksums
        // are recomputed here from the same bytes.
        BinaryElement added = client.addBinary(new BinaryStream(new ByteArrayInputStream(CONTENT), Map.of("Content-Type", "text/plain")));
        assertEquals(CONTENT.length, added.getLength());
        assertEquals(hex("MD5", CONTENT), added.getMd5());
        assertEquals(hex("SHA-1", CONTENT), added.getSha1());
        assertEquals(hex("SHA-256", CONTENT), added.getSha2());

        // The cast expects addBinary to return a StorageClientAddResponse, and adding
        // REPOSITORY_KEY is expected to store it under the X-Repository-Key name.
        StorageClientAddResponse withoutHeaders = (StorageClientAddResponse) upload(OTHER);
        withoutHeaders.addHeader(BinaryElementHeaders.REPOSITORY_KEY, "repo");
        assertEquals("repo", withoutHeaders.getHeaders().get("X-Repository-Key"));
    }

    @Test
    void downloadReturnsTheUploadedBytes() throws IOException {
        BinaryElement added = upload(CONTENT);
        try (InputStream byElement = client.getBinary(added);
             InputStream bySha1 = client.getBinary(added.getSha1(), Map.of("Accept", "*/*"))) {
            assertArrayEquals(CONTENT, byElement.readAllBytes());
            assertArrayEquals(CONTENT, bySha1.readAllBytes());
        }
        // OTHER was never uploaded, so its sha1 must give BinaryNotFoundException.
        assertThrows(BinaryNotFoundException.class, () -> client.getBinary(hex("SHA-1", OTHER), Map.of()));
    }

    @Test
    void signedUrlServesTheBinaryWithoutAToken() throws Exception {
        String url = client.getBinaryDownloadRedirect(upload(CONTENT)).url();
        // A plain JDK HttpClient sends no bearer token, so receiving the content shows the
        // redirect URL works on its own.
        HttpResponse<byte[]> response = HttpClient.newHttpClient()
                .send(HttpRequest.newBuilder(URI.create(url)).build(), HttpResponse.BodyHandlers.ofByteArray());
        assertArrayEquals(CONTENT, response.body());
    }

    @Test
    void existsAndDelete() throws Exception {
        String sha1 = upload(CONTENT).getSha1();
        assertTrue(client.exists(sha1));
        assertFalse(client.exists(hex("SHA-1", OTHER)));
        assertTrue(client.deleteBinary(sha1, true));
        assertFalse(client.exists(sha1));
        // Deleting the same sha1 a second time returns false rather than throwing.
        assertFalse(client.deleteBinary(sha1, true));
    }

    @Test
    void searchByChecksum() throws Exception {
        BinaryElement first = upload(CONTENT);
        BinaryElement second = upload(OTHER);
        // The md5 of the first upload finds its element, while an unknown sha256 gives null rather
        // than an exception.
        assertEquals(first.getSha1(), client.searchBinary(first.getMd5(), ChecksumType.md5).getSha1());
        assertNull(client.searchBinary(hex("SHA-256", "none".getBytes()), ChecksumType.sha256));
        // The set mixes a sha1 of one binary with a sha256 of the other; both binaries must be
        // found, compared here by sha1.
        Set<String> found = client.searchBinaries(Set.of(first.getSha1(), second.getSha2())).stream()
                .map(BinaryElement::getSha1)
                .collect(Collectors.toSet());
        assertEquals(Set.of(first.getSha1(), second.getSha1()), found);
    }

    @Test
    void filestoreSearchFindsAndRestores() {
        BinaryElement added = upload(CONTENT);
        // Only sha256 is given; sha1 and md5 are null and the length is 0.
        BinaryElementRequest bySha256 = new BinaryElementRequest(null, added.getSha2(), null, 0, Map.of());
        assertEquals(added.getSha1(), client.searchInFilestore(bySha256, false).getSha1());
        // Deleting with false is expected to drop the record while keeping the content, which the
        // restoring search below brings back.
        client.deleteBinary(added.getSha1(), false);
        BinaryElementRequest bySha1 = new BinaryElementRequest(added.getSha1(), null, null, 0, Map.of());
        assertThrows(BinaryNotFoundException.class, () -> client.searchInFilestore(bySha1, false));
        assertEquals(added.getSha2(), client.searchInFilestore(bySha1, true).getSha2());
        assertTrue(client.exists(added.getSha1()));
        BinaryElementRequest md5Only = new BinaryElementRequest(null, null, added.getMd5(), 0, Map.of());
        // md5 alone must be refused with MissingChecksumException.
        assertThrows(MissingChecksumException.class, () -> client.searchInFilestore(md5Only, false));
    }

    @Test
    void addBinaryRecordSendsEachChecksumUnderItsName() throws Exception {
        // The argument order is sha1, md5, sha256, repo key, length; the asserts would catch md5
        // and sha256 sent under each other's name.
        BinaryElement record = client.addBinaryRecord(hex("SHA-1", CONTENT), hex("MD5", CONTENT), hex("SHA-256", CONTENT), "repo", CONTENT.length);
        assertEquals(hex("MD5", CONTENT), record.getMd5());
        assertEquals(hex("SHA-256", CONTENT), record.getSha2());
        assertEquals(record.getSha1(), client.searchBinary(hex("SHA-256", CONTENT), ChecksumType.sha256).getSha1());
    }

    @Test
    void infoReportsWhatIsStored() {
        upload(CONTENT);
        upload(OTHER);
        // Both uploads together: 19 + 13 = 32 bytes, the value every size query below must report.
        long size = CONTENT.length + OTHER.length;
        // The provider info data map reports the count as the string "2".
        assertEquals("2", client.getProviderInfo(true).data().get("binariesCount"));
        assertEquals(2, client.getBinariesInfo().binariesCount());
        assertEquals(size, client.getBinariesInfo().binariesSize());
        assertEquals(size, client.getBinariesDirInfo().usedSpace());
        assertEquals(size, client.getStorageSize());
        assertEquals(size, client.getStorageInfoSummary().binariesSize());
        CloudInfo cloud = client.getCloudProviderInfo();
        // The cloud endpoint is expected to equal the URL the client was pointed at.
        assertEquals(System.getProperty("storage.url"), cloud.endpoint());
    }

    @Test
    void pruneRemovesContentWithoutRecord() {
        BinaryElement added = upload(CONTENT);
        upload(OTHER);
        // The record of CONTENT goes but its bytes stay, so the first prune removes 19 bytes, a
        // second prune finds nothing, and only OTHER's 13 bytes remain.
        client.deleteBinary(added.getSha1(), false);
        assertEquals(CONTENT.length, client.prune(null).removedBytes());
        assertEquals(0, client.prune(new PruneRequestModel(false)).removedFiles());
        assertEquals(OTHER.length, client.getStorageSize());
    }

    @Test
    void coldStorageRestoresArchivedContent() {
        BinaryElement added = upload(CONTENT);
        // Dropping the record leaves the content ARCHIVED; coldStorageRestore makes it AVAILABLE
        // again.
        client.deleteBinary(added.getSha1(), false);
        BinaryElementRequest request = new BinaryElementRequest(added.getSha1(), added.getSha2(), added.getMd5(), added.getLength(), Map.of());
        assertEquals("ARCHIVED", client.coldStorageStatus(request).data().get("status"));
        client.coldStorageRestore(request);
        assertEquals("AVAILABLE", client.coldStorageStatus(request).data().get("status"));
        // A sha1 that was never uploaded has no cold storage state and gives
        // BinaryNotFoundException.
        BinaryElementRequest unknown = new BinaryElementRequest("0".repeat(40), null, null, 0, Map.of());
        assertThrows(BinaryNotFoundException.class, () -> client.coldStorageStatus(unknown));
    }

    @Test
    void multipartUploadJoinsItsParts() throws Exception {
        assertTrue(client.isMultipartUploadSupported());
        // Asks for 5 MB parts, though the two parts sent below are only 19 and 13 bytes.
        MultipartUploadInitiateResponse upload = client.initiateMultipartUpload("repo", 5);
        for (int part = 1; part <= 2; part++) {
            // Each part number gets its own URL; part 1 carries CONTENT and part 2 carries OTHER,
            // each sent by a plain PUT.
            String url = client.generateUploadUrl(upload.tempPathKey(), MultipartUploadParameters.builder()
                    .uploadId(upload.uploadId()).partNumber(part).repoKey("repo").build());
            HttpClient.newHttpClient().send(HttpRequest.newBuilder(URI.create(url))
                    .PUT(HttpRequest.BodyPublishers.ofByteArray(part == 1 ? CONTENT : OTHER)).build(), HttpResponse.BodyHandlers.discarding());
        }
        // The joined binary is CONTENT followed by OTHER in part-number order, 32 bytes in all.
        byte[] joined = (new String(CONTENT) + new String(OTHER)).getBytes();
        // Completing with a sha1 that does not match the joined parts must fail, and the upload
        // stays open so the correct sha1 succeeds on the next line.
        assertThrows(MultipartUploadException.class,
                () -> client.completeMultipartUpload(upload.uploadId(), upload.tempPathKey(), hex("SHA-1", CONTENT)));
        client.completeMultipartUpload(upload.uploadId(), upload.tempPathKey(), hex("SHA-1", joined));
        // getRight is the status string of the pair returned for the upload id.
        assertEquals("COMPLETED", client.getMultipartUploadStatus(upload.uploadId()).getRight());
        try (InputStream stored = client.getBinary(hex("SHA-1", joined), Map.of())) {
            assertArrayEquals(joined, stored.readAllBytes());
        }

        MultipartUploadInitiateResponse aborted = client.initiateMultipartUpload("repo", 5);
        client.abortMultipartUpload(aborted.uploadId(), aborted.tempPathKey());
        assertEquals("ABORTED", client.getMultipartUploadStatus(aborted.uploadId()).getRight());
        // After cleanup, reading the aborted upload's status is expected to throw
        // MultipartUploadException.
        client.cleanupMultipartUploads();
        assertThrows(MultipartUploadException.class, () -> client.getMultipartUploadStatus(aborted.uploadId()));
    }

    @Test
    void federatedTaskAboutAHeldBinary() {
        String sha1 = upload(CONTENT).getSha1();
        // A task naming a sha1 that is held completes, while one naming an unknown sha1 gives
        // FederationClientException.
        client.handleFederatedTask(new FederationTaskModel("BINARY_UPDATE", sha1));
        assertThrows(FederationClientException.class,
                () -> client.handleFederatedTask(new FederationTaskModel("BINARY_UPDATE", "0".repeat(40))));
    }

    @Test
    void connectionIsReturnedToThePool() {
        // After one handled request the pool must hold one idle connection and none leased, so the
        // client is expected to release each connection once the response is handled.
        client.getStorageSize();
        PoolStats stats = client.getConnPoolControl().getTotalStats();
        assertEquals(0, stats.getLeased());
        assertEquals(1, stats.getAvailable());
    }
}
