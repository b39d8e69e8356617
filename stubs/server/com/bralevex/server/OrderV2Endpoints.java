// Test/start stand-in for the app's backend (stubs/server): webservice/order_v2/OrderApi endpoints (order v2).
package com.bralevex.server;

import com.bralevex.server.Model.Feed;
import com.bralevex.server.Model.Info;
import com.bralevex.server.Model.User;
import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TreeMap;

import static com.bralevex.server.StubServer.API;

/**
 * Order v2. An order has a type (1 standard, 2 design, 3 print, 4 shipping, 5 rework), a state, a
 * current step, a release flag, a designated (due) time, goods (a feed, or a typed code: the
 * feed of that code is sent as its goodsInfo, where there is one; else, for types 3-5, the code
 * alone), a colour,
 * and per step its start time, planned time and users. Steps are the list positions of the app's
 * OrderStepProvider for the type ({@link #STEP_COUNT}); the last one is "done". Permissions are per
 * user and type, one flag per step position 0..7 (Permissions.step0..step7).
 * <p>
 * Lists: the status the app sends is its tab index. The four-tab lists (fetch_order_list_v2,
 * fetch_order_user_list) read 0 processing (open, not yet taken over by the caller), 1 processed
 * (open, the caller took over one of its steps), 2 cancelled, 3 completed; the three-tab lists
 * (fetch_order_list for customers, admin_fetch_order_list_v2) read 0 open, 1 cancelled, 2 completed.
 * Newest first, pageNo from 0.
 * <p>
 * Everything lives in {@link Orders} (State.ordersV2), under the State lock like the rest of State.
 * Attachments, step attachments, production requirements, step times, servants and salesman
 * relations are kept here too, for the attachment/requirement/step/permission endpoints.
 */
public final class OrderV2Endpoints {
    /** Order.state, and the four-tab list status. */
    public static final int PROCESSING = 0, PROCESSED = 1, CANCELLED = 2, COMPLETED = 3;
    public static final int STANDARD = 1, DESIGN = 2, PRINT = 3, SHIPPING = 4, REWORK = 5;
    /** Steps per type (index = type): the app's OrderStepProvider lists. */
    public static final int[] STEP_COUNT = {0, 9, 9, 7, 6, 5};
    /** The permission fields Permissions.step0..step7. */
    public static final int PERMISSION_STEPS = 8;
    /** process_order: the caller may take over both the current and the next step; the app asks which. */
    public static final int CHOOSE_STEP = 9999;
    public static final int NO_PERMISSION = 3;

    /** One step of an order (OrderStepTime: startTime, designatedTime, users). */
    public static class Step {
        public long startTime, designatedTime;
        public final List<Long> users = new ArrayList<>();
    }

    /** An order or step attachment (content type 0 text, 1 image, 2 audio, 3 video). */
    public static class Attachment {
        public long id, uid, createTime;
        public int contentType;
        public String content, url;
        public int availability = 1;
    }

    /** webservice/order_v2/OrderRequirement, sent as it is. */
    public static class Requirement {
        public long orderProductionRequirementId, orderId;
        public String orderSize, orderComposition, orderNumber, orderDyeing, orderPackage, orderRemark, orderImageAttachment;
        public long submitTime;
    }

    /** The server's order record. */
    public static class Order {
        public long orderId;
        public int orderType, state, currentStep, release;
        public long createTime, modifiedTime, designatedTime;
        public long customerUid, creatorUid;
        public long goodsId;                 // a feed, or 0 with goodsCode
        public String goodsCode, color, cancelReason;
        public long associatedOrderId;       // a rework order's original
        public Step[] steps;                 // STEP_COUNT[orderType] entries
        public final List<Attachment> attachments = new ArrayList<>();
        public final Map<Integer, List<Attachment>> stepAttachments = new TreeMap<>();
        public final List<Requirement> requirements = new ArrayList<>();   // oldest first; the last is current

        public boolean open() {
            return state == PROCESSING;
        }

        public int lastStep() {
            return steps.length - 1;
        }

        /** The user took over one of its steps (the creator's step 0 does not count). */
        public boolean handledBy(long uid) {
            for (int p = 1; p < steps.length; p++) {
                if (steps[p].users.contains(uid)) {
                    return true;
                }
            }
            return false;
        }
    }

    /** State.ordersV2. */
    public static class Orders {
        public final Map<Long, Order> byId = new LinkedHashMap<>();
        public long nextOrderId = 7001, nextAttachmentId = 1, nextRequirementId = 1;
        long lastCreateTime;
        /** uid -> order type -> flags of step positions 0..7 */
        public final Map<Long, Map<Integer, int[]>> permissions = new HashMap<>();
        /** customer uid -> staff serving that customer (they see the customer's orders) */
        public final Map<Long, List<Long>> servants = new HashMap<>();
        /** superior uid -> inferior uids (a superior sees the orders their inferiors created) */
        public final Map<Long, List<Long>> inferiors = new HashMap<>();

        public int[] permissions(long uid, int type) {
            return permissions.computeIfAbsent(uid, k -> new HashMap<>()).computeIfAbsent(type, k -> new int[PERMISSION_STEPS]);
        }
    }

    /** CreateOrderBody */
    static class CreateBody {
        String goodsCode;
        long associatedOrderId, goodsId, customerID, orderDesignatedTime;
        int orderType;
        List<SimpleAttachment> attachments;
    }

    /** SimpleOrderAttachment */
    static class SimpleAttachment {
        int orderAttachmentContentType;
        String orderAttachmentContent, orderAttachmentUrl;
    }

    /** OrderIdBody, DeleteOrderBody, OrderDesignatedTimeBody, UpdateOrderGoodsBody, UpdateOrderColorBody */
    static class OrderBody {
        long orderId, designatedTime, goodsId;
        String cancelReason, goodsCode, orderColor;
    }

    /** OrderPermission */
    static class PermissionBody {
        long userId;
        int orderType;
        Map<String, Integer> permissions;
    }

    private OrderV2Endpoints() {}

    static void register(StubServer s) {
        s.get(API + "v2/order/fetch_order_list", r -> page(r, list(r, r.user(), false, false, null)));
        s.get(API + "v2/order/fetch_order_list_v2", r -> page(r, list(r, r.user(), true, false,
                r.query("customerUid") == null ? null : r.queryLong("customerUid"))));
        s.get(API + "v2/order/admin_fetch_order_list_v2", OrderV2Endpoints::adminList);
        s.get(API + "v2/order/fetch_order_user_list", OrderV2Endpoints::userList);
        s.get(API + "v2/order/fetch_order_info", r -> view(r.state, readable(r, r.queryLong("orderId")), true));
        s.get(API + "v2/order/fetch_order_attachment", OrderV2Endpoints::attachments);
        s.post(API + "v2/order/create", r -> create(r, false));
        s.post(API + "v2/order/create_rework_order", r -> create(r, true));
        s.post(API + "v2/order/copy_order", OrderV2Endpoints::copy);
        s.post(API + "v2/order/delete_order", OrderV2Endpoints::cancel);
        s.post(API + "v2/order/release_order", r -> release(r, 1));
        s.post(API + "v2/order/hold_order", r -> release(r, 0));
        s.post(API + "v2/order/finish_order", OrderV2Endpoints::finish);
        s.post(API + "v2/order/process_order", OrderV2Endpoints::process);
        s.post(API + "v2/order/update_order_designated_time", OrderV2Endpoints::updateDesignatedTime);
        s.post(API + "v2/order/update_order_goods", OrderV2Endpoints::updateGoods);
        s.post(API + "v2/order/update_order_color", OrderV2Endpoints::updateColor);
        s.get(API + "v2/order/fetch_order_step_permissions", OrderV2Endpoints::fetchPermissions);
        s.post(API + "v2/order/update_order_step_permissions", OrderV2Endpoints::updatePermissions);
        seed(s.state());
    }

    public static Orders of(State state) {
        return state.ordersV2;
    }

    // ---- who sees what ----

    /** Orders the user deals with: own (customer or creator), and for staff their customers', served, handled and inferiors' orders. */
    public static boolean sees(State state, User u, Order o) {
        if (o.customerUid == u.uid() || o.creatorUid == u.uid()) {
            return true;
        }
        if (u.info.role != 1) {
            return false;
        }
        User customer = state.users.get(o.customerUid);
        return (customer != null && customer.info.salesmanId == u.uid())
                || state.ordersV2.servants.getOrDefault(o.customerUid, new ArrayList<>()).contains(u.uid())
                || state.ordersV2.inferiors.getOrDefault(u.uid(), new ArrayList<>()).contains(o.creatorUid)
                || o.handledBy(u.uid());
    }

    /** An order the caller may open: staff open any (they scan the order QR), customers their own. */
    public static Order readable(Request r, long orderId) throws ApiError {
        User me = r.user();
        Order o = r.state.ordersV2.byId.get(orderId);
        if (o == null || (me.info.role != 1 && !sees(r.state, me, o))) {
            throw new ApiError(ApiError.NOT_FOUND, "no such order");
        }
        return o;
    }

    /** An order the caller (staff) may change. */
    public static Order writable(Request r, long orderId) throws ApiError {
        Order o = readable(r, orderId);
        if (r.user().info.role != 1) {
            throw new ApiError(NO_PERMISSION, "only staff change orders");
        }
        return o;
    }

    private static Order openOrder(Request r, long orderId) throws ApiError {
        Order o = writable(r, orderId);
        if (!o.open()) {
            throw new ApiError(ApiError.BAD_REQUEST, "order " + orderId + " is " + (o.state == CANCELLED ? "cancelled" : "completed"));
        }
        return o;
    }

    private static boolean inStatus(Order o, User u, boolean fourTabs, int status) {
        if (!fourTabs) {
            return status == 0 ? o.open() : o.state == status + 1;
        }
        switch (status) {
            case PROCESSING:
                return o.open() && !o.handledBy(u.uid());
            case PROCESSED:
                return o.open() && o.handledBy(u.uid());
            default:
                return o.state == status;
        }
    }

    private static boolean contains(String value, String part) {
        return part == null || part.trim().isEmpty()
                || (value != null && value.toLowerCase(Locale.ROOT).contains(part.trim().toLowerCase(Locale.ROOT)));
    }

    /** creatorName / email / goodsCode filters of the search lists. */
    private static boolean matches(Request r, Order o) {
        User creator = r.state.users.get(o.creatorUid);
        Feed feed = goods(r.state, o);
        String name = r.query("creatorName");
        return (contains(creator.info.name, name) || contains(creator.info.account, name))
                && contains(creator.info.email, r.query("email"))
                && (contains(o.goodsCode, r.query("goodsCode")) || (feed != null && contains(feed.code, r.query("goodsCode"))));
    }

    /** The user's (or, for admin, every) order in the status, newest first. */
    private static List<Order> list(Request r, User u, boolean fourTabs, boolean all, Long customerUid) throws ApiError {
        int status = r.queryInt("status");
        List<Order> list = new ArrayList<>();
        for (Order o : r.state.ordersV2.byId.values()) {
            if ((all || sees(r.state, u, o)) && inStatus(o, u, fourTabs, status) && matches(r, o)
                    && (customerUid == null || o.customerUid == customerUid)) {
                list.add(o);
            }
        }
        list.sort(Comparator.comparingLong((Order o) -> o.createTime).thenComparingLong(o -> o.orderId).reversed());
        return list;
    }

    private static <T> List<T> slice(Request r, List<T> list) throws ApiError {
        int pageNo = r.queryInt("pageNo");
        int pageSize = r.queryInt("pageSize");
        if (pageNo < 0 || pageSize <= 0) {
            throw new ApiError(ApiError.BAD_REQUEST, "bad page");
        }
        int from = (int) Math.min(list.size(), (long) pageNo * pageSize);
        return new ArrayList<>(list.subList(from, Math.min(list.size(), from + pageSize)));
    }

    private static Object page(Request r, List<Order> orders) throws ApiError {
        List<Object> views = new ArrayList<>();
        for (Order o : slice(r, orders)) {
            views.add(view(r.state, o, true));
        }
        return views;
    }

    private static Object adminList(Request r) throws ApiError {
        User me = r.user();
        if (me.orderAdmin != 1) {
            throw new ApiError(NO_PERMISSION, "not an order admin");
        }
        return page(r, list(r, me, false, true, null));
    }

    /** Customers with orders in the status (UserOrderByTimestamp): nearest due date first on tab 0, else latest change first. */
    private static Object userList(Request r) throws ApiError {
        User me = r.user();
        boolean due = r.queryInt("status") == PROCESSING;
        Map<Long, Long> stamps = new LinkedHashMap<>();
        for (Order o : list(r, me, true, false, null)) {
            long t = due ? o.designatedTime : o.modifiedTime;
            stamps.merge(o.customerUid, t, due ? Math::min : Math::max);
        }
        List<Map.Entry<Long, Long>> entries = new ArrayList<>(stamps.entrySet());
        entries.sort(due ? Map.Entry.comparingByValue() : Map.Entry.<Long, Long>comparingByValue().reversed());
        List<Object> out = new ArrayList<>();
        for (Map.Entry<Long, Long> e : slice(r, entries)) {
            out.add(StubServer.map("customerInfo", r.state.users.get(e.getKey()).info, "timestamp", e.getValue()));
        }
        return out;
    }

    // ---- the app's views ----

    public static Info info(State state, long uid) {
        User u = state.users.get(uid);
        return u == null ? null : u.info;
    }

    /** The order's goods as a feed: its goodsId, else the feed whose code it names; null for other codes. */
    public static Feed goods(State state, Order o) {
        if (o.goodsId > 0) {
            return state.feeds.get(o.goodsId);
        }
        for (Feed f : state.feeds.values()) {
            if (f.code != null && f.code.equalsIgnoreCase(o.goodsCode)) {
                return f;
            }
        }
        return null;
    }

    /** webservice/order_v2/Order; associatedOrderInfo one level deep. */
    public static Map<String, Object> view(State state, Order o, boolean withAssociated) {
        Order associated = withAssociated ? state.ordersV2.byId.get(o.associatedOrderId) : null;
        Feed feed = goods(state, o);
        // the app's lists read goodsInfo.code for types 3-5: a typed code that no feed has is sent alone
        Object goodsInfo = feed == null && o.orderType > DESIGN ? StubServer.map("code", o.goodsCode) : feed;
        return StubServer.map(
                "orderId", o.orderId,
                "orderType", o.orderType,
                "orderCreateTime", o.createTime,
                "orderModifiedTime", o.modifiedTime,
                "orderDesignatedTime", o.designatedTime,
                "orderCurrentStep", o.currentStep,
                "customerInfo", info(state, o.customerUid),
                "userInfo", info(state, o.creatorUid),
                "goodsInfo", goodsInfo,
                "goodsCode", o.goodsCode,
                "orderColor", o.color,
                "release", o.release,
                "cancelReason", o.cancelReason,
                "orderProductionRequirement", o.requirements.isEmpty() ? null : o.requirements.get(o.requirements.size() - 1),
                "associatedOrderInfo", associated == null ? null : view(state, associated, false));
    }

    /** webservice/order_v2/OrderAttachment */
    public static Map<String, Object> attachmentView(State state, Order o, Attachment a) {
        return StubServer.map(
                "orderAttachmentId", a.id,
                "orderId", o.orderId,
                "orderAttachmentAvailability", a.availability,
                "orderAttachmentCreateTime", a.createTime,
                "orderAttachmentUserInfo", info(state, a.uid),
                "orderAttachmentContentType", a.contentType,
                "orderAttachmentContent", a.content,
                "orderAttachmentUrl", a.url);
    }

    private static Object attachments(Request r) throws ApiError {
        Order o = readable(r, r.queryLong("orderId"));
        List<Object> out = new ArrayList<>();
        for (Attachment a : o.attachments) {
            out.add(attachmentView(r.state, o, a));
        }
        return out;
    }

    // ---- life cycle ----

    public static Attachment addAttachment(State state, Order o, long uid, int contentType, String content, String url) {
        Attachment a = new Attachment();
        a.id = state.ordersV2.nextAttachmentId++;
        a.uid = uid;
        a.createTime = System.currentTimeMillis();
        a.contentType = contentType;
        a.content = content;
        a.url = url;
        o.attachments.add(a);
        return a;
    }

    /** A new open order at step 0 (its creator's step, started now); create times count up. */
    static Order add(State state, long creatorUid, long customerUid, int type, long goodsId, String goodsCode, long designatedTime) {
        Orders orders = state.ordersV2;
        Order o = new Order();
        o.orderId = orders.nextOrderId++;
        o.orderType = type;
        o.state = PROCESSING;
        o.createTime = Math.max(System.currentTimeMillis(), orders.lastCreateTime + 1);
        orders.lastCreateTime = o.createTime;
        o.modifiedTime = o.createTime;
        o.creatorUid = creatorUid;
        o.customerUid = customerUid;
        o.goodsId = goodsId;
        o.goodsCode = goodsCode;
        o.designatedTime = designatedTime;
        o.steps = new Step[STEP_COUNT[type]];
        for (int p = 0; p < o.steps.length; p++) {
            o.steps[p] = new Step();
        }
        o.steps[0].startTime = o.createTime;
        o.steps[0].users.add(creatorUid);
        orders.byId.put(o.orderId, o);
        return o;
    }

    /**
     * Customers order for themselves, staff for any customer; goods by feed id or typed code; a
     * rework order (type 5) names a completed order that is no rework itself.
     */
    private static Object create(Request r, boolean rework) throws ApiError {
        User me = r.user();
        CreateBody b = r.body(CreateBody.class);
        User customer = r.state.users.get(b.customerID);
        if (customer == null || (me.info.role != 1 && customer.uid() != me.uid())) {
            throw new ApiError(ApiError.NO_SUCH_ACCOUNT, "no such customer");
        }
        if (rework ? b.orderType != REWORK : b.orderType < STANDARD || b.orderType > SHIPPING) {
            throw new ApiError(ApiError.BAD_REQUEST, "bad order type " + b.orderType);
        }
        if (rework) {
            Order original = readable(r, b.associatedOrderId);
            if (original.state != COMPLETED || original.associatedOrderId != 0) {
                throw new ApiError(ApiError.BAD_REQUEST, "only a completed order that is no rework gets a rework order");
            }
        }
        if (b.goodsId > 0 && !r.state.feeds.containsKey(b.goodsId)) {
            throw new ApiError(ApiError.NOT_FOUND, "no such goods " + b.goodsId);
        }
        if (b.goodsId <= 0 && (b.goodsCode == null || b.goodsCode.trim().isEmpty())) {
            throw new ApiError(ApiError.BAD_REQUEST, "missing goods");
        }
        if (b.orderDesignatedTime <= 0) {
            throw new ApiError(ApiError.BAD_REQUEST, "missing designated time");
        }
        Order o = add(r.state, me.uid(), customer.uid(), b.orderType, Math.max(b.goodsId, 0),
                b.goodsId > 0 ? null : b.goodsCode.trim(), b.orderDesignatedTime);
        o.associatedOrderId = rework ? b.associatedOrderId : 0;
        if (b.attachments != null) {
            for (SimpleAttachment a : b.attachments) {
                addAttachment(r.state, o, me.uid(), a.orderAttachmentContentType, a.orderAttachmentContent, a.orderAttachmentUrl);
            }
        }
        return StubServer.map("orderId", o.orderId);
    }

    /**
     * A new open order like the given one (type, customer, goods, colour, due date, attachments),
     * created by the caller: staff, or the customer for their own order.
     */
    private static Object copy(Request r) throws ApiError {
        Order from = readable(r, r.body(OrderBody.class).orderId);
        Order o = add(r.state, r.user().uid(), from.customerUid, from.orderType, from.goodsId, from.goodsCode, from.designatedTime);
        o.color = from.color;
        o.associatedOrderId = from.associatedOrderId;
        for (Attachment a : from.attachments) {
            addAttachment(r.state, o, a.uid, a.contentType, a.content, a.url);
        }
        return StubServer.map("orderId", o.orderId);
    }

    private static Object cancel(Request r) throws ApiError {
        OrderBody b = r.body(OrderBody.class);
        Order o = openOrder(r, b.orderId);
        o.state = CANCELLED;
        o.cancelReason = b.cancelReason;
        o.modifiedTime = System.currentTimeMillis();
        return null;
    }

    private static Object release(Request r, int release) throws ApiError {
        Order o = openOrder(r, r.body(OrderBody.class).orderId);
        if (o.release == release) {
            throw new ApiError(ApiError.BAD_REQUEST, release == 1 ? "already released" : "not released");
        }
        o.release = release;
        o.modifiedTime = System.currentTimeMillis();
        return null;
    }

    /** Completes the order: its last ("done") step starts now with the caller. */
    private static Object finish(Request r) throws ApiError {
        Order o = openOrder(r, r.body(OrderBody.class).orderId);
        o.state = COMPLETED;
        o.currentStep = o.lastStep();
        o.steps[o.currentStep].startTime = System.currentTimeMillis();
        o.steps[o.currentStep].users.add(r.user().uid());
        o.modifiedTime = o.steps[o.currentStep].startTime;
        return null;
    }

    /**
     * Take over the current step or move the order on to the next one, where the caller's
     * permissions allow; the "done" step comes only with finish_order. Without selectStep the
     * server picks; when both are open to the caller it answers CHOOSE_STEP. Answers the caller's
     * OrderPermission for the order type.
     */
    private static Object process(Request r) throws ApiError {
        User me = r.user();
        JsonObject body = r.json();
        OrderBody b = r.state.gson.fromJson(body, OrderBody.class);
        Order o = openOrder(r, b.orderId);
        int[] allowed = r.state.ordersV2.permissions(me.uid(), o.orderType);
        int current = o.currentStep;
        int next = current + 1;
        boolean takeCurrent = may(o, allowed, current) && !o.steps[current].users.contains(me.uid());
        boolean takeNext = may(o, allowed, next);
        int step;
        if (body.has("selectStep")) {
            step = body.get("selectStep").getAsInt();
            if (!(step == current && may(o, allowed, step)) && !(step == next && takeNext)) {
                throw new ApiError(NO_PERMISSION, "step " + step + " is not open to you");
            }
        } else if (takeCurrent && takeNext) {
            throw new ApiError(CHOOSE_STEP, "choose the step");
        } else if (takeCurrent || takeNext) {
            step = takeNext ? next : current;
        } else {
            throw new ApiError(NO_PERMISSION, "no step of this order is open to you");
        }
        long now = System.currentTimeMillis();
        if (step == next) {
            o.currentStep = next;
            o.steps[next].startTime = now;
        }
        if (!o.steps[step].users.contains(me.uid())) {
            o.steps[step].users.add(me.uid());
        }
        o.modifiedTime = now;
        List<Object> out = new ArrayList<>();
        out.add(StubServer.map("userId", me.uid(), "orderType", o.orderType, "permissions", permissionsView(allowed)));
        return out;
    }

    private static boolean may(Order o, int[] allowed, int step) {
        return step >= 0 && step < o.lastStep() && step < PERMISSION_STEPS && allowed[step] == 1;
    }

    private static Object updateDesignatedTime(Request r) throws ApiError {
        OrderBody b = r.body(OrderBody.class);
        Order o = openOrder(r, b.orderId);
        if (b.designatedTime <= 0) {
            throw new ApiError(ApiError.BAD_REQUEST, "missing designated time");
        }
        o.designatedTime = b.designatedTime;
        o.modifiedTime = System.currentTimeMillis();
        return null;
    }

    /** A feed (goodsId) or a typed code. */
    private static Object updateGoods(Request r) throws ApiError {
        OrderBody b = r.body(OrderBody.class);
        Order o = writable(r, b.orderId);
        if (b.goodsId > 0) {
            if (!r.state.feeds.containsKey(b.goodsId)) {
                throw new ApiError(ApiError.NOT_FOUND, "no such goods " + b.goodsId);
            }
            o.goodsId = b.goodsId;
            o.goodsCode = null;
        } else if (b.goodsCode != null && !b.goodsCode.trim().isEmpty()) {
            o.goodsId = 0;
            o.goodsCode = b.goodsCode.trim();
        } else {
            throw new ApiError(ApiError.BAD_REQUEST, "missing goods");
        }
        o.modifiedTime = System.currentTimeMillis();
        return null;
    }

    private static Object updateColor(Request r) throws ApiError {
        OrderBody b = r.body(OrderBody.class);
        Order o = writable(r, b.orderId);
        o.color = b.orderColor;
        o.modifiedTime = System.currentTimeMillis();
        return null;
    }

    // ---- permissions ----

    public static Map<String, Object> permissionsView(int[] steps) {
        Map<String, Object> m = new LinkedHashMap<>();
        for (int p = 0; p < PERMISSION_STEPS; p++) {
            m.put("step" + p, steps[p]);
        }
        return m;
    }

    /** Anyone reads their own; an order admin anyone's. */
    private static Object fetchPermissions(Request r) throws ApiError {
        User me = r.user();
        long uid = r.queryLong("userId");
        int type = r.queryInt("orderType");
        if (uid != me.uid() && me.orderAdmin != 1) {
            throw new ApiError(NO_PERMISSION, "not an order admin");
        }
        if (!r.state.users.containsKey(uid) || type < STANDARD || type > REWORK) {
            throw new ApiError(ApiError.BAD_REQUEST, "no such user or order type");
        }
        return permissionsView(r.state.ordersV2.permissions(uid, type));
    }

    /**
     * Order admins set a staff member's flags for one order type; a body without flags (the
     * one-form UserOrderPermissionActivity names only the user and the type) grants every step.
     */
    private static Object updatePermissions(Request r) throws ApiError {
        if (r.user().orderAdmin != 1) {
            throw new ApiError(NO_PERMISSION, "not an order admin");
        }
        PermissionBody b = r.body(PermissionBody.class);
        User u = r.state.users.get(b.userId);
        if (u == null || u.info.role != 1 || b.orderType < STANDARD || b.orderType > REWORK) {
            throw new ApiError(ApiError.BAD_REQUEST, "no such staff member or order type");
        }
        int[] steps = r.state.ordersV2.permissions(u.uid(), b.orderType);
        for (int p = 0; p < PERMISSION_STEPS; p++) {
            steps[p] = b.permissions == null || b.permissions.getOrDefault("step" + p, 0) == 1 ? 1 : 0;
        }
        return null;
    }

    // ---- seed ----

    /**
     * The salesman creates and accepts orders (steps 0-1 of every type), the admin works every
     * step; the seeded customer has an order in production and a completed print order.
     */
    private static void seed(State state) {
        User sales = state.byAccount("sales@example.com");
        User admin = state.byAccount("admin@example.com");
        User customer = state.byAccount("customer@example.com");
        for (int type = STANDARD; type <= REWORK; type++) {
            if (sales != null) {
                state.ordersV2.permissions(sales.uid(), type)[0] = 1;
                state.ordersV2.permissions(sales.uid(), type)[1] = 1;
            }
            if (admin != null) {
                Arrays.fill(state.ordersV2.permissions(admin.uid(), type), 1);
            }
        }
        if (sales == null || customer == null) {
            return;
        }
        long day = 24L * 3600 * 1000;
        Order standard = add(state, sales.uid(), customer.uid(), STANDARD, 0, "STD-001", System.currentTimeMillis() + 10 * day);
        standard.color = "Navy";
        standard.currentStep = 1;
        standard.steps[1].startTime = standard.createTime;
        standard.steps[1].users.add(sales.uid());
        addAttachment(state, standard, customer.uid(), 0, "Please match the navy sample.", null);
        Feed feed = state.feeds.values().stream().filter(f -> f.code != null).findFirst().orElse(null);
        if (feed != null) {
            Order print = add(state, sales.uid(), customer.uid(), PRINT, feed.fid, null, System.currentTimeMillis() + 3 * day);
            print.state = COMPLETED;
            print.currentStep = print.lastStep();
        }
    }

    // ---- for tests ----

    /** Adds an open order at step 0 (goods: a feed id > 0, else the code); returns it. */
    public static Order addOrder(StubServer s, long creatorUid, long customerUid, int type, long goodsId, String goodsCode,
                                 long designatedTime) {
        synchronized (s.state()) {
            return add(s.state(), creatorUid, customerUid, type, goodsId, goodsCode, designatedTime);
        }
    }

    public static Order order(StubServer s, long orderId) {
        synchronized (s.state()) {
            return s.state().ordersV2.byId.get(orderId);
        }
    }

    /** Sets the user's flags for the order type: 1 for the given step positions, 0 for the rest. */
    public static void setPermissions(StubServer s, long uid, int type, int... steps) {
        synchronized (s.state()) {
            int[] flags = s.state().ordersV2.permissions(uid, type);
            Arrays.fill(flags, 0);
            for (int p : steps) {
                flags[p] = 1;
            }
        }
    }

    /** The orders of the customer, oldest first. */
    public static List<Order> ordersOf(StubServer s, long customerUid) {
        synchronized (s.state()) {
            List<Order> list = new ArrayList<>();
            for (Order o : s.state().ordersV2.byId.values()) {
                if (o.customerUid == customerUid) {
                    list.add(o);
                }
            }
            return list;
        }
    }
}
