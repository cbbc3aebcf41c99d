// Stand-in for the maker's HTTP client library (not served): called members only, built on Apache HttpClient.
package org.jfrog.client.http;

import java.io.IOException;
import java.net.URI;

import org.apache.http.HttpHost;
import org.apache.http.client.methods.CloseableHttpResponse;
import org.apache.http.client.methods.HttpUriRequest;
import org.apache.http.client.utils.URIUtils;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.impl.conn.PoolingHttpClientConnectionManager;

/**
 * Sends requests with relative paths to the service's base URL.
 */
public class CloseableHttpClientDecorator {
    private final CloseableHttpClient client;
    private final PoolingHttpClientConnectionManager connectionManager;
    private final HttpHost target;

    CloseableHttpClientDecorator(CloseableHttpClient client, PoolingHttpClientConnectionManager connectionManager, String baseUrl) {
        this.client = client;
        this.connectionManager = connectionManager;
        this.target = URIUtils.extractHost(URI.create(baseUrl));
    }

    public CloseableHttpResponse execute(HttpUriRequest request) throws IOException {
        return client.execute(target, request);
    }

    public PoolingHttpClientConnectionManager getClientConnectionManager() {
        return connectionManager;
    }
}
