// Test/start stand-in for the app's backend (stubs/server): webservice/update/UpdateApi endpoint.
package com.bralevex.server;

import static com.bralevex.server.StubServer.API;

/** GET v1/update/latest : the VersionInfo in state.version (seeded; tests may replace it). */
final class UpdateEndpoints {
    private UpdateEndpoints() {}

    static void register(StubServer s) {
        s.get(API + "v1/update/latest", r -> {
            if (r.state.version == null) {
                throw new ApiError(ApiError.NOT_FOUND, "no version published");
            }
            return r.state.version;
        });
    }
}
