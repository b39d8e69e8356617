// Test/start stand-in for the app's backend (stubs/server): webservice/order/OrderApi endpoints (order v1).
package com.bralevex.server;

import com.bralevex.server.Model.Address;
import com.bralevex.server.Model.Feed;
import com.bralevex.server.Model.User;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import static com.bralevex.server.StubServer.API;

/**
 * Order v1: a customer submits goods (feeds) to one of their delivery addresses; the order goes to
 * their salesman (sid), who ships it; the customer confirms the delivery; either side may cancel a
 * submitted order. Kept in State.ordersV1, under the State lock like the rest of State.
 */
public final class OrderV1Endpoints {
    public static final int SUBMITTED = 0, DELIVERED = 1, COMPLETED = 2, CANCELLED = 3;   // order.OrderState

    /** webservice/order/Goods */
    public static class Goods {
        public long id;
        public String code, picUrl, title;
        public float price;
        public int type, count;
    }

    /** webservice/order/Order; buyerUid stays on the server. */
    public static class Order {
        public long oid;
        public float price;
        public int sid, aid;
        public String buyerAccount;
        public String logisticsName, logisticsNo;
        public float logisticsPrice;
        public int logisticsState, state;
        public long orderTime;
        public List<Goods> goods = new ArrayList<>();
        transient long buyerUid;
    }

    /** The orders by oid, oids counting up from 5001. */
    public static class Orders {
        public final Map<Long, Order> byOid = new LinkedHashMap<>();
        long nextOid = 5001;
    }

    /** Bodies: OrderSubmitBody and DeliverBody. */
    static class SubmitBody {
        long aid;
        List<Item> goods;
    }

    static class Item {
        long id;
        int count;
    }

    static class DeliverBody {
        String logisticsName, logisticsNo;
        float logisticsPrice;
    }

    private OrderV1Endpoints() {}

    static void register(StubServer s) {
        s.get(API + "v1/order/list", OrderV1Endpoints::list);
        s.get(API + "v1/order/info", r -> visible(r, r.queryLong("oid")));
        s.post(API + "v1/order/cancel", OrderV1Endpoints::cancel);
        s.post(API + "v1/order/confirm", OrderV1Endpoints::confirm);
        s.post(API + "v1/order/deliver", OrderV1Endpoints::deliver);
        s.post(API + "v1/order/submit", OrderV1Endpoints::submit);
        seed(s.state());
    }

    /** The customer's orders, or the orders a salesman got from their customers. */
    private static Object list(Request r) throws ApiError {
        User me = r.user();
        List<Order> list = new ArrayList<>();
        for (Order o : r.state.ordersV1.byOid.values()) {
            if (o.buyerUid == me.uid() || (me.info.role == 1 && o.sid == me.uid())) {
                list.add(o);
            }
        }
        return list;
    }

    private static Order visible(Request r, long oid) throws ApiError {
        User me = r.user();
        Order o = r.state.ordersV1.byOid.get(oid);
        if (o == null || (o.buyerUid != me.uid() && !(me.info.role == 1 && o.sid == me.uid()))) {
            throw new ApiError(ApiError.NOT_FOUND, "no such order");
        }
        return o;
    }

    private static Order inState(Order o, int state) throws ApiError {
        if (o.state != state) {
            throw new ApiError(ApiError.BAD_REQUEST, "order " + o.oid + " is in state " + o.state);
        }
        return o;
    }

    /** Buyer or salesman, while submitted. */
    private static Object cancel(Request r) throws ApiError {
        inState(visible(r, r.queryLong("oid")), SUBMITTED).state = CANCELLED;
        return null;
    }

    /** The buyer, once delivered. */
    private static Object confirm(Request r) throws ApiError {
        Order o = visible(r, r.queryLong("oid"));
        if (o.buyerUid != r.user().uid()) {
            throw new ApiError(ApiError.BAD_REQUEST, "only the buyer confirms a delivery");
        }
        inState(o, DELIVERED).state = COMPLETED;
        return null;
    }

    /** The salesman, while submitted: carrier, tracking number and price. */
    private static Object deliver(Request r) throws ApiError {
        Order o = visible(r, r.queryLong("oid"));
        if (o.sid != r.user().uid()) {
            throw new ApiError(ApiError.BAD_REQUEST, "only the order's salesman delivers it");
        }
        DeliverBody b = r.body(DeliverBody.class);
        if (b.logisticsName == null || b.logisticsName.trim().isEmpty()
                || b.logisticsNo == null || b.logisticsNo.trim().isEmpty() || b.logisticsPrice < 0) {
            throw new ApiError(ApiError.BAD_REQUEST, "missing logistics");
        }
        inState(o, SUBMITTED);
        o.logisticsName = b.logisticsName;
        o.logisticsNo = b.logisticsNo;
        o.logisticsPrice = b.logisticsPrice;
        o.logisticsState = 1;
        o.state = DELIVERED;
        return null;
    }

    /** To one of the buyer's addresses, each goods a feed with a positive count; answers the new oid. */
    private static Object submit(Request r) throws ApiError {
        User me = r.user();
        SubmitBody b = r.body(SubmitBody.class);
        boolean own = false;
        for (Address a : me.addresses) {
            own |= a.id == b.aid;
        }
        if (!own || b.goods == null || b.goods.isEmpty()) {
            throw new ApiError(ApiError.BAD_REQUEST, "no address of the buyer or no goods");
        }
        List<Goods> goods = new ArrayList<>();
        for (Item item : b.goods) {
            Feed f = r.state.feeds.get(item.id);
            if (f == null || item.count <= 0) {
                throw new ApiError(f == null ? ApiError.NOT_FOUND : ApiError.BAD_REQUEST, "bad goods " + item.id);
            }
            goods.add(goods(f, item.count));
        }
        return add(r.state, me, (int) b.aid, SUBMITTED, goods).oid;
    }

    static Goods goods(Feed f, int count) {
        Goods g = new Goods();
        g.id = f.fid;
        g.code = f.code;
        g.picUrl = f.picUrl;
        g.title = f.title;
        g.count = count;
        return g;
    }

    static Order add(State state, User buyer, int aid, int orderState, List<Goods> goods) {
        Order o = new Order();
        o.oid = state.ordersV1.nextOid++;
        o.buyerUid = buyer.uid();
        o.buyerAccount = buyer.info.account;
        o.sid = (int) buyer.info.salesmanId;
        o.aid = aid;
        o.goods = goods;
        for (Goods g : goods) {
            o.price += g.price * g.count;
        }
        o.state = orderState;
        o.orderTime = System.currentTimeMillis() + o.oid;   // later orders are newer
        state.ordersV1.byOid.put(o.oid, o);
        return o;
    }

    /** The seeded customer: one address and a submitted and a completed order. */
    private static void seed(State state) {
        User customer = state.byAccount("customer@example.com");
        if (customer == null) {
            return;
        }
        Address a = new Address();
        a.name = customer.info.name;
        a.phone = customer.info.phone;
        a.company = customer.info.company;
        a.address = customer.info.address;
        a.zipCode = "100000";
        UserEndpoints.addAddress(state, customer, a);
        List<Goods> first = new ArrayList<>();
        List<Goods> second = new ArrayList<>();
        for (Feed f : state.feeds.values()) {
            (first.isEmpty() ? first : second).add(goods(f, 2));
        }
        add(state, customer, a.id, SUBMITTED, first);
        Order done = add(state, customer, a.id, COMPLETED, second);
        done.logisticsName = "Example Express";
        done.logisticsNo = "EX0001";
        done.logisticsPrice = 12.5f;
        done.logisticsState = 1;
    }

    // ---- for tests ----

    /** Adds an order of the buyer in the given state (goods: feed id and count pairs); returns it. */
    public static Order addOrder(StubServer s, long buyerUid, int aid, int orderState, long... fidAndCount) {
        synchronized (s.state()) {
            List<Goods> goods = new ArrayList<>();
            for (int i = 0; i < fidAndCount.length; i += 2) {
                goods.add(goods(s.state().feeds.get(fidAndCount[i]), (int) fidAndCount[i + 1]));
            }
            return add(s.state(), s.state().users.get(buyerUid), aid, orderState, goods);
        }
    }

    /** Adds a delivery address to the user; returns it with its id. */
    public static Address addAddress(StubServer s, long uid, String name, String phone, String address,
                                     String zipCode, String company) {
        synchronized (s.state()) {
            Address a = new Address();
            a.name = name;
            a.phone = phone;
            a.address = address;
            a.zipCode = zipCode;
            a.company = company;
            return UserEndpoints.addAddress(s.state(), s.state().users.get(uid), a);
        }
    }

    public static Order order(StubServer s, long oid) {
        synchronized (s.state()) {
            return s.state().ordersV1.byOid.get(oid);
        }
    }

    /** The buyer's orders, oldest first. */
    public static List<Order> ordersOf(StubServer s, long buyerUid) {
        synchronized (s.state()) {
            List<Order> list = new ArrayList<>();
            for (Order o : s.state().ordersV1.byOid.values()) {
                if (o.buyerUid == buyerUid) {
                    list.add(o);
                }
            }
            return list;
        }
    }
}
