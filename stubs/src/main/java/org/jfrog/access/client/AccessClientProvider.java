// Stand-in for the access service's client library (not served): called members only.
package org.jfrog.access.client;

/**
 * Hands out the client of the access service; the caller of the storage client supplies it.
 */
public interface AccessClientProvider {
    AccessClient getAccessClient();
}
