// Stand-in for the access service's client library (not served): called members only.
package org.jfrog.access.client.token;

import lombok.Value;

/**
 * A token created by the access service.
 */
@Value
public class TokenResponse {
    String tokenValue;
}
