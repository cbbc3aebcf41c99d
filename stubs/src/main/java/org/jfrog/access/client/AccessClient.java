// Stand-in for the access service's client library (not served): called members only.
package org.jfrog.access.client;

import org.jfrog.access.client.token.TokenClient;

/**
 * Client of the access service.
 */
public interface AccessClient {
    TokenClient token();
}
