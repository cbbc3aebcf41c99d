// Stand-in for the maker's HTTP client library (not served): called members only, built on Apache HttpClient.
package org.jfrog.client.http;

import java.security.GeneralSecurityException;
import java.util.ArrayList;
import java.util.List;

import javax.net.ssl.SSLContext;

import lombok.AccessLevel;
import lombok.Setter;
import lombok.experimental.Accessors;

import org.apache.http.HttpRequestInterceptor;
import org.apache.http.client.config.RequestConfig;
import org.apache.http.config.RegistryBuilder;
import org.apache.http.conn.socket.ConnectionSocketFactory;
import org.apache.http.conn.socket.PlainConnectionSocketFactory;
import org.apache.http.conn.ssl.SSLConnectionSocketFactory;
import org.apache.http.conn.ssl.TrustSelfSignedStrategy;
import org.apache.http.impl.client.HttpClientBuilder;
import org.apache.http.impl.conn.PoolingHttpClientConnectionManager;
import org.apache.http.ssl.SSLContexts;

/**
 * Builds the HTTP client of a service. The service's base URL is read from the system property
 * {@code <serviceName>.url}.
 */
@Setter
@Accessors(chain = true, fluent = true)
public class ServiceHttpBuilder {
    private final String serviceName;
    private int socketTimeout = -1;
    private int connectionTimeout = -1;
    private int maxTotalConnections = 20;
    private int maxConnectionsPerRoute = 2;
    private boolean trustSelfSignCert;
    private String userAgent;
    @Setter(AccessLevel.NONE)
    private boolean retry = true;
    private final List<HttpRequestInterceptor> requestInterceptors = new ArrayList<>();

    public ServiceHttpBuilder(String serviceName) {
        this.serviceName = serviceName;
    }

    public ServiceHttpBuilder noRetry() {
        retry = false;
        return this;
    }

    /**
     * Interceptors run in the order they are added.
     */
    public ServiceHttpBuilder addRequestInterceptor(HttpRequestInterceptor interceptor) {
        requestInterceptors.add(interceptor);
        return this;
    }

    public CloseableHttpClientDecorator build() {
        PoolingHttpClientConnectionManager pool = new PoolingHttpClientConnectionManager(RegistryBuilder.<ConnectionSocketFactory>create()
                .register("http", PlainConnectionSocketFactory.getSocketFactory())
                .register("https", new SSLConnectionSocketFactory(sslContext()))
                .build());
        pool.setMaxTotal(maxTotalConnections);
        pool.setDefaultMaxPerRoute(maxConnectionsPerRoute);
        HttpClientBuilder builder = HttpClientBuilder.create()
                .setConnectionManager(pool)
                .setDefaultRequestConfig(RequestConfig.custom()
                        .setSocketTimeout(socketTimeout)
                        .setConnectTimeout(connectionTimeout)
                        .build())
                .setUserAgent(userAgent);
        if (!retry) {
            builder.disableAutomaticRetries();
        }
        requestInterceptors.forEach(builder::addInterceptorLast);
        return new CloseableHttpClientDecorator(builder.build(), pool, System.getProperty(serviceName + ".url"));
    }

    private SSLContext sslContext() {
        try {
            return trustSelfSignCert
                    ? SSLContexts.custom().loadTrustMaterial(new TrustSelfSignedStrategy()).build()
                    : SSLContexts.createDefault();
        } catch (GeneralSecurityException e) {
            throw new IllegalStateException("Cannot create the SSL context", e);
        }
    }
}
