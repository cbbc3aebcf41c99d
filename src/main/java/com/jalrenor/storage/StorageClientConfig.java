/*
 * Holds the storage client's immutable settings, built through a Lombok builder where any unset
 * timeout, connection limit, token lifetime or self-signed trust flag keeps its field default.
 */
package com.jalrenor.storage;

import java.util.concurrent.TimeUnit;
import java.util.function.Supplier;

import lombok.Builder;
import lombok.Data;

import org.jfrog.access.client.AccessClientProvider;

/**
 * Storage client config.
 */
@Data
@Builder
public final class StorageClientConfig {
    @Builder.Default
    private final int socketTimeoutMillis = -1;
    @Builder.Default
    private final int connectionTimeoutMillis = 30 * 1000;
    @Builder.Default
    private final int maxConnections = 50;
    /**
     * Thirty minutes in seconds, 1800, cast to int from the long that toSeconds returns.
     */
    @Builder.Default
    private final int clientTokenTTLSeconds = (int) TimeUnit.MINUTES.toSeconds(30);
    @Builder.Default
    private final boolean trustSelfSign = false;
    private final AccessClientProvider accessClientProvider;
    private final Supplier<String> traceIdSupplier;
}
