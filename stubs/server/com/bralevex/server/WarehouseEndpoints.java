// Test/start stand-in for the app's backend (stubs/server): webservice/warehouse/WarehouseApi endpoints.
package com.bralevex.server;

import static com.bralevex.server.StubServer.API;

/** Warehouse. So far the manager check, answered 0/1 from the session user's flag. */
final class WarehouseEndpoints {
    private WarehouseEndpoints() {}

    static void register(StubServer s) {
        s.get(API + "v2/warehouse/is_warehouse_manager", r -> r.user().warehouseManager);
    }
}
