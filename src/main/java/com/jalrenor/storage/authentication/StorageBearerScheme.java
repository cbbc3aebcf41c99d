/*
 * Serves the header-building step for the credentials that StorageAuthInterceptor places in the
 * target auth state.
 */
package com.jalrenor.storage.authentication;

import java.util.Objects;

import org.apache.commons.lang3.StringUtils;
import org.apache.http.Header;
import org.apache.http.HttpHeaders;
import org.apache.http.HttpRequest;
import org.apache.http.auth.AuthenticationException;
import org.apache.http.auth.Credentials;
import org.apache.http.impl.auth.RFC2617Scheme;
import org.apache.http.message.BasicHeader;
import org.apache.http.protocol.BasicHttpContext;
import org.apache.http.protocol.HttpContext;

/**
 * A simplified scheme implementation that will generate 'Authorization' header with the value being the 'Bearer *token*' string
 * The Password part of the given credentials is considered to be the token.
 */
public class StorageBearerScheme extends RFC2617Scheme {

    @Override
    public String getSchemeName() {
        // HttpClient identifies this scheme by this name.
        return "Bearer";
    }

    @Override
    public boolean isConnectionBased() {
        // Not tied to a connection, so the header is built for each request.
        return false;
    }

    @Override
    public boolean isComplete() {
        // Reports itself complete, so no challenge exchange is awaited before the header is
        // produced.
        return true;
    }

    @Deprecated
    @Override
    public Header authenticate(Credentials credentials, HttpRequest request) throws AuthenticationException {
        // Delegates with a fresh empty context. The three-argument form never reads the context.
        return authenticate(credentials, request, new BasicHttpContext());
    }

    @Override
    public Header authenticate(Credentials credentials, HttpRequest request, HttpContext ctx) throws AuthenticationException {
        Objects.requireNonNull(credentials, "Credentials cannot be null");
        Objects.requireNonNull(request, "Request cannot be null");

        // Bearer *token*
        String token = credentials.getPassword();
        // A null, empty or whitespace-only token fails here. For example, a GET of /x gives a
        // message naming "GET /x".
        if (StringUtils.isBlank(token)) {
            String req = request.getRequestLine().getMethod() + " " + request.getRequestLine().getUri();
            throw new AuthenticationException("Cannot Authenticate request " + req + ", cannot retrieve token.");
        }

        // For example, the token abc yields the header "Authorization: Bearer abc".
        return new BasicHeader(HttpHeaders.AUTHORIZATION, "Bearer " + token);
    }

}
