// Stand-in for the access service, a sign-in service that is not rebuilt here: every token asked
// for is a fresh random value, whatever the request.
package stubs;

import java.util.UUID;

import org.jfrog.access.client.AccessClient;
import org.jfrog.access.client.AccessClientProvider;
import org.jfrog.access.client.token.TokenResponse;

public class AccessStandIn implements AccessClientProvider {

    @Override
    public AccessClient getAccessClient() {
        return () -> request -> new TokenResponse(UUID.randomUUID().toString());
    }
}
