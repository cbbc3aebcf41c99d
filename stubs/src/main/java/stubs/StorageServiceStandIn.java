// Stand-in for the storage service, which cannot be had here: a small working replacement on the
// JDK's HttpServer that serves every path the client calls, keeping binaries in a folder.
package stubs;

import static java.nio.charset.StandardCharsets.UTF_8;
import static java.nio.file.StandardCopyOption.REPLACE_EXISTING;
import static org.jfrog.storage.common.StorageErrorInfo.ErrorType.BINARY_NOT_FOUND_EXCEPTION;
import static org.jfrog.storage.common.StorageErrorInfo.ErrorType.BINARY_STORAGE_EXCEPTION;
import static org.jfrog.storage.common.StorageErrorInfo.ErrorType.FEDERATION_CLIENT_EXCEPTION;
import static org.jfrog.storage.common.StorageErrorInfo.ErrorType.MULTIPART_UPLOAD_EXCEPTION;
import static org.jfrog.storage.common.StorageErrorInfo.ErrorType.SIGNED_URL_EXCEPTION;
import static org.jfrog.storage.common.StorageErrorInfo.ErrorType.UNSUPPORTED_REDIRECT_TYPE_EXCEPTION;

import com.fasterxml.jackson.core.type.TypeReference;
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
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.InputStream;
import java.io.SequenceInputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.DigestInputStream;
import java.security.GeneralSecurityException;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HexFormat;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.Executors;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

import lombok.extern.slf4j.Slf4j;

import org.jfrog.common.JsonUtils;
import org.jfrog.storage.binstore.BinariesInfo;
import org.jfrog.storage.binstore.common.BinaryElementImpl;
import org.jfrog.storage.binstore.common.StorageInfoImpl;
import org.jfrog.storage.binstore.ifc.SignedUrl;
import org.jfrog.storage.binstore.ifc.model.BinariesDirInfo;
import org.jfrog.storage.binstore.ifc.model.BinaryElementHeaders;
import org.jfrog.storage.binstore.ifc.model.BinaryProvidersInfo;
import org.jfrog.storage.common.ChecksumType;
import org.jfrog.storage.common.FederationTaskModel;
import org.jfrog.storage.common.StorageErrorInfo;
import org.jfrog.storage.common.StorageErrorInfo.ErrorType;
import org.jfrog.storage.common.prune.PruneRequestModel;
import org.jfrog.storage.common.prune.PruneStatusReport;
import org.jfrog.storage.mpu.MultipartUploadInitiateResponse;
import org.jfrog.storage.mpu.entity.MultipartUploadTask;

/**
 * Keeps each binary's content in {@code binaries/<sha1>} and its record in {@code index.json}.
 * Content left without a record counts as archived (cold) until it is restored or pruned.
 */
@Slf4j
public class StorageServiceStandIn implements HttpHandler {
    private static final String API = "/api/v1";
    private static final String TYPE = "file-system";
    private static final String IN_PROGRESS = "IN_PROGRESS";
    private static final long SIGNED_URL_MILLIS = 3_600_000;

    private final JsonUtils json = JsonUtils.getInstance();
    private final Path binaries;
    private final Path uploads;
    private final Path indexFile;
    private final Map<String, BinaryElementImpl> index = new HashMap<>();
    private final Map<String, MpuTaskStatus> tasks = new HashMap<>();
    private final byte[] secret = new SecureRandom().generateSeed(32);

    public StorageServiceStandIn(Path folder) throws IOException {
        binaries = Files.createDirectories(folder.resolve("binaries"));
        uploads = Files.createDirectories(folder.resolve("uploads"));
        indexFile = folder.resolve("index.json");
        if (Files.exists(indexFile)) {
            index.putAll(json.readValue(Files.readString(indexFile), new TypeReference<Map<String, BinaryElementImpl>>() {
            }));
        }
    }

    /**
     * Arguments: the port and the storage folder.
     */
    public static void main(String[] args) throws IOException {
        start(Integer.parseInt(args[0]), Path.of(args[1]));
    }

    /**
     * Serves the folder on the port of localhost; port 0 takes a free one.
     */
    public static HttpServer start(int port, Path folder) throws IOException {
        HttpServer server = HttpServer.create(new InetSocketAddress("localhost", port), 0);
        server.createContext("/", new StorageServiceStandIn(folder));
        server.setExecutor(Executors.newCachedThreadPool());
        server.start();
        log.info("Storage stand-in serving {} at http://localhost:{}", folder, server.getAddress().getPort());
        return server;
    }

    @Override
    public synchronized void handle(HttpExchange ex) throws IOException {
        try (ex) {
            ex.getResponseHeaders().add("X-Storage-Version", "stand-in");
            String path = ex.getRequestURI().getPath();
            Map<String, String> query = query(ex);
            try {
                if (path.startsWith(API)) {
                    String auth = ex.getRequestHeaders().getFirst("Authorization");
                    if (auth == null || !auth.startsWith("Bearer ") || auth.substring(7).isBlank()) {
                        throw new Failure(401, null, "Bearer token required");
                    }
                    route(ex, ex.getRequestMethod() + " " + path.substring(API.length()), query);
                } else {
                    checkSignature(path, query);
                    String[] parts = path.split("/");
                    if (path.startsWith("/signed/")) {
                        sendContent(ex, parts[2]);
                    } else if (path.startsWith("/parts/") && ex.getRequestMethod().equals("PUT")) {
                        openTask(parts[2], null);
                        Files.copy(ex.getRequestBody(), uploads.resolve(parts[2]).resolve(parts[3]), REPLACE_EXISTING);
                        send(ex, 200, null);
                    } else {
                        throw new Failure(404, null, "No such path " + path);
                    }
                }
            } catch (Failure e) {
                send(ex, e.status, new StorageErrorInfo(e.type, e.getMessage()));
            } catch (Exception e) {
                log.error("Failed {} {}", ex.getRequestMethod(), path, e);
                send(ex, 500, new StorageErrorInfo(BINARY_STORAGE_EXCEPTION, String.valueOf(e.getMessage())));
            }
        }
    }

    private void route(HttpExchange ex, String route, Map<String, String> query) throws IOException {
        switch (route) {
            case "PUT /binaries" -> {
                BinaryElementImpl record = store(ex.getRequestBody(), storageHeaders(ex), null);
                ex.getResponseHeaders().add(BinaryElementHeaders.ACTUAL_LENGTH.getHeaderName(), String.valueOf(record.getLength()));
                ex.getResponseHeaders().add(BinaryElementHeaders.CHECKSUM_MD5.getHeaderName(), record.getMd5());
                ex.getResponseHeaders().add(BinaryElementHeaders.CHECKSUM_SHA1.getHeaderName(), record.getSha1());
                ex.getResponseHeaders().add(BinaryElementHeaders.CHECKSUM_SHA256.getHeaderName(), record.getSha2());
                send(ex, 201, null);
            }
            case "POST /binaries/search" -> {
                List<String> checksums = Arrays.asList(json.readValue(ex.getRequestBody(), String[].class));
                send(ex, 200, index.values().stream()
                        .filter(r -> checksums.contains(r.getSha1()) || checksums.contains(r.getSha2()) || checksums.contains(r.getMd5()))
                        .toList());
            }
            case "POST /binaries/url" -> {
                if (!"download".equals(query.get("action"))) {
                    throw new Failure(400, UNSUPPORTED_REDIRECT_TYPE_EXCEPTION, "Unsupported redirect " + query.get("action"));
                }
                send(ex, 200, new SignedUrl(signedUrl(ex, "/signed/" + record(query.get("sha1")).getSha1())));
            }
            case "POST /binaries/filestore/search" -> {
                RestBinaryElement wanted = json.readValue(ex.getRequestBody(), RestBinaryElement.class);
                BinaryElementImpl found = index.values().stream()
                        .filter(r -> r.getSha1().equals(wanted.sha1()) || wanted.sha2() != null && wanted.sha2().equals(r.getSha2()))
                        .findFirst()
                        .orElse(null);
                if (found == null && !Boolean.parseBoolean(query.get("restore"))) {
                    throw notFound(wanted.sha1());
                }
                send(ex, 200, found != null ? found : restore(wanted.sha1(), storageHeaders(ex)));
            }
            case "POST /binaries/filestore/prune" -> {
                byte[] body = ex.getRequestBody().readAllBytes();
                boolean dryRun = body.length > 0 && json.readValue(new String(body, UTF_8), PruneRequestModel.class).dryRun();
                int removedFiles = 0;
                long removedBytes = 0;
                for (Path file : list(binaries)) {
                    if (!index.containsKey(file.getFileName().toString())) {
                        removedFiles++;
                        removedBytes += Files.size(file);
                        if (!dryRun) {
                            Files.delete(file);
                        }
                    }
                }
                send(ex, 200, new PruneStatusReport(removedFiles, removedBytes));
            }
            case "GET /binaries/providers/info" -> send(ex, 200, new BinaryProvidersInfo<>(TYPE, binaries.toString(),
                    Map.of("binariesDir", binaries.toString(), "binariesCount", String.valueOf(index.size()))));
            case "GET /binaries/info" -> send(ex, 200, new BinariesInfo(index.size(), binariesSize()));
            case "GET /binaries/info/dir" -> send(ex, 200, new BinariesDirInfo(binaries.toString(), usedSpace(), binaries.toFile().getUsableSpace()));
            case "GET /size" -> send(ex, 200, Map.of("size", usedSpace()));
            case "GET /summary" -> send(ex, 200, new StorageInfoImpl(TYPE, binaries.toString(), index.size(), binariesSize()));
            case "GET /providers/cloud/info" -> send(ex, 200, new CloudInfo(TYPE, baseUrl(ex), binaries.getFileName().toString(), null));
            case "POST /binaries/cold/restore" -> {
                restore(json.readValue(ex.getRequestBody(), RestSlimElement.class).sha1(), storageHeaders(ex));
                send(ex, 200, null);
            }
            case "GET /binaries/uploads/config" -> send(ex, 200, new MpuConfig(true));
            case "POST /binaries/uploads/create" -> {
                CreateMpuRequest create = json.readValue(ex.getRequestBody(), CreateMpuRequest.class);
                String uploadId = UUID.randomUUID().toString();
                String tempPathKey = "uploads/" + uploadId;
                Files.createDirectories(uploads.resolve(uploadId));
                tasks.put(uploadId, new MpuTaskStatus(new MultipartUploadTask(uploadId, tempPathKey, create.repoKey(), create.partSizeMB()), IN_PROGRESS));
                send(ex, 200, new MultipartUploadInitiateResponse(uploadId, tempPathKey));
            }
            case "POST /binaries/uploads/urlPart" -> {
                GenerateUrlRequest part = json.readValue(ex.getRequestBody(), GenerateUrlRequest.class);
                openTask(part.uploadId(), part.tempPathKey());
                send(ex, 200, new GenerateUrlResponse(signedUrl(ex, "/parts/" + part.uploadId() + "/" + part.partNumber())));
            }
            case "POST /binaries/uploads/complete" -> {
                CompleteMpuRequest complete = json.readValue(ex.getRequestBody(), CompleteMpuRequest.class);
                MultipartUploadTask task = openTask(complete.uploadId(), complete.tempPathKey());
                List<InputStream> parts = new ArrayList<>();
                try (Stream<Path> files = Files.list(uploads.resolve(task.uploadId()))) {
                    for (Path part : files.sorted(Comparator.comparing(p -> Integer.parseInt(p.getFileName().toString()))).toList()) {
                        parts.add(Files.newInputStream(part));
                    }
                }
                if (parts.isEmpty()) {
                    throw new Failure(400, MULTIPART_UPLOAD_EXCEPTION, "No parts uploaded for " + task.uploadId());
                }
                store(new SequenceInputStream(Collections.enumeration(parts)), Map.of(BinaryElementHeaders.REPOSITORY_KEY.getHeaderName(), task.repoKey()), complete.sha1());
                finish(task, "COMPLETED");
                send(ex, 202, null);
            }
            case "POST /binaries/uploads/abort" -> {
                AbortMpuRequest abort = json.readValue(ex.getRequestBody(), AbortMpuRequest.class);
                finish(openTask(abort.uploadId(), abort.tempPathKey()), "ABORTED");
                send(ex, 204, null);
            }
            case "POST /binaries/uploads/cleanup" -> {
                tasks.values().removeIf(task -> !task.status().equals(IN_PROGRESS));
                send(ex, 202, null);
            }
            case "POST /federated/task" -> {
                FederationTaskModel task = json.readValue(ex.getRequestBody(), FederationTaskModel.class);
                if (!index.containsKey(task.sha1())) {
                    throw new Failure(400, FEDERATION_CLIENT_EXCEPTION, "Cannot carry out " + task.type() + ": binary not held " + task.sha1());
                }
                log.info("Accepted federated task {} for {}", task.type(), task.sha1());
                send(ex, 202, null);
            }
            default -> routeById(ex, route.substring(0, route.lastIndexOf('/') + 1), route.substring(route.lastIndexOf('/') + 1), query);
        }
    }

    private void routeById(HttpExchange ex, String route, String id, Map<String, String> query) throws IOException {
        switch (route) {
            case "GET /binaries/", "HEAD /binaries/" -> sendContent(ex, record(id).getSha1());
            case "DELETE /binaries/" -> {
                boolean found = index.remove(id) != null;
                if (Boolean.parseBoolean(query.get("full"))) {
                    found |= Files.deleteIfExists(binaries.resolve(id));
                }
                saveIndex();
                send(ex, found ? 204 : 404, null);
            }
            case "GET /binaries/search/" -> {
                ChecksumType type = ChecksumType.valueOf(query.get("alg"));
                send(ex, 200, index.values().stream()
                        .filter(r -> id.equals(switch (type) {
                            case sha1 -> r.getSha1();
                            case sha256 -> r.getSha2();
                            case md5 -> r.getMd5();
                        }))
                        .findFirst()
                        .orElseThrow(() -> notFound(id)));
            }
            case "PUT /binaries/record/" -> {
                BinaryElementImpl record = new BinaryElementImpl(id, header(ex, BinaryElementHeaders.CHECKSUM_SHA256), header(ex, BinaryElementHeaders.CHECKSUM_MD5),
                        Long.parseLong(header(ex, BinaryElementHeaders.ACTUAL_LENGTH)),
                        Map.of(BinaryElementHeaders.REPOSITORY_KEY.getHeaderName(), header(ex, BinaryElementHeaders.REPOSITORY_KEY)));
                index.put(id, record);
                saveIndex();
                send(ex, 201, record);
            }
            case "GET /binaries/cold/status/" -> {
                String status = index.containsKey(id) ? "AVAILABLE" : Files.exists(binaries.resolve(id)) ? "ARCHIVED" : null;
                if (status == null) {
                    throw notFound(id);
                }
                send(ex, 200, new BinaryProvidersInfo<>(TYPE, binaries.toString(), Map.of("status", status)));
            }
            case "GET /binaries/uploads/status/" -> {
                MpuTaskStatus status = tasks.get(id);
                if (status == null) {
                    throw new Failure(404, MULTIPART_UPLOAD_EXCEPTION, "Unknown upload " + id);
                }
                send(ex, 200, status);
            }
            default -> throw new Failure(404, null, "No such path " + route + id);
        }
    }

    /**
     * Stores the content under its sha1 and records it; with an expected sha1, content of another
     * sha1 is refused.
     */
    private BinaryElementImpl store(InputStream content, Map<String, String> headers, String expectedSha1) throws IOException {
        MessageDigest md5 = digest("MD5");
        MessageDigest sha1 = digest("SHA-1");
        MessageDigest sha256 = digest("SHA-256");
        Path temp = Files.createTempFile(uploads, "in", null);
        long length;
        try (InputStream in = new DigestInputStream(new DigestInputStream(new DigestInputStream(content, md5), sha1), sha256)) {
            length = Files.copy(in, temp, REPLACE_EXISTING);
        }
        BinaryElementImpl record = new BinaryElementImpl(hex(sha1), hex(sha256), hex(md5), length, headers);
        if (expectedSha1 != null && !expectedSha1.equals(record.getSha1())) {
            Files.delete(temp);
            throw new Failure(400, MULTIPART_UPLOAD_EXCEPTION, "Expected sha1 " + expectedSha1 + " but got " + record.getSha1());
        }
        Files.move(temp, binaries.resolve(record.getSha1()), REPLACE_EXISTING);
        index.put(record.getSha1(), record);
        saveIndex();
        return record;
    }

    /**
     * Takes content left without a record back into the index.
     */
    private BinaryElementImpl restore(String sha1, Map<String, String> headers) throws IOException {
        if (index.containsKey(sha1)) {
            return index.get(sha1);
        }
        if (sha1 == null || !Files.exists(binaries.resolve(sha1))) {
            throw notFound(sha1);
        }
        try (InputStream in = Files.newInputStream(binaries.resolve(sha1))) {
            return store(in, headers, null);
        }
    }

    private BinaryElementImpl record(String sha1) {
        BinaryElementImpl record = index.get(sha1);
        if (record == null) {
            throw notFound(sha1);
        }
        return record;
    }

    private MultipartUploadTask openTask(String uploadId, String tempPathKey) {
        MpuTaskStatus status = tasks.get(uploadId);
        if (status == null || !status.status().equals(IN_PROGRESS) || tempPathKey != null && !tempPathKey.equals(status.task().tempPathKey())) {
            throw new Failure(400, MULTIPART_UPLOAD_EXCEPTION, "No upload in progress " + uploadId + " at " + tempPathKey);
        }
        return status.task();
    }

    private void finish(MultipartUploadTask task, String status) throws IOException {
        Path parts = uploads.resolve(task.uploadId());
        for (Path part : list(parts)) {
            Files.delete(part);
        }
        Files.delete(parts);
        tasks.put(task.uploadId(), new MpuTaskStatus(task, status));
    }

    private void sendContent(HttpExchange ex, String sha1) throws IOException {
        Path file = binaries.resolve(sha1);
        boolean head = ex.getRequestMethod().equals("HEAD");
        ex.sendResponseHeaders(200, head ? -1 : Files.size(file));
        if (!head) {
            Files.copy(file, ex.getResponseBody());
        }
    }

    private void send(HttpExchange ex, int status, Object body) throws IOException {
        byte[] bytes = body == null || ex.getRequestMethod().equals("HEAD") ? new byte[0] : json.writeValueAsString(body).getBytes(UTF_8);
        if (bytes.length > 0) {
            ex.getResponseHeaders().add("Content-Type", "application/json");
        }
        ex.sendResponseHeaders(status, bytes.length == 0 ? -1 : bytes.length);
        if (bytes.length > 0) {
            ex.getResponseBody().write(bytes);
        }
    }

    private String signedUrl(HttpExchange ex, String path) {
        long expires = System.currentTimeMillis() + SIGNED_URL_MILLIS;
        return baseUrl(ex) + path + "?expires=" + expires + "&signature=" + sign(path, expires);
    }

    private void checkSignature(String path, Map<String, String> query) {
        long expires = Long.parseLong(query.getOrDefault("expires", "0"));
        if (expires < System.currentTimeMillis() || !MessageDigest.isEqual(sign(path, expires).getBytes(UTF_8),
                query.getOrDefault("signature", "").getBytes(UTF_8))) {
            throw new Failure(403, SIGNED_URL_EXCEPTION, "Invalid or expired signature for " + path);
        }
    }

    private String sign(String path, long expires) {
        try {
            Mac mac = Mac.getInstance("HmacSHA256");
            mac.init(new SecretKeySpec(secret, "HmacSHA256"));
            return HexFormat.of().formatHex(mac.doFinal((path + "\n" + expires).getBytes(UTF_8)));
        } catch (GeneralSecurityException e) {
            throw new IllegalStateException(e);
        }
    }

    private static String baseUrl(HttpExchange ex) {
        return "http://" + ex.getRequestHeaders().getFirst("Host");
    }

    private static Map<String, String> query(HttpExchange ex) {
        String query = ex.getRequestURI().getQuery();
        return query == null ? Map.of() : Arrays.stream(query.split("&"))
                .map(pair -> pair.split("=", 2))
                .collect(Collectors.toMap(pair -> pair[0], pair -> pair.length > 1 ? pair[1] : "", (a, b) -> b));
    }

    /**
     * The request's X- headers, kept with the record.
     */
    private static Map<String, String> storageHeaders(HttpExchange ex) {
        return ex.getRequestHeaders().entrySet().stream()
                .filter(e -> e.getKey().regionMatches(true, 0, "X-", 0, 2))
                .collect(Collectors.toMap(Map.Entry::getKey, e -> e.getValue().get(0)));
    }

    private static String header(HttpExchange ex, BinaryElementHeaders header) {
        return ex.getRequestHeaders().getFirst(header.getHeaderName());
    }

    private long binariesSize() {
        return index.values().stream().mapToLong(BinaryElementImpl::getLength).sum();
    }

    private long usedSpace() throws IOException {
        long used = 0;
        for (Path file : list(binaries)) {
            used += Files.size(file);
        }
        return used;
    }

    private static List<Path> list(Path folder) throws IOException {
        try (Stream<Path> files = Files.list(folder)) {
            return files.toList();
        }
    }

    private void saveIndex() throws IOException {
        Files.writeString(indexFile, json.writeValueAsString(index));
    }

    private static MessageDigest digest(String algorithm) {
        try {
            return MessageDigest.getInstance(algorithm);
        } catch (GeneralSecurityException e) {
            throw new IllegalStateException(e);
        }
    }

    private static String hex(MessageDigest digest) {
        return HexFormat.of().formatHex(digest.digest());
    }

    private static Failure notFound(String sha1) {
        return new Failure(404, BINARY_NOT_FOUND_EXCEPTION, "Binary not found " + sha1);
    }

    /**
     * A request the stand-in refuses, answered with a StorageErrorInfo body.
     */
    private static class Failure extends RuntimeException {
        private final int status;
        private final ErrorType type;

        Failure(int status, ErrorType type, String message) {
            super(message);
            this.status = status;
            this.type = type;
        }
    }
}
