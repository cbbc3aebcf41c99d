package com.jalrenor.storage.authentication;

import java.security.Principal;

import org.apache.http.auth.Credentials;

/**
 * Credentials made of a bearer token alone; the token is the password.
 */
public record TokenCredentials(String token) implements Credentials {

    @Override
    public Principal getUserPrincipal() {
        return null;
    }

    @Override
    public String getPassword() {
        return token;
    }
}
