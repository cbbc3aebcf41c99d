/*
 * An Apache HttpClient request interceptor that puts bearer-token credentials into the target auth
 * state before a request is sent. Subclasses supply the token.
 */
package com.jalrenor.storage.authentication;

import java.io.IOException;

import lombok.extern.slf4j.Slf4j;

import org.apache.http.HttpException;
import org.apache.http.HttpHost;
import org.apache.http.HttpRequest;
import org.apache.http.HttpRequestInterceptor;
import org.apache.http.auth.AuthState;
import org.apache.http.client.protocol.HttpClientContext;
import org.apache.http.protocol.HttpContext;

@Slf4j
public abstract class StorageAuthInterceptor implements HttpRequestInterceptor {

    protected StorageAuthInterceptor() {}

    @Override
    public void process(HttpRequest request, HttpContext context) throws HttpException, IOException {
        HttpClientContext clientContext = HttpClientContext.adapt(context);
        AuthState authState = clientContext.getTargetAuthState();
        // Credentials are set only when no scheme is present yet, so a scheme already chosen for
        // this context is kept and no token is fetched.
        if (authState.getAuthScheme() == null) {
            String token = getOrCreateToken();
            HttpHost targetHost = clientContext.getTargetHost();
            log.debug("Updating credentials for host {}", targetHost);
            // The scheme later turns these credentials into the request's Authorization header.
            authState.update(new StorageBearerScheme(), new TokenCredentials(token));
        }
    }

    /**
     * Called for each request whose context has no scheme yet. A runtime exception thrown here
     * escapes process and stops the request.
     */
    protected abstract String getOrCreateToken();

}
