// Stand-in for the access service's client library (not served): called members only.
package org.jfrog.access.client.token;

/**
 * Creates tokens at the access service.
 */
public interface TokenClient {
    TokenResponse create(TokenRequest request);
}
