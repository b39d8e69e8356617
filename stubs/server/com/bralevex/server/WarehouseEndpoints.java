// Test/start stand-in for the app's backend (stubs/server): webservice/warehouse/WarehouseApi endpoints,
// and the goods-collection calls of webservice/ApiService (categories, photo and goods upload).
package com.bralevex.server;

import com.bralevex.server.Model.Category;
import com.bralevex.server.Model.Feed;
import com.bralevex.server.Model.User;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.WeakHashMap;

import static com.bralevex.server.StubServer.API;

/**
 * The warehouse tree district › house › group › shelf › unit, addressed as
 * lacego://warehouse/dd/hhh/ggg/sssss/uuuuu (a zero segment is a level the item is not at, as the
 * app's WarehouseItemUrl reads it), the packages and where they are stored, and the goods-photo
 * collection. Free shelves and units are computed from where the packages are. Its state lives
 * here, guarded by the State lock as every request is; seeded in code ({@link #seed}).
 */
public final class WarehouseEndpoints {
    public static final String PREFIX = "lacego://warehouse/";
    public static final String ROOT = PREFIX + "00/000/000/00000/00000";
    static final int[] WIDTHS = {2, 3, 3, 5, 5};
    static final int SYSTEM = 0, DISTRICT = 1, HOUSE = 2, GROUP = 3, SHELF = 4, UNIT = 5;
    static final int MAX_UNITS = 10000;
    static final int NOT_EMPTY = 701;         // shelf/unit still holds packages
    static final int OTHER_GOODS = 702;       // unit holds packages of other goods
    static final int NOT_IN_STOCK = 703;      // package not stored anywhere
    static final int PHOTOS_MISSING = 704;    // goods upload before its five photos

    private static final Map<State, WarehouseEndpoints> BY_STATE = new WeakHashMap<>();

    /** webservice/warehouse/WarehouseItem; owner is the uid that created it (not sent). */
    public static class Item {
        public String warehouseItemUrl;
        public int warehouseItemType;
        public String warehouseItemName, warehouseItemAddress;
        public int warehouseItemAvailability = 1;
        public String warehouseUnitGoodsCode, warehouseUnitPackageType, warehouseUnitGoodsInfo;
        public int warehouseUnitStatus;
        public int warehouseUnitsCount;
        transient long owner;
    }

    /** webservice/warehouse/PackageItem; packageGoodsWarehouseItemUrl is the unit holding it (null: not stored). */
    public static class Package {
        public long packageItemId;
        public String packageGoodsCode;
        public int packageGoodsAmount;
        public String packageGoodsAttr, packageGoodsUnit;
        public int packageGoodsPackageType;
        public String packageGoodsWarehouseItemUrl;
        public long packageGoodsQcUid;
        public int packageItemAvailability = 1;
    }

    /** One package line of a stock-out. */
    public static class Outbound {
        public long orderId, salesmanUid, packageId, operatorUid;
        public int amount;
    }

    /** Items by url, in url order. */
    public final Map<String, Item> items = new TreeMap<>();
    public final Map<Long, Package> packages = new LinkedHashMap<>();
    public final List<Outbound> outbound = new ArrayList<>();
    /** Goods-collection photos: code -> index (1..5) -> JPEG bytes. */
    public final Map<String, Map<Integer, byte[]>> photos = new LinkedHashMap<>();
    /** Category titles per language other than the seed's ("en"): lang -> category id -> title. */
    public final Map<String, Map<Integer, String>> categoryTitles = new LinkedHashMap<>();
    private long nextPackageId = 1;

    private WarehouseEndpoints() {}

    /** This server's warehouse; read and change it under the State lock (synchronized (state)). */
    public static WarehouseEndpoints of(State state) {
        synchronized (BY_STATE) {
            return BY_STATE.computeIfAbsent(state, s -> new WarehouseEndpoints().seed(s));
        }
    }

    static void register(StubServer s) {
        s.get(API + "v2/warehouse/is_warehouse_manager", r -> r.user().warehouseManager);
        s.post(API + "v2/warehouse/get_items", r -> of(r.state).getItems(r));
        s.get(API + "v2/warehouse/get_own_shelfs", r -> of(r.state).ownShelves(r));
        s.post(API + "v2/warehouse/create_warehouse_item", r -> of(r.state).create(r));
        s.post(API + "v2/warehouse/update_warehouse_item", r -> of(r.state).update(r));
        s.post(API + "v2/warehouse/update_shelf", r -> of(r.state).updateShelf(r));
        s.post(API + "v2/warehouse/remove_shelf", r -> of(r.state).removeShelf(r));
        s.post(API + "v2/warehouse/create_package", r -> of(r.state).createPackage(r));
        s.get(API + "v2/warehouse/fetch_package_info", r -> {
            r.user();
            return of(r.state).pkg(r.queryLong("packageId"));
        });
        s.post(API + "v2/warehouse/update_package", r -> of(r.state).updatePackage(r));
        s.post(API + "v2/warehouse/inbound_package", r -> of(r.state).inbound(r));
        s.post(API + "v2/warehouse/outbound_packages", r -> of(r.state).outbound(r));
        s.get(API + "v2/warehouse/search_goods", r -> of(r.state).searchGoods(r));
        s.get(API + "v2/warehouse/search_available_shelf", r -> of(r.state).available(r, "groupUrl", GROUP));
        s.get(API + "v2/warehouse/search_available_unit", r -> of(r.state).available(r, "shelfUrl", SHELF));
        s.get(API + "v1/feed/categories", r -> of(r.state).categories(r));
        s.post(API + "v1/collection/photo/upload", r -> of(r.state).uploadPhoto(r));
        s.post(API + "v1/collection/feed/upload", r -> of(r.state).uploadFeed(r));
    }

    /**
     * District 01 (house 001: groups 001 and 002) and district 02, owned by the warehouse manager;
     * shelf 00001 of group 001 has three units, unit 00001 holding package 1 (SK-101). Chinese
     * category titles for the upload screen's first language.
     */
    private WarehouseEndpoints seed(State state) {
        long owner = 0;
        for (User u : state.users.values()) {
            if (u.warehouseManager == 1 && owner == 0) {
                owner = u.uid();
            }
        }
        add(url(1), DISTRICT, "North district", "1 North Road", owner);
        add(url(1, 1), HOUSE, "House A", "1 North Road, gate 2", owner);
        add(url(1, 1, 1), GROUP, null, "House A, row 1", owner);
        add(url(1, 1, 2), GROUP, null, "House A, row 2", owner);
        add(url(1, 1, 1, 1), SHELF, null, "House A, row 1", owner);
        for (int u = 1; u <= 3; u++) {
            add(url(1, 1, 1, 1, u), UNIT, null, "House A, row 1", owner);
        }
        add(url(2), DISTRICT, "South district", "9 South Road", owner);
        Package p = new Package();
        p.packageItemId = nextPackageId++;
        p.packageGoodsCode = "SK-101";
        p.packageGoodsAmount = 20;
        p.packageGoodsAttr = "{\"color\":\"white\"}";
        p.packageGoodsUnit = "metre";
        p.packageGoodsPackageType = 3;
        p.packageGoodsWarehouseItemUrl = url(1, 1, 1, 1, 1);
        p.packageGoodsQcUid = owner;
        packages.put(p.packageItemId, p);
        Map<Integer, String> zh = new LinkedHashMap<>();
        String[] titles = {"丝绸", "棉布", "羊毛"};
        for (Category c : state.categories) {
            if (c.id >= 1 && c.id <= titles.length) {
                zh.put(c.id, titles[c.id - 1]);
            }
        }
        categoryTitles.put("zh", zh);
        return this;
    }

    // ---- for tests (under the State lock) ----

    /** A new shelf with its units in the group, owned by the group's owner; returns its url. */
    public String addShelf(String groupUrl, int units) throws ApiError {
        Item group = item(groupUrl, GROUP);
        int index = 0;
        for (Item sibling : related(groupUrl, SHELF)) {
            index = Math.max(index, parts(sibling.warehouseItemUrl)[SHELF - 1]);
        }
        int[] p = parts(groupUrl);
        p[SHELF - 1] = index + 1;
        Item shelf = add(url(p), SHELF, null, group.warehouseItemAddress, group.owner);
        resize(shelf, units);
        return shelf.warehouseItemUrl;
    }

    /** A new package of the goods (unit "metre", type 1), stored in the unit (null: not stored); returns its id. */
    public long addPackage(String code, int amount, String unitUrl) {
        Package p = new Package();
        p.packageItemId = nextPackageId++;
        p.packageGoodsCode = code;
        p.packageGoodsAmount = amount;
        p.packageGoodsAttr = "{\"color\":\"blue\"}";
        p.packageGoodsUnit = "metre";
        p.packageGoodsPackageType = 1;
        p.packageGoodsWarehouseItemUrl = unitUrl;
        packages.put(p.packageItemId, p);
        return p.packageItemId;
    }

    // ---- urls ----

    /** The url of the item at the given segments, e.g. url(1, 1) = lacego://warehouse/01/001/000/00000/00000. */
    public static String url(int... segments) {
        StringBuilder b = new StringBuilder(PREFIX);
        for (int i = 0; i < WIDTHS.length; i++) {
            if (i > 0) {
                b.append('/');
            }
            b.append(String.format("%0" + WIDTHS[i] + "d", i < segments.length ? segments[i] : 0));
        }
        return b.toString();
    }

    /** The five segments of a url; 1 (bad request) for anything else. */
    static int[] parts(String url) throws ApiError {
        String[] s = url == null || !url.startsWith(PREFIX) ? new String[0] : url.substring(PREFIX.length()).split("/");
        if (s.length != WIDTHS.length) {
            throw new ApiError(ApiError.BAD_REQUEST, "bad warehouse url " + url);
        }
        int[] p = new int[s.length];
        try {
            for (int i = 0; i < s.length; i++) {
                p[i] = Integer.parseInt(s[i]);
            }
        } catch (NumberFormatException e) {
            throw new ApiError(ApiError.BAD_REQUEST, "bad warehouse url " + url);
        }
        return p;
    }

    /** The level of a url: its leading non-zero segments (0 = the root). */
    static int level(int[] p) {
        int level = 0;
        while (level < p.length && p[level] > 0) {
            level++;
        }
        return level;
    }

    /** True when a and b agree on their first n segments. */
    static boolean samePrefix(int[] a, int[] b, int n) {
        for (int i = 0; i < n; i++) {
            if (a[i] != b[i]) {
                return false;
            }
        }
        return true;
    }

    static String urlOf(int[] p, int level) {
        int[] copy = new int[level];
        System.arraycopy(p, 0, copy, 0, level);
        return url(copy);
    }

    private Item add(String url, int type, String name, String address, long owner) {
        Item i = new Item();
        i.warehouseItemUrl = url;
        i.warehouseItemType = type;
        i.warehouseItemName = name;
        i.warehouseItemAddress = address;
        i.owner = owner;
        items.put(url, i);
        return i;
    }

    Item item(String url, int type) throws ApiError {
        Item i = url == null ? null : items.get(url);
        if (i == null || i.warehouseItemType != type) {
            throw new ApiError(ApiError.NOT_FOUND, "no such warehouse item " + url);
        }
        return i;
    }

    /** Items of the type at or under (or above, for an ancestor) the url, in url order. */
    public List<Item> related(String url, int type) throws ApiError {
        int[] p = parts(url);
        int n = Math.min(level(p), type);
        List<Item> list = new ArrayList<>();
        for (Item i : items.values()) {
            if (i.warehouseItemType == type && samePrefix(parts(i.warehouseItemUrl), p, n)) {
                list.add(i);
            }
        }
        return list;
    }

    /** The packages stored at or under the url. */
    List<Package> stored(String url) throws ApiError {
        int[] p = parts(url);
        int n = level(p);
        List<Package> list = new ArrayList<>();
        for (Package pk : packages.values()) {
            if (pk.packageGoodsWarehouseItemUrl != null && samePrefix(parts(pk.packageGoodsWarehouseItemUrl), p, n)) {
                list.add(pk);
            }
        }
        return list;
    }

    /** The item as sent: shelves count their units, units tell what they hold. */
    Item view(Item i) throws ApiError {
        Item v = new Item();
        v.warehouseItemUrl = i.warehouseItemUrl;
        v.warehouseItemType = i.warehouseItemType;
        v.warehouseItemName = i.warehouseItemName;
        v.warehouseItemAddress = i.warehouseItemAddress;
        if (i.warehouseItemType == SHELF) {
            v.warehouseUnitsCount = related(i.warehouseItemUrl, UNIT).size();
        }
        if (i.warehouseItemType == UNIT) {
            List<Package> held = stored(i.warehouseItemUrl);
            v.warehouseUnitStatus = held.isEmpty() ? 0 : 1;
            v.warehouseItemAvailability = held.isEmpty() ? 1 : 0;
            if (!held.isEmpty()) {
                v.warehouseUnitGoodsCode = held.get(0).packageGoodsCode;
                v.warehouseUnitGoodsInfo = held.get(0).packageGoodsAttr;
                v.warehouseUnitPackageType = String.valueOf(held.get(0).packageGoodsPackageType);
            }
        }
        return v;
    }

    List<Item> views(List<Item> list) throws ApiError {
        List<Item> out = new ArrayList<>();
        for (Item i : list) {
            out.add(view(i));
        }
        return out;
    }

    // ---- tree ----

    static class ItemBody {
        String warehouseUrl, warehouseItemUrl, warehouseItemName, warehouseItemAddress;
        int warehouseItemType, warehouseShelfUnitCount;
    }

    /** POST get_items {warehouseUrl, warehouseItemType}: GetItemsValue {type, count, items}. */
    private Object getItems(Request r) throws ApiError {
        r.user();
        ItemBody b = r.body(ItemBody.class);
        if (b.warehouseItemType < DISTRICT || b.warehouseItemType > UNIT) {
            throw new ApiError(ApiError.BAD_REQUEST, "bad warehouseItemType");
        }
        List<Item> list = views(related(b.warehouseUrl, b.warehouseItemType));
        return StubServer.map("type", b.warehouseItemType, "count", list.size(), "items", list);
    }

    /** GET get_own_shelfs?warehouseItemType: the items of the type the user created or that lie under one. */
    private Object ownShelves(Request r) throws ApiError {
        User u = r.user();
        int type = r.queryInt("warehouseItemType");
        List<Item> list = new ArrayList<>();
        for (Item i : items.values()) {
            if (i.warehouseItemType == type && owns(u, i)) {
                list.add(view(i));
            }
        }
        return StubServer.map("count", list.size(), "shelfs", list);
    }

    private boolean owns(User u, Item i) throws ApiError {
        int[] p = parts(i.warehouseItemUrl);
        for (int level = level(p); level >= DISTRICT; level--) {
            Item a = items.get(urlOf(p, level));
            if (a != null && a.owner == u.uid()) {
                return true;
            }
        }
        return false;
    }

    /** POST create_warehouse_item: a child of warehouseUrl one level down; a shelf comes with its units. */
    private Object create(Request r) throws ApiError {
        User u = r.user();
        ItemBody b = r.body(ItemBody.class);
        int type = b.warehouseItemType;
        if (type < DISTRICT || type > SHELF) {
            throw new ApiError(ApiError.BAD_REQUEST, "bad warehouseItemType");
        }
        int[] parent = parts(b.warehouseUrl);
        if (level(parent) != type - 1 || (type > DISTRICT && !items.containsKey(b.warehouseUrl))) {
            throw new ApiError(ApiError.NOT_FOUND, "no parent " + b.warehouseUrl + " for type " + type);
        }
        if (type <= HOUSE && isEmpty(b.warehouseItemName)) {
            throw new ApiError(ApiError.BAD_REQUEST, "missing warehouseItemName");
        }
        if (type <= GROUP && isEmpty(b.warehouseItemAddress)) {
            throw new ApiError(ApiError.BAD_REQUEST, "missing warehouseItemAddress");
        }
        if (type == SHELF && (b.warehouseShelfUnitCount < 1 || b.warehouseShelfUnitCount > MAX_UNITS)) {
            throw new ApiError(ApiError.BAD_REQUEST, "bad warehouseShelfUnitCount");
        }
        int index = 0;
        for (Item sibling : related(b.warehouseUrl, type)) {
            index = Math.max(index, parts(sibling.warehouseItemUrl)[type - 1]);
        }
        int[] p = parent.clone();
        p[type - 1] = index + 1;
        String url = urlOf(p, type);
        String address = type == SHELF ? items.get(b.warehouseUrl).warehouseItemAddress : b.warehouseItemAddress;
        add(url, type, type <= HOUSE ? b.warehouseItemName : null, address, u.uid());
        List<String> unitUrls = type == SHELF ? resize(items.get(url), b.warehouseShelfUnitCount) : new ArrayList<>();
        return StubServer.map("url", url, "unit_urls", unitUrls);
    }

    /** Gives the shelf units 1..count (adding or dropping the last ones); the urls of all its units. */
    private List<String> resize(Item shelf, int count) throws ApiError {
        List<Item> units = related(shelf.warehouseItemUrl, UNIT);
        for (int k = count; k < units.size(); k++) {
            if (!stored(units.get(k).warehouseItemUrl).isEmpty()) {
                throw new ApiError(NOT_EMPTY, "unit " + units.get(k).warehouseItemUrl + " holds packages");
            }
        }
        for (int k = count; k < units.size(); k++) {
            items.remove(units.get(k).warehouseItemUrl);
        }
        int[] p = parts(shelf.warehouseItemUrl);
        for (int k = units.size(); k < count; k++) {
            p[UNIT - 1] = k + 1;
            add(url(p), UNIT, null, shelf.warehouseItemAddress, shelf.owner);
        }
        List<String> urls = new ArrayList<>();
        for (Item unit : related(shelf.warehouseItemUrl, UNIT)) {
            urls.add(unit.warehouseItemUrl);
        }
        return urls;
    }

    /** POST update_warehouse_item {warehouseItemUrl, name, address}. */
    private Object update(Request r) throws ApiError {
        r.user();
        ItemBody b = r.body(ItemBody.class);
        Item i = items.get(b.warehouseItemUrl);
        if (i == null) {
            throw new ApiError(ApiError.NOT_FOUND, "no such warehouse item " + b.warehouseItemUrl);
        }
        if (i.warehouseItemType <= HOUSE && b.warehouseItemName != null) {
            if (b.warehouseItemName.trim().isEmpty()) {
                throw new ApiError(ApiError.BAD_REQUEST, "missing warehouseItemName");
            }
            i.warehouseItemName = b.warehouseItemName;
        }
        if (b.warehouseItemAddress != null) {
            i.warehouseItemAddress = b.warehouseItemAddress;
        }
        return null;
    }

    /** POST update_shelf {warehouseUrl, warehouseShelfUnitCount}: UpdateShelfValue {url, unit_urls}. */
    private Object updateShelf(Request r) throws ApiError {
        r.user();
        ItemBody b = r.body(ItemBody.class);
        Item shelf = item(b.warehouseUrl, SHELF);
        if (b.warehouseShelfUnitCount < 1 || b.warehouseShelfUnitCount > MAX_UNITS) {
            throw new ApiError(ApiError.BAD_REQUEST, "bad warehouseShelfUnitCount");
        }
        return StubServer.map("url", shelf.warehouseItemUrl, "unit_urls", resize(shelf, b.warehouseShelfUnitCount));
    }

    /** POST remove_shelf {warehouseUrl}: the shelf and its units, when no package is stored there. */
    private Object removeShelf(Request r) throws ApiError {
        r.user();
        ItemBody b = r.body(ItemBody.class);
        Item shelf = item(b.warehouseUrl, SHELF);
        if (!stored(shelf.warehouseItemUrl).isEmpty()) {
            throw new ApiError(NOT_EMPTY, "the shelf holds packages");
        }
        for (Item unit : related(shelf.warehouseItemUrl, UNIT)) {
            items.remove(unit.warehouseItemUrl);
        }
        items.remove(shelf.warehouseItemUrl);
        return null;
    }

    // ---- packages ----

    static class PackageBody {
        long packageId;
        String packageGoodsCode, packageGoodsAttr, packageGoodsUnit;
        int packageGoodsAmount, packageGoodsPackageType;
        long packageGoodsQcUid;
        String warehouseItemUrl;
    }

    public Package pkg(long id) throws ApiError {
        Package p = packages.get(id);
        if (p == null) {
            throw new ApiError(ApiError.NOT_FOUND, "no such package " + id);
        }
        return p;
    }

    private static void check(PackageBody b) throws ApiError {
        if (isEmpty(b.packageGoodsCode) || isEmpty(b.packageGoodsUnit) || b.packageGoodsAmount <= 0
                || b.packageGoodsPackageType < 1) {
            throw new ApiError(ApiError.BAD_REQUEST, "incomplete package");
        }
    }

    /** POST create_package: PackageIdValue {packageId}. */
    private Object createPackage(Request r) throws ApiError {
        r.user();
        PackageBody b = r.body(PackageBody.class);
        check(b);
        Package p = new Package();
        p.packageItemId = nextPackageId++;
        copy(b, p);
        packages.put(p.packageItemId, p);
        return StubServer.map("packageId", p.packageItemId);
    }

    private static void copy(PackageBody b, Package p) {
        p.packageGoodsCode = b.packageGoodsCode;
        p.packageGoodsAmount = b.packageGoodsAmount;
        p.packageGoodsAttr = b.packageGoodsAttr;
        p.packageGoodsUnit = b.packageGoodsUnit;
        p.packageGoodsPackageType = b.packageGoodsPackageType;
        p.packageGoodsQcUid = b.packageGoodsQcUid;
    }

    /** POST update_package (UpdatePackageBody). */
    private Object updatePackage(Request r) throws ApiError {
        r.user();
        PackageBody b = r.body(PackageBody.class);
        Package p = pkg(b.packageId);
        check(b);
        copy(b, p);
        return null;
    }

    /** POST inbound_package {packageId, warehouseItemUrl}: stores the package in a unit that is empty or holds the same goods. */
    private Object inbound(Request r) throws ApiError {
        r.user();
        PackageBody b = r.body(PackageBody.class);
        Package p = pkg(b.packageId);
        item(b.warehouseItemUrl, UNIT);
        for (Package other : stored(b.warehouseItemUrl)) {
            if (!other.packageGoodsCode.equals(p.packageGoodsCode)) {
                throw new ApiError(OTHER_GOODS, "the unit holds other goods");
            }
        }
        p.packageGoodsWarehouseItemUrl = b.warehouseItemUrl;
        p.packageItemAvailability = 1;
        return null;
    }

    static class OutboundBody {
        long salesmanUid, orderId;
        List<Outbound> packages;
    }

    /** POST outbound_packages {salesmanUid, orderId, packages: [{packageId, amount}]}: all lines or none. */
    private Object outbound(Request r) throws ApiError {
        User operator = r.user();
        OutboundBody b = r.body(OutboundBody.class);
        if (b.orderId <= 0 || b.packages == null || b.packages.isEmpty()) {
            throw new ApiError(ApiError.BAD_REQUEST, "missing order or packages");
        }
        if (r.state.users.get(b.salesmanUid) == null) {
            throw new ApiError(ApiError.NOT_FOUND, "no such salesman " + b.salesmanUid);
        }
        Map<Long, Integer> taken = new LinkedHashMap<>();
        for (Outbound line : b.packages) {
            Package p = pkg(line.packageId);
            int total = taken.getOrDefault(line.packageId, 0) + line.amount;
            if (p.packageGoodsWarehouseItemUrl == null) {
                throw new ApiError(NOT_IN_STOCK, "package " + p.packageItemId + " is not in stock");
            }
            if (line.amount <= 0 || total > p.packageGoodsAmount) {
                throw new ApiError(ApiError.BAD_REQUEST, "bad amount for package " + p.packageItemId);
            }
            taken.put(line.packageId, total);
        }
        for (Outbound line : b.packages) {
            Package p = packages.get(line.packageId);
            p.packageGoodsAmount -= line.amount;
            if (p.packageGoodsAmount == 0) {
                p.packageGoodsWarehouseItemUrl = null;
                p.packageItemAvailability = 0;
            }
            line.orderId = b.orderId;
            line.salesmanUid = b.salesmanUid;
            line.operatorUid = operator.uid();
            outbound.add(line);
        }
        return null;
    }

    /** GET search_goods?goodsCode&wareHouseStorageItemType&goodsAttr&warehouseItemUrl: [{unit, package}] stored under the url. */
    private Object searchGoods(Request r) throws ApiError {
        r.user();
        String code = r.queryRequired("goodsCode");
        String attr = r.query("goodsAttr");
        int type = r.queryInt("wareHouseStorageItemType");
        if (type < DISTRICT || type > UNIT) {
            throw new ApiError(ApiError.BAD_REQUEST, "bad wareHouseStorageItemType");
        }
        List<Object> list = new ArrayList<>();
        for (Package p : stored(r.queryRequired("warehouseItemUrl"))) {
            if (p.packageGoodsCode.equalsIgnoreCase(code.trim()) && (isEmpty(attr) || attr.equals(p.packageGoodsAttr))) {
                Item at = items.get(urlOf(parts(p.packageGoodsWarehouseItemUrl), type));
                list.add(StubServer.map("unit", at == null ? null : view(at), "package", p));
            }
        }
        return list;
    }

    /**
     * GET search_available_shelf?groupUrl&packageId / search_available_unit?shelfUrl&packageId:
     * AvailableWarehouseItems {similar: children holding the package's goods, empty: the other
     * children with an empty unit}.
     */
    private Object available(Request r, String param, int parentType) throws ApiError {
        r.user();
        Item parent = item(r.queryRequired(param), parentType);
        Package p = pkg(r.queryLong("packageId"));
        List<Item> similar = new ArrayList<>();
        List<Item> empty = new ArrayList<>();
        for (Item child : related(parent.warehouseItemUrl, parentType + 1)) {
            boolean same = false;
            for (Package held : stored(child.warehouseItemUrl)) {
                same |= held.packageGoodsCode.equals(p.packageGoodsCode);
            }
            boolean hasEmpty = false;
            for (Item unit : related(child.warehouseItemUrl, UNIT)) {
                hasEmpty |= stored(unit.warehouseItemUrl).isEmpty();
            }
            if (same) {
                similar.add(view(child));
            } else if (hasEmpty) {
                empty.add(view(child));
            }
        }
        return StubServer.map("similar", similar, "empty", empty);
    }

    // ---- goods-photo collection (ApiService) ----

    /** GET v1/feed/categories?lang: the categories titled in that language ("en" is the seed's). */
    private Object categories(Request r) throws ApiError {
        r.user();
        String lang = r.queryRequired("lang");
        Map<Integer, String> titles = categoryTitles.get(lang);
        if (!"en".equals(lang) && titles == null) {
            throw new ApiError(ApiError.BAD_REQUEST, "unknown lang " + lang);
        }
        List<Category> list = new ArrayList<>();
        for (Category c : r.state.categories) {
            Category t = new Category();
            t.id = c.id;
            t.title = titles == null ? c.title : titles.getOrDefault(c.id, c.title);
            list.add(t);
        }
        return list;
    }

    /** POST v1/collection/photo/upload?code&index, body the JPEG: keeps photo index (1..5) of the code. */
    private Object uploadPhoto(Request r) throws ApiError {
        r.user();
        String code = r.queryRequired("code").trim();
        int index = r.queryInt("index");
        String type = r.contentType();
        if (index < 1 || index > 5 || r.bytes().length == 0 || type == null || !type.startsWith("image/")) {
            throw new ApiError(ApiError.BAD_REQUEST, "bad photo");
        }
        photos.computeIfAbsent(code, k -> new TreeMap<>()).put(index, r.bytes());
        return null;
    }

    /**
     * POST v1/collection/feed/upload?token (the language), body FeedParam: with an id, updates that
     * feed's data; else adds the goods as a feed (or updates the feed of that code) with its five
     * photos, served under /files/collection-photo/.
     */
    private Object uploadFeed(Request r) throws ApiError {
        r.user();
        String lang = r.queryRequired("token");
        if (!"en".equals(lang) && !categoryTitles.containsKey(lang)) {
            throw new ApiError(ApiError.BAD_REQUEST, "unknown token " + lang);
        }
        FeedParamBody b = r.body(FeedParamBody.class);
        if (isEmpty(b.code) || isEmpty(b.title) || isEmpty(b.technique) || isEmpty(b.composition)
                || isEmpty(b.size) || b.category == null) {
            throw new ApiError(ApiError.BAD_REQUEST, "incomplete goods");
        }
        boolean known = false;
        for (Category c : r.state.categories) {
            known |= c.id == b.category;
        }
        if (!known) {
            throw new ApiError(ApiError.NOT_FOUND, "no such category " + b.category);
        }
        Feed f = null;
        Map<Integer, byte[]> set = null;
        if (b.id != null) {
            f = r.state.feeds.get(b.id);
            if (f == null) {
                throw new ApiError(ApiError.NOT_FOUND, "no such feed " + b.id);
            }
        } else {
            set = photos.get(b.code.trim());
            if (set == null || set.size() < 5) {
                throw new ApiError(PHOTOS_MISSING, "the five photos of " + b.code + " are missing");
            }
            for (Feed existing : r.state.feeds.values()) {
                if (existing.code != null && existing.code.equals(b.code.trim())) {
                    f = existing;
                }
            }
            if (f == null) {
                f = new Feed();
                f.createTime = System.currentTimeMillis();
            }
        }
        f.code = b.code.trim();
        f.title = b.title;
        f.technique = b.technique;
        f.composition = b.composition;
        f.size = b.size;
        f.categoryId = b.category;
        f.modifyTime = System.currentTimeMillis();
        if (set != null) {
            f.picUrls = new ArrayList<>();
            for (Map.Entry<Integer, byte[]> photo : set.entrySet()) {
                String file = "collection-photo/" + f.code + "-" + photo.getKey() + ".jpg";
                r.state.files.put(file, photo.getValue());
                f.picUrls.add("files/" + file);
            }
        }
        f = r.state.addFeed(f);
        return StubServer.map("fid", f.fid);
    }

    /** webservice/feed/FeedParam */
    static class FeedParamBody {
        Long id;
        String title, size, code, composition, technique;
        Integer category;
    }

    private static boolean isEmpty(String s) {
        return s == null || s.trim().isEmpty();
    }
}
