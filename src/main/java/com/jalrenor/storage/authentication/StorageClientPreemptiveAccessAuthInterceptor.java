/*
 * Supplies tokens to StorageAuthInterceptor by minting them through an Access client from a fixed
 * token request. It caches one token under a constant key, so requests inside the expiry window
 * reuse it instead of minting again.
 */
package com.jalrenor.storage.authentication;

import com.google.common.cache.Cache;
import com.google.common.cache.CacheBuilder;
import com.jalrenor.storage.exceptions.StorageTokenCreation;

import java.util.concurrent.TimeUnit;

import lombok.extern.slf4j.Slf4j;

import org.jfrog.access.client.AccessClientProvider;
import org.jfrog.access.client.token.TokenRequest;
import org.jfrog.access.client.token.TokenResponse;

@Slf4j
public class StorageClientPreemptiveAccessAuthInterceptor extends StorageAuthInterceptor {

    private final AccessClientProvider accessClientProvider;
    private final TokenRequest tokenSpec;
    private final Cache<String, String> tokenCache;

    /**
     * tokenExpirationMilli bounds reuse. For example, 60000 keeps a minted token for up to sixty
     * seconds after it was created.
     */
    public StorageClientPreemptiveAccessAuthInterceptor(AccessClientProvider accessClientProvider, TokenRequest tokenSpec, long tokenExpirationMilli) {
        this.accessClientProvider = accessClientProvider;
        this.tokenSpec = tokenSpec;
        tokenCache = CacheBuilder.newBuilder()
                .expireAfterWrite(tokenExpirationMilli, TimeUnit.MILLISECONDS)
                .build();
    }

    @Override
    protected String getOrCreateToken() {
        try {
            // Guava loads through generateToken only on a miss, and concurrent callers wait for
            // that single load.
            return tokenCache.get("token", this::generateToken);
        } catch (Exception e) {
            log.error("Failed to get or create token", e);
            // Any failure, including a wrapped loader error, is logged and rethrown unchecked.
            throw new StorageTokenCreation(e);
        }
    }

    private String generateToken() {
        // If the token value is null, Guava rejects the load, and that failure ends up in the
        // catch above.
        TokenResponse res = accessClientProvider.getAccessClient().token().create(tokenSpec);
        return res.getTokenValue();
    }

}
