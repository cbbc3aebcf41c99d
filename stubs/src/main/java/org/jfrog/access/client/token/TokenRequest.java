// Stand-in for the access service's client library (not served): called members only.
package org.jfrog.access.client.token;

import java.util.List;

import lombok.Builder;
import lombok.Value;

/**
 * What a token is asked for: its scopes, audience, whether it may be refreshed and its lifetime.
 */
@Value
@Builder(builderClassName = "Builder")
public class TokenRequest {
    List<String> scopes;
    String audience;
    boolean refreshable;
    long expiresIn;

    public static Builder scopes(List<String> scopes) {
        return builder().scopes(scopes);
    }

    public static class Builder {
        public Builder nonRefreshable() {
            return refreshable(false);
        }
    }
}
