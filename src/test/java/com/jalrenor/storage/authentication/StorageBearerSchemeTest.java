/*
 * Checks that StorageBearerScheme turns TokenCredentials into the header value "Bearer " followed
 * by the token, and that a token made only of whitespace is refused with AuthenticationException
 * rather than producing a header.
 */
package com.jalrenor.storage.authentication;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import org.apache.http.auth.AuthenticationException;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.protocol.BasicHttpContext;
import org.junit.jupiter.api.Test;

class StorageBearerSchemeTest {

    @Test
    void writesBearerTokenAndRefusesBlankOne() throws AuthenticationException {
        StorageBearerScheme scheme = new StorageBearerScheme();
        HttpGet request = new HttpGet("/api/v1/size");
        assertEquals("Bearer abc", scheme.authenticate(new TokenCredentials("abc"), request, new BasicHttpContext()).getValue());
        assertThrows(AuthenticationException.class, () -> scheme.authenticate(new TokenCredentials(" "), request, new BasicHttpContext()));
    }
}
