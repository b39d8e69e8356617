// Test/start stand-in for the app's backend (stubs/server): the contact endpoints of the message screens.
package com.bralevex.server;

import com.bralevex.server.Model.User;

import static com.bralevex.server.StubServer.API;

/** POST v1/user/salesman/change (UserApi.changeSalesman): a customer's salesman, as ContactProfileActivity sets it. */
final class ContactEndpoints {
    private ContactEndpoints() {}

    static void register(StubServer s) {
        s.post(API + "v1/user/salesman/change", ContactEndpoints::changeSalesman);
    }

    /**
     * uid: a customer; salesmanId: a salesman. A salesman may change any customer's salesman, a
     * customer only their own.
     */
    private static Object changeSalesman(Request r) throws ApiError {
        User me = r.user();
        User customer = r.state.users.get(r.queryLong("uid"));
        User salesman = r.state.users.get(r.queryLong("salesmanId"));
        if (customer == null || customer.info.role != 0) {
            throw new ApiError(ApiError.NO_SUCH_ACCOUNT, "no such customer");
        }
        if (salesman == null || salesman.info.role != 1) {
            throw new ApiError(ApiError.NO_SUCH_ACCOUNT, "no such salesman");
        }
        if (me.info.role != 1 && me.uid() != customer.uid()) {
            throw new ApiError(ApiError.BAD_REQUEST, "not allowed to change this customer's salesman");
        }
        customer.info.salesmanId = salesman.uid();
        customer.info.salesmanMail = salesman.info.account;
        return null;
    }
}
