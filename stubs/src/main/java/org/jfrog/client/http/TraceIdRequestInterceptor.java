// Stand-in for the maker's HTTP client library (not served): called members only.
package org.jfrog.client.http;

import java.util.function.Supplier;

import lombok.RequiredArgsConstructor;

import org.apache.http.HttpRequest;
import org.apache.http.HttpRequestInterceptor;
import org.apache.http.protocol.HttpContext;

/**
 * Adds the supplier's trace id to each request.
 */
@RequiredArgsConstructor
public class TraceIdRequestInterceptor implements HttpRequestInterceptor {
    public static final String TRACE_ID_HEADER = "X-Trace-Id";

    private final Supplier<String> traceIdSupplier;

    @Override
    public void process(HttpRequest request, HttpContext context) {
        request.addHeader(TRACE_ID_HEADER, traceIdSupplier.get());
    }
}
