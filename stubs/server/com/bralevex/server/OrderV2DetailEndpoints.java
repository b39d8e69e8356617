// Test/start stand-in for the app's backend (stubs/server): the order v2 endpoints of attachments, requirements, step times, servants and salesmen relations.
package com.bralevex.server;

import com.bralevex.server.Model.User;
import com.bralevex.server.OrderV2Endpoints.Attachment;
import com.bralevex.server.OrderV2Endpoints.Order;
import com.bralevex.server.OrderV2Endpoints.Requirement;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;

import static com.bralevex.server.OrderV2Endpoints.NO_PERMISSION;
import static com.bralevex.server.OrderV2Endpoints.readable;
import static com.bralevex.server.OrderV2Endpoints.writable;
import static com.bralevex.server.StubServer.API;

/**
 * Order v2, the parts around one order (webservice/order_v2/OrderApi): uploaded files (served back
 * under /files/ by the URL the upload answers), order and step attachments, the production
 * requirement with its history, the planned time of each step, the servants of a customer and
 * the inferiors of a superior salesman. The records live in OrderV2Endpoints' state
 * (State.ordersV2), under the State lock like every request.
 * <p>
 * Rules: anyone signed in uploads; whoever may open an order (OrderV2Endpoints.readable) reads
 * its attachments, requirement, history and step times and adds order attachments; staff add
 * step attachments and plan step times of open orders; the requirement is changed by its
 * creator or staff allowed the order type's first two steps (create, accept), as the order
 * detail decides; a customer's servants are set by the customer's salesman or an order admin;
 * relations between salesmen by an order admin.
 */
public final class OrderV2DetailEndpoints {
    /** Attachment content types: 0 text, 1 image, 2 audio (content = seconds), 3 video. */
    public static final int TEXT = 0, VIDEO = 3;

    /** SubmitOrderAttachmentBody and SubmitOrderStepAttachmentBody */
    static class AttachmentBody {
        long orderId;
        int orderStep = -1;
        int orderAttachmentContentType, orderStepAttachmentContentType;
        String orderAttachmentContent, orderAttachmentUrl, orderStepAttachmentContent, orderStepAttachmentUrl;
    }

    /** OrderStepDesignatedTime */
    static class StepTimesBody {
        long orderId;
        Map<String, Long> designatedTimes;
    }

    /** UpdateCustomerServantsBody and order_v2/OrderUserRelation */
    static class PeopleBody {
        long customerUid, superiorUid;
        List<Long> servantsUid, inferiorUids;
    }

    private OrderV2DetailEndpoints() {}

    static void register(StubServer s) {
        s.post(API + "v2/order/upload_attachment", OrderV2DetailEndpoints::upload);
        s.post(API + "v2/order/submit_order_attachment", OrderV2DetailEndpoints::submitAttachment);
        s.get(API + "v2/order/fetch_order_step_attachment", OrderV2DetailEndpoints::stepAttachments);
        s.post(API + "v2/order/submit_order_step_attachment", OrderV2DetailEndpoints::submitStepAttachment);
        s.get(API + "v2/order/fetch_order_production_requirement", OrderV2DetailEndpoints::requirement);
        s.get(API + "v2/order/fetch_order_production_requirement_list",
                r -> readable(r, r.queryLong("orderId")).requirements);
        s.post(API + "v2/order/update_order_production_requirement", OrderV2DetailEndpoints::updateRequirement);
        s.get(API + "v2/order/fetch_order_step_infos", OrderV2DetailEndpoints::stepInfos);
        s.post(API + "v2/order/update_order_step_designated_time", OrderV2DetailEndpoints::updateStepTimes);
        s.get(API + "v2/order/fetch_customer_servants", r -> new ArrayList<>(
                r.state.ordersV2.servants.getOrDefault(customerOfMine(r, r.queryLong("customerUid")).uid(), new ArrayList<>())));
        s.post(API + "v2/order/update_customer_servants", OrderV2DetailEndpoints::updateServants);
        s.get(API + "v2/order/fetch_order_user_inferior_list", OrderV2DetailEndpoints::inferiors);
        s.post(API + "v2/order/update_order_user_relation", OrderV2DetailEndpoints::updateRelation);
    }

    // ---- files ----

    /** The first part of a multipart/form-data body: {file name, content}. */
    static Object[] filePart(Request r) throws ApiError {
        String type = r.contentType();
        int at = type == null ? -1 : type.indexOf("boundary=");
        if (at >= 0) {
            String boundary = type.substring(at + "boundary=".length()).split(";")[0].trim().replace("\"", "");
            String body = new String(r.bytes(), StandardCharsets.ISO_8859_1);   // one char per byte
            int start = body.indexOf("--" + boundary);
            int headersEnd = start < 0 ? -1 : body.indexOf("\r\n\r\n", start);
            int end = headersEnd < 0 ? -1 : body.indexOf("\r\n--" + boundary, headersEnd);
            if (end >= headersEnd + 4) {
                String headers = body.substring(start, headersEnd);
                int name = headers.indexOf("filename=\"");
                String fileName = name < 0 ? "file" : headers.substring(name + 10, headers.indexOf('"', name + 10));
                return new Object[]{fileName, Arrays.copyOfRange(r.bytes(), headersEnd + 4, end)};
            }
        }
        throw new ApiError(ApiError.BAD_REQUEST, "missing file");
    }

    /** UploadAttachmentValue: the URL the file is served back from (its query lets the app add parameters). */
    private static Object upload(Request r) throws ApiError {
        r.user();
        Object[] part = filePart(r);
        String fileName = (String) part[0];
        int dot = fileName.lastIndexOf('.');
        int n = 1;
        while (r.state.files.containsKey(fileName(n, fileName, dot))) {
            n++;
        }
        String name = fileName(n, fileName, dot);
        r.state.files.put(name, (byte[]) part[1]);
        return StubServer.map("url", r.state.abs("files/" + name) + "?id=" + n);
    }

    private static String fileName(int n, String original, int dot) {
        return "order-upload-" + n + (dot > 0 ? original.substring(dot) : "");
    }

    /** The file an uploaded URL serves (null when it serves none), for tests. */
    public static byte[] file(StubServer s, String url) {
        synchronized (s.state()) {
            String root = s.state().root + "files/";
            return url == null || !url.startsWith(root) ? null : s.state().files.get(url.substring(root.length()).split("\\?")[0]);
        }
    }

    // ---- attachments ----

    private static Attachment attachment(long id, long uid, int type, String content, String url) throws ApiError {
        if (type < TEXT || type > VIDEO || (type == TEXT ? content == null || content.trim().isEmpty() : url == null || url.isEmpty())) {
            throw new ApiError(ApiError.BAD_REQUEST, "an attachment is a text, or a file's URL of type 1-3");
        }
        Attachment a = new Attachment();
        a.id = id;
        a.uid = uid;
        a.createTime = System.currentTimeMillis();
        a.contentType = type;
        a.content = content;
        a.url = url == null || url.isEmpty() ? null : url;
        return a;
    }

    private static Object submitAttachment(Request r) throws ApiError {
        AttachmentBody b = r.body(AttachmentBody.class);
        Order o = readable(r, b.orderId);
        Attachment a = attachment(r.state.ordersV2.nextAttachmentId, r.user().uid(), b.orderAttachmentContentType,
                b.orderAttachmentContent, b.orderAttachmentUrl);
        r.state.ordersV2.nextAttachmentId++;
        o.attachments.add(a);
        o.modifiedTime = a.createTime;
        return OrderV2Endpoints.attachmentView(r.state, o, a);
    }

    /** webservice/order_v2/OrderStepAttachment */
    private static Map<String, Object> stepAttachmentView(State state, Order o, int step, Attachment a) {
        return StubServer.map(
                "stepAttachmentId", a.id,
                "orderId", o.orderId,
                "orderStep", step,
                "stepAttachmentAvailability", a.availability,
                "stepAttachmentCreateTime", a.createTime,
                "stepAttachmentUserInfo", OrderV2Endpoints.info(state, a.uid),
                "stepAttachmentContentType", a.contentType,
                "stepAttachmentContent", a.content,
                "stepAttachmentUrl", a.url);
    }

    private static int step(Order o, int step) throws ApiError {
        if (step < 0 || step > o.lastStep()) {
            throw new ApiError(ApiError.BAD_REQUEST, "order " + o.orderId + " has no step " + step);
        }
        return step;
    }

    private static Object stepAttachments(Request r) throws ApiError {
        Order o = readable(r, r.queryLong("orderId"));
        int step = step(o, r.queryInt("stepId"));
        List<Object> out = new ArrayList<>();
        for (Attachment a : o.stepAttachments.getOrDefault(step, new ArrayList<>())) {
            out.add(stepAttachmentView(r.state, o, step, a));
        }
        return out;
    }

    private static Object submitStepAttachment(Request r) throws ApiError {
        AttachmentBody b = r.body(AttachmentBody.class);
        Order o = writable(r, b.orderId);
        int step = step(o, b.orderStep);
        Attachment a = attachment(r.state.ordersV2.nextAttachmentId, r.user().uid(), b.orderStepAttachmentContentType,
                b.orderStepAttachmentContent, b.orderStepAttachmentUrl);
        r.state.ordersV2.nextAttachmentId++;
        o.stepAttachments.computeIfAbsent(step, k -> new ArrayList<>()).add(a);
        o.modifiedTime = a.createTime;
        return stepAttachmentView(r.state, o, step, a);
    }

    // ---- production requirement ----

    /** The current requirement; one with no submit time while none was submitted. */
    private static Object requirement(Request r) throws ApiError {
        Order o = readable(r, r.queryLong("orderId"));
        if (o.requirements.isEmpty()) {
            Requirement none = new Requirement();
            none.orderId = o.orderId;
            return none;
        }
        return o.requirements.get(o.requirements.size() - 1);
    }

    /** A new version: the order's creator, or staff allowed step 0 or 1 of its type. */
    private static Object updateRequirement(Request r) throws ApiError {
        Requirement b = r.body(Requirement.class);
        Order o = writable(r, b.orderId);
        long me = r.user().uid();
        int[] allowed = r.state.ordersV2.permissions(me, o.orderType);
        if (o.creatorUid != me && allowed[0] != 1 && allowed[1] != 1) {
            throw new ApiError(NO_PERMISSION, "only the creator or staff of the first two steps change the requirement");
        }
        b.orderProductionRequirementId = r.state.ordersV2.nextRequirementId++;
        b.submitTime = Math.max(System.currentTimeMillis(),
                o.requirements.isEmpty() ? 0 : o.requirements.get(o.requirements.size() - 1).submitTime + 1);
        o.requirements.add(b);
        o.modifiedTime = b.submitTime;
        return null;
    }

    // ---- step times ----

    /** OrderStepDesignatedTimeInfo: per step of the order its start time, planned time and users. */
    private static Object stepInfos(Request r) throws ApiError {
        Order o = readable(r, r.queryLong("orderId"));
        Map<String, Object> steps = StubServer.map();
        for (int p = 0; p < o.steps.length; p++) {
            List<Object> users = new ArrayList<>();
            for (long uid : o.steps[p].users) {
                users.add(OrderV2Endpoints.info(r.state, uid));
            }
            steps.put("step" + p, StubServer.map("startTime", o.steps[p].startTime,
                    "designatedTime", o.steps[p].designatedTime, "users", users));
        }
        return StubServer.map("orderId", o.orderId, "stepInfos", steps);
    }

    /** Staff plan the steps of an open order: step0..stepN of the order's steps, 0 for none. */
    private static Object updateStepTimes(Request r) throws ApiError {
        StepTimesBody b = r.body(StepTimesBody.class);
        Order o = writable(r, b.orderId);
        if (!o.open() || b.designatedTimes == null) {
            throw new ApiError(ApiError.BAD_REQUEST, o.open() ? "missing designatedTimes" : "the order is closed");
        }
        for (Map.Entry<String, Long> e : b.designatedTimes.entrySet()) {
            int p = e.getKey().startsWith("step") ? Integer.parseInt(e.getKey().substring(4)) : -1;
            long time = e.getValue() == null ? 0 : e.getValue();
            if (time < 0 || (time > 0 && (p < 0 || p > o.lastStep()))) {
                throw new ApiError(ApiError.BAD_REQUEST, "order " + o.orderId + " has no " + e.getKey());
            }
        }
        for (int p = 0; p < o.steps.length; p++) {
            Long time = b.designatedTimes.get("step" + p);
            o.steps[p].designatedTime = time == null ? 0 : time;
        }
        o.modifiedTime = System.currentTimeMillis();
        return null;
    }

    // ---- servants and relations ----

    /** A customer of the caller (their salesman), or any customer for an order admin. */
    private static User customerOfMine(Request r, long customerUid) throws ApiError {
        User me = r.user();
        User customer = r.state.users.get(customerUid);
        if (customer == null || customer.info.role != 0) {
            throw new ApiError(ApiError.NO_SUCH_ACCOUNT, "no such customer");
        }
        if (customer.info.salesmanId != me.uid() && me.orderAdmin != 1) {
            throw new ApiError(NO_PERMISSION, "not your customer");
        }
        return customer;
    }

    /** Distinct staff uids; 1 when one is no staff member or is excluded. */
    private static List<Long> staff(Request r, List<Long> uids, long excluded) throws ApiError {
        List<Long> out = new ArrayList<>(new LinkedHashSet<>(uids == null ? new ArrayList<>() : uids));
        for (long uid : out) {
            User u = r.state.users.get(uid);
            if (u == null || u.info.role != 1 || uid == excluded) {
                throw new ApiError(ApiError.BAD_REQUEST, "not a staff member: " + uid);
            }
        }
        return out;
    }

    private static Object updateServants(Request r) throws ApiError {
        PeopleBody b = r.body(PeopleBody.class);
        User customer = customerOfMine(r, b.customerUid);
        r.state.ordersV2.servants.put(customer.uid(), staff(r, b.servantsUid, 0));
        return null;
    }

    private static User superior(Request r, long uid) throws ApiError {
        User superior = r.state.users.get(uid);
        if (superior == null || superior.info.role != 1) {
            throw new ApiError(ApiError.NO_SUCH_ACCOUNT, "no such salesman");
        }
        return superior;
    }

    /** An order admin reads anyone's inferiors, a salesman their own. */
    private static Object inferiors(Request r) throws ApiError {
        User me = r.user();
        User superior = superior(r, r.queryLong("superiorUid"));
        if (superior != me && me.orderAdmin != 1) {
            throw new ApiError(NO_PERMISSION, "not an order admin");
        }
        return new ArrayList<>(r.state.ordersV2.inferiors.getOrDefault(superior.uid(), new ArrayList<>()));
    }

    private static Object updateRelation(Request r) throws ApiError {
        if (r.user().orderAdmin != 1) {
            throw new ApiError(NO_PERMISSION, "not an order admin");
        }
        PeopleBody b = r.body(PeopleBody.class);
        User superior = superior(r, b.superiorUid);
        r.state.ordersV2.inferiors.put(superior.uid(), staff(r, b.inferiorUids, superior.uid()));
        return null;
    }
}
