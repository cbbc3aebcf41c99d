/*
 * Runs a one-route HttpServer on a free localhost port that reads its status, X-Storage-Version
 * header and body from fields on each request, so a test can change the answer between calls
 * through answer. Each test builds a fresh client pointed at that port through storage.url and
 * asserts how the client treats the response: a missing version header, the minimum status
 * property, error bodies turned into typed exceptions, and malformed sha1 values refused before
 * sending.
 */
package com.jalrenor.storage;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.jalrenor.storage.exceptions.MissingChecksumException;
import com.jalrenor.storage.exceptions.StorageServiceException;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.atomic.AtomicInteger;

import org.jfrog.storage.binstore.exceptions.BinaryNotFoundException;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import stubs.AccessStandIn;

/**
 * The checks every response passes, against a server that answers what each test sets.
 */
class ResponseChecksTest {
    private HttpServer server;
    /**
     * Counts only requests that reach the handler, so a test can prove a call was refused inside
     * the client.
     */
    private final AtomicInteger requests = new AtomicInteger();
    private int status;
    private boolean versionHeader;
    private String body;

    @BeforeEach
    void startServer() throws IOException {
        // Port 0 lets the OS pick a free port; the real one is read back below for storage.url.
        server = HttpServer.create(new InetSocketAddress("localhost", 0), 0);
        server.createContext("/", exchange -> {
            requests.incrementAndGet();
            byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
            if (versionHeader) {
                exchange.getResponseHeaders().add("X-Storage-Version", "test");
            }
            // An empty body is declared with length -1, which HttpServer takes as no response
            // body; otherwise the exact byte count is declared before the body is written.
            exchange.sendResponseHeaders(status, bytes.length == 0 ? -1 : bytes.length);
            exchange.getResponseBody().write(bytes);
            exchange.close();
        });
        server.start();
        System.setProperty("storage.url", "http://localhost:" + server.getAddress().getPort());
    }

    @AfterEach
    void stopServer() {
        server.stop(0);
        // Cleared so a minimum status set by one test does not leak into the next one.
        System.clearProperty(StorageClientImpl.STORAGE_SERVICE_MINIMUM_STATUS_CODE_VERIFICATION);
    }

    private StorageClient client() {
        // Reuses the config helper of StorageClientImplTest, so the fixed trace id and access
        // provider are the same in both classes.
        return new StorageClientImpl(StorageClientImplTest.config(new AccessStandIn()).build());
    }

    private void answer(int status, boolean versionHeader, String body) {
        this.status = status;
        this.versionHeader = versionHeader;
        this.body = body;
    }

    @Test
    void responseWithoutStorageVersionIsRefused() {
        answer(200, false, "{\"size\": 3}");
        // The same 200 answer with the same body fails without X-Storage-Version and succeeds once
        // the header is present.
        assertThrows(StorageServiceException.class, client()::getStorageSize);
        answer(200, true, "{\"size\": 3}");
        assertEquals(3, client().getStorageSize());
    }

    @Test
    void minimumStatusPropertyLetsLowerStatusesPassWithoutHeader() {
        System.setProperty(StorageClientImpl.STORAGE_SERVICE_MINIMUM_STATUS_CODE_VERIFICATION, "500");
        answer(404, false, "");
        // With the minimum at 500, a 404 without the version header is accepted and read as
        // absent.
        assertFalse(client().exists("0".repeat(40)));
        // isValidResponse(status, minimum, hasHeader): 404 is below 500 so it passes without the
        // header; 503 is at or above 500, so it fails without the header and passes with it.
        assertTrue(StorageClientImpl.isValidResponse(404, 500, false));
        assertFalse(StorageClientImpl.isValidResponse(503, 500, false));
        assertTrue(StorageClientImpl.isValidResponse(503, 500, true));
    }

    @Test
    void errorBodyBecomesTypedException() {
        answer(404, true, "{\"errorType\": \"BINARY_NOT_FOUND_EXCEPTION\", \"message\": \"gone\"}");
        // A JSON body whose errorType names a known type becomes that exception, carrying the
        // body's message.
        BinaryNotFoundException notFound = assertThrows(BinaryNotFoundException.class, () -> client().getBinary("0".repeat(40), null));
        assertEquals("gone", notFound.getMessage());
        answer(500, true, "not json");
        // A body that is not JSON falls back to the generic StorageServiceException.
        assertThrows(StorageServiceException.class, () -> client().getBinary("0".repeat(40), null));
        answer(500, true, "{\"errorType\": \"SOMETHING_ELSE\"}");
        // An errorType the client does not know also falls back to StorageServiceException.
        assertThrows(StorageServiceException.class, () -> client().getBinary("0".repeat(40), null));
    }

    @Test
    void invalidSha1IsRefusedBeforeAnyRequest() {
        assertThrows(MissingChecksumException.class, () -> client().exists("not-a-sha1"));
        assertThrows(MissingChecksumException.class, () -> client().deleteBinary("abc", true));
        // Zero requests proves that both malformed sha1 values were refused in the client without
        // reaching the server.
        assertEquals(0, requests.get());
    }
}
