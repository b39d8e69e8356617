// Test/start stand-in for the app's backend (stubs/server): webservice/order_v2/OrderApi endpoints.
package com.bralevex.server;

import static com.bralevex.server.StubServer.API;

/** Order v2. So far the two permission checks, answered 0/1 from the session user's flags. */
final class OrderEndpoints {
    private OrderEndpoints() {}

    static void register(StubServer s) {
        s.get(API + "v2/order/is_admin", r -> r.user().orderAdmin);
        s.get(API + "v2/order/check_sales_permission", r -> r.user().salesPermission);
    }
}
