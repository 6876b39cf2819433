/*
 * Shop server stand-in (for running and testing the app here; the shop's real web service can't be had):
 * the endpoints and their in-memory state. Every answer is computed from the request, the catalogue
 * (Catalogue / stubs/data/shop.json) and the state kept here: users and private keys, SMS codes, baskets,
 * addresses, orders, wishes, comments and votes, stock alerts, devices and seen notifications.
 * Shapes follow ../shared/notes/api.md; errors are {"error": "<Persian text>", "error_code": N}.
 */
package shopstub;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.File;
import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.time.DayOfWeek;
import java.time.LocalDate;
import java.time.ZoneOffset;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

final class ShopApi {

    /** A request after path normalisation: the endpoint name, all parameters, and the raw body of non-form POSTs. */
    static final class Req {
        final String path;
        final Map<String, String> p;
        final byte[] body;

        Req(String path, Map<String, String> p, byte[] body) {
            this.path = path;
            this.p = p;
            this.body = body;
        }

        String get(String k) {
            String v = p.get(k);
            return v == null ? "" : v.trim();
        }

        boolean has(String k) {
            return p.containsKey(k);
        }
    }

    /** An answer: HTTP status, content type and body bytes. */
    static final class Reply {
        final int status;
        final String mime;
        final byte[] body;

        Reply(int status, String mime, byte[] body) {
            this.status = status;
            this.mime = mime;
            this.body = body;
        }

        static Reply json(JSONObject o) {
            return text(200, "application/json; charset=utf-8", o.toString());
        }

        static Reply text(int status, String mime, String s) {
            return new Reply(status, mime, s.getBytes(StandardCharsets.UTF_8));
        }

        String text() {
            return new String(body, StandardCharsets.UTF_8);
        }
    }

    private static final class Line {
        final String product;
        final String variant;
        int count;

        Line(String product, String variant, int count) {
            this.product = product;
            this.variant = variant;
            this.count = count;
        }
    }

    private static final class Basket {
        final String session;
        String uid = "";
        String user = "";
        String coupon = "";
        boolean closed;
        int version;
        final List<Line> lines = new ArrayList<>();
        JSONObject address = new JSONObject();
        JSONObject checkout;    // snapshot of the payment step, valid while version is unchanged

        Basket(String session) {
            this.session = session;
        }
    }

    private static final class Order {
        int id;
        String user = "";
        String session;
        long date;
        long sum;
        boolean paid;
        String status;
        String name = "";
        String address = "";
        JSONArray items = new JSONArray();
    }

    static final String APP_ACTION = "com.brareza.pishgammobile";
    static final String SMS_PROPERTY = "shopstub.sms.";
    private static final String LOGIN = "لطفا ابتدا وارد حساب کاربری خود شوید";
    private static final String EXPIRED = "سبد خرید شما منقضی شده است";
    private static final String EMPTY = "سبد خرید شما خالی است";
    private static final String[] ADDRESS_FIELDS =
            {"name", "family", "address", "postalcode", "tel", "mobile", "description", "email"};
    private static final String[] FIELD_TITLES =
            {"نام", "نام خانوادگی", "آدرس", "کد پستی", "تلفن", "موبایل", "توضیحات", "ایمیل"};

    private final File dataDir;
    private final String site;
    private final SecureRandom random = new SecureRandom();
    private Catalogue cat;

    /** The loaded data file, which tests may change until the next reset(). */
    JSONObject data() {
        return cat.data;
    }

    private final Map<String, JSONObject> users = new LinkedHashMap<>();
    private final Map<String, String> keys = new HashMap<>();              // private key -> user id
    private final Map<String, String[]> smsCodes = new HashMap<>();       // mobile -> {code, expiry}
    private final Map<String, String> lastSms = new HashMap<>();
    private final Map<String, Basket> baskets = new HashMap<>();
    private final Map<String, JSONObject> addresses = new LinkedHashMap<>();
    private final List<Order> orders = new ArrayList<>();
    private final Map<String, Set<String>> wishes = new HashMap<>();
    private final List<JSONObject> comments = new ArrayList<>();
    private final Set<String> votes = new HashSet<>();
    private final List<JSONObject> alerts = new ArrayList<>();
    private final List<JSONObject> contacts = new ArrayList<>();
    private final Map<String, JSONObject> devices = new LinkedHashMap<>();
    private final Map<String, Set<String>> seen = new HashMap<>();        // message id -> reg ids
    private final Map<String, JSONObject> payments = new HashMap<>();      // gateway token -> pending payment
    private int nextId = 1000;

    ShopApi(File dataDir, String site) {
        this.dataDir = dataDir;
        this.site = site;
        reset();
    }

    /** Reloads the catalogue and drops all state, back to the seed data. */
    synchronized void reset() {
        try {
            cat = new Catalogue(dataDir, site);
            users.clear();
            keys.clear();
            smsCodes.clear();
            lastSms.clear();
            baskets.clear();
            addresses.clear();
            orders.clear();
            wishes.clear();
            comments.clear();
            votes.clear();
            alerts.clear();
            contacts.clear();
            devices.clear();
            seen.clear();
            payments.clear();
            nextId = 1000;
            seed();
        } catch (Exception e) {
            throw new IllegalStateException("shop stand-in: cannot load " + dataDir + ": " + e, e);
        }
    }

    private void seed() throws JSONException {
        for (JSONObject u : cat.list("users")) {
            JSONObject user = new JSONObject(u.toString());
            user.put("regdate", cat.daysAgo(u.optInt("days_ago")));
            user.remove("addresses");
            users.put(user.getString("id"), user);
            JSONArray as = u.optJSONArray("addresses");
            for (int i = 0; as != null && i < as.length(); i++) {
                JSONObject a = new JSONObject(as.getJSONObject(i).toString());
                a.put("id", String.valueOf(nextId++)).put("user", user.getString("id"));
                addresses.put(a.getString("id"), a);
            }
        }
        List<JSONObject> seedComments = cat.list("comments");
        for (int i = 0; i < seedComments.size(); i++) {
            JSONObject c = seedComments.get(i);
            comments.add(new JSONObject()
                    .put("id", String.valueOf(i + 1))
                    .put("entry", c.getString("entry"))
                    .put("module", c.optString("module", "2102"))
                    .put("parent", c.optString("parent", "0"))
                    .put("author", c.getString("author"))
                    .put("user", "")
                    .put("message", c.getString("message"))
                    .put("date", cat.daysAgo(c.optInt("days_ago")))
                    .put("like", c.optInt("like"))
                    .put("dislike", c.optInt("dislike"))
                    .put("approved", true));
        }
        for (JSONObject o : cat.list("orders")) {
            Basket b = new Basket(newToken(8));
            b.user = o.getString("user");
            JSONArray items = o.getJSONArray("items");
            for (int i = 0; i < items.length(); i++) {
                b.lines.add(new Line(items.getJSONObject(i).getString("product"), "0", items.getJSONObject(i).getInt("count")));
            }
            List<JSONObject> own = userAddresses(b.user);
            b.address = own.isEmpty() ? new JSONObject() : own.get(o.optInt("address"));
            JSONObject post = postMethod(o.optString("post_method"));
            long sum = total(b) + (post == null ? 0 : post.optLong("price"));
            Order order = placeOrder(b, sum, o.optBoolean("paid"), o.getString("status_title"));
            order.date = cat.daysAgo(o.optInt("days_ago"));
            baskets.put(b.session, b);
        }
    }

    /** The last SMS code sent to a mobile number (the stand-in sends no SMS), or null. */
    synchronized String lastSmsCode(String mobile) {
        String code = lastSms.get(digits(mobile));
        return code != null ? code : System.getProperty(SMS_PROPERTY + digits(mobile));
    }

    /** The messages sent through the contact form, oldest first. */
    synchronized List<JSONObject> contacts() {
        return new ArrayList<>(contacts);
    }

    /** The registration ids of the devices that reported a message as seen. */
    synchronized Set<String> seenBy(String messageId) {
        return seen.containsKey(messageId) ? new LinkedHashSet<>(seen.get(messageId)) : Collections.<String>emptySet();
    }

    synchronized Reply route(Req r) {
        try {
            switch (r.path) {
                case "info": return Reply.json(info(r));
                case "shopping_info": return Reply.json(shoppingInfo(r));
                case "menu": return Reply.text(200, "text/xml; charset=utf-8", cat.menuXml);
                case "config": return Reply.text(200, "text/xml; charset=utf-8", cat.configXml);
                case "phone_detect": return phoneDetect(r);
                case "device": return Reply.json(device(r));
                case "notification": return Reply.json(notification(r));
                case "products": return Reply.json(products(r));
                case "product": return Reply.json(product(r));
                case "basket": return Reply.json(basket(r));
                case "basket_info": return Reply.json(basketInfo(r));
                case "shipping": return Reply.json(shipping(r));
                case "payment": return Reply.json(payment(r));
                case "checkout": return Reply.json(checkout(r));
                case "formdata": return formdata(r);
                case "address": return Reply.json(address(r));
                case "location": return Reply.json(location(r));
                case "login": return Reply.json(login(r));
                case "lost_password": return Reply.json(lostPassword(r));
                case "mobile_signin": return Reply.json(mobileSignin(r));
                case "user": return Reply.json(userInfo(r));
                case "wish": return Reply.json(wish(r));
                case "wishlist": return Reply.json(wishlist(r));
                case "files": return Reply.json(files(r));
                case "download": return download(r);
                case "orders": return Reply.json(orders(r));
                case "comments": return Reply.json(commentList(r));
                case "comment": return Reply.json(comment(r));
                case "alarm": return Reply.json(alarm(r));
                case "brands": return Reply.json(brands());
                case "search": return Reply.json(search(r));
                case "html_page": return Reply.json(htmlPage(r));
                case "contents": return Reply.json(contents(r));
                case "content": return Reply.json(content(r));
                case "pages": return Reply.json(pages(r));
                case "slider": return Reply.json(slider());
                case "banners": return Reply.json(banners(r));
                case "incredibles": return Reply.json(incredibles());
                default:
                    return Reply.text(404, "application/json; charset=utf-8", err(404, "سرویس درخواست‌شده وجود ندارد").toString());
            }
        } catch (JSONException | RuntimeException e) {
            System.err.println("[shopstub] " + r.path + " failed: " + e);
            e.printStackTrace();
            return Reply.text(500, "application/json; charset=utf-8", "{\"error\":\"خطای داخلی سرور\",\"error_code\":500}");
        }
    }

    // ------------------------------------------------------------------ helpers

    static JSONObject err(int code, String message) {
        try {
            return new JSONObject().put("error", message).put("error_code", code);
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
    }

    private static long now() {
        return System.currentTimeMillis() / 1000L;
    }

    private String newToken(int bytes) {
        byte[] b = new byte[bytes];
        random.nextBytes(b);
        StringBuilder s = new StringBuilder();
        for (byte x : b) {
            s.append(String.format("%02x", x & 0xff));
        }
        return s.toString();
    }

    /** Persian and Arabic-Indic digits to ASCII, spaces removed. */
    static String digits(String s) {
        if (s == null) {
            return "";
        }
        StringBuilder b = new StringBuilder();
        for (char c : s.trim().toCharArray()) {
            if (c >= '\u06F0' && c <= '\u06F9') {
                b.append((char) ('0' + c - '\u06F0'));
            } else if (c >= '\u0660' && c <= '\u0669') {
                b.append((char) ('0' + c - '\u0660'));
            } else if (c != ' ') {
                b.append(c);
            }
        }
        return b.toString();
    }

    private static int intOr(String s, int def) {
        try {
            return Integer.parseInt(digits(s));
        } catch (NumberFormatException e) {
            return def;
        }
    }

    static String money(long v) {
        return String.format(Locale.US, "%,d", v);
    }

    static String enc(String s) {
        try {
            return URLEncoder.encode(s, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            throw new IllegalStateException(e);
        }
    }

    static String html(String s) {
        return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
    }

    private static <T> List<T> page(List<T> all, int page, int size) {
        int from = Math.max(0, (page - 1) * size);
        if (from >= all.size()) {
            return new ArrayList<>();
        }
        return all.subList(from, Math.min(all.size(), from + size));
    }

    private JSONObject user(Req r) {
        String id = keys.get(r.get("private_key"));
        return id == null ? null : users.get(id);
    }

    /** A private key was sent but is unknown (account gone or server restarted). */
    private boolean staleKey(Req r) {
        return !r.get("private_key").isEmpty() && user(r) == null;
    }

    // ------------------------------------------------------------------ start-up

    private JSONObject info(Req r) throws JSONException {
        if (staleKey(r)) {
            return err(401, "حساب کاربری شما یافت نشد؛ لطفا دوباره وارد شوید");
        }
        JSONObject s = cat.info;
        String version = r.get("version");
        int update = 0;
        if (!version.isEmpty()) {
            if (compareVersions(version, s.optString("min_version", "0")) < 0) {
                update = 2;
            } else if (compareVersions(version, s.optString("latest_version", "0")) < 0) {
                update = 1;
            }
        }
        if (!r.get("reg_id").isEmpty()) {
            registerDevice(r.get("reg_id"), "", version);
        }
        return new JSONObject()
                .put("update_version", String.valueOf(update))
                .put("menu_update", Catalogue.stamp(cat.menuXml))
                .put("config_update", Catalogue.stamp(cat.configXml))
                .put("server_time", String.valueOf(now()))
                .put("update", String.valueOf(cat.loadedAt))
                .put("page_update", Catalogue.stamp(cat.data.getJSONArray("categories").toString()))
                .put("timezone", s.optString("timezone", "3.5"))
                .put("domain", s.optString("domain"))
                .put("id", s.optString("id"))
                .put("plan", s.optString("plan"))
                .put("root", s.optString("root"))
                .put("status", s.optString("status"))
                .put("time", String.valueOf(now()))
                .put("title", s.optString("title"))
                .put("url", site);
    }

    static int compareVersions(String a, String b) {
        String[] x = a.split("\\.");
        String[] y = b.split("\\.");
        for (int i = 0; i < Math.max(x.length, y.length); i++) {
            int p = i < x.length ? intOr(x[i].replaceAll("\\D.*", ""), 0) : 0;
            int q = i < y.length ? intOr(y[i].replaceAll("\\D.*", ""), 0) : 0;
            if (p != q) {
                return Integer.compare(p, q);
            }
        }
        return 0;
    }

    private JSONObject shoppingInfo(Req r) throws JSONException {
        if (staleKey(r)) {
            return err(401, "حساب کاربری شما یافت نشد؛ لطفا دوباره وارد شوید");
        }
        JSONObject si = cat.data.getJSONObject("shopping_info");
        return new JSONObject(si.toString());
    }

    private Reply phoneDetect(Req r) throws JSONException {
        String model = r.get("model");
        if (model.isEmpty() && r.body != null) {
            String text = new String(r.body, StandardCharsets.UTF_8).trim();
            if (!text.startsWith("model=")) {
                try {
                    text = new String(Base64.getMimeDecoder().decode(text), StandardCharsets.UTF_8).trim();
                } catch (IllegalArgumentException e) {
                    text = "";
                }
            }
            if (text.startsWith("model=")) {
                try {
                    model = URLDecoder.decode(text.substring(6), "UTF-8").trim();
                } catch (UnsupportedEncodingException | IllegalArgumentException e) {
                    model = text.substring(6).trim();
                }
            }
        }
        JSONObject answer = new JSONObject()
                .put("phone_correct", "").put("phone_detect", "").put("phone_model", model)
                .put("phone_page_id", "0").put("phone_id", "0").put("phone_image", "");
        for (JSONObject ph : cat.list("phones")) {
            if (!model.isEmpty() && ph.getString("model").equalsIgnoreCase(model)) {
                answer.put("phone_detect", ph.getString("name"))
                        .put("phone_page_id", ph.getString("page_id"))
                        .put("phone_id", ph.getString("id"))
                        .put("phone_image", cat.stat + "/" + ph.getString("image"));
            }
        }
        return Reply.text(200, "text/html; charset=utf-8",
                "<html><head><meta charset=\"utf-8\"></head><body>"
                        + answer.toString().replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;") + "</body></html>");
    }

    private JSONObject registerDevice(String regId, String model, String version) throws JSONException {
        JSONObject d = devices.get(regId);
        if (d == null) {
            d = new JSONObject().put("device_id", String.valueOf(nextId++)).put("reg_id", regId);
            devices.put(regId, d);
        }
        if (!model.isEmpty()) {
            d.put("device_model", model);
        }
        if (!version.isEmpty()) {
            d.put("version", version);
        }
        return d;
    }

    private JSONObject device(Req r) throws JSONException {
        if (r.get("reg_id").isEmpty()) {
            return err(1, "شناسه دستگاه ارسال نشده است");
        }
        JSONObject d = registerDevice(r.get("reg_id"), r.get("device_model"), r.get("version"));
        JSONObject u = user(r);
        if (u != null) {
            d.put("user", u.getString("id"));
        }
        return new JSONObject(d.toString());
    }

    private JSONObject notification(Req r) throws JSONException {
        String id = r.get("seen");
        if (id.isEmpty()) {
            return err(1, "شناسه پیام ارسال نشده است");
        }
        Set<String> who = seen.get(id);
        if (who == null) {
            who = new LinkedHashSet<>();
            seen.put(id, who);
        }
        who.add(r.get("reg_id"));
        return new JSONObject().put("message_id", id).put("seen_count", who.size());
    }

    // ------------------------------------------------------------------ catalogue

    private JSONObject products(Req r) throws JSONException {
        List<JSONObject> list = new ArrayList<>();
        String pageId = r.get("page_id");
        List<String> cats = pageId.isEmpty() || pageId.equals("0") ? null : cat.subtree(pageId);
        String brand = r.get("brand_id");
        String q = r.get("q").toLowerCase(Locale.ROOT);
        String relate = r.get("relateto");
        JSONObject relTo = cat.products.get(relate);
        List<String> ids = r.get("id").isEmpty() ? null : Arrays.asList(r.get("id").split(","));
        for (JSONObject p : cat.products.values()) {
            String id = p.getString("id");
            if (cats != null && !cats.contains(p.optString("category"))) continue;
            if (!brand.isEmpty() && !brand.equals(p.optString("brand"))) continue;
            if (ids != null && !ids.contains(id)) continue;
            if ("1".equals(r.get("off")) && !cat.discounted(p)) continue;
            if ("1".equals(r.get("special")) && !p.optBoolean("special")) continue;
            if (!r.get("status").isEmpty() && intOr(r.get("status"), -1) != cat.status(p)) continue;
            if (!q.isEmpty()) {
                String hay = (p.getString("title") + " " + cat.brandName(p) + " " + p.optString("code") + " "
                        + (cat.categories.containsKey(p.optString("category"))
                        ? cat.categories.get(p.optString("category")).optString("title") : "")).toLowerCase(Locale.ROOT);
                if (!hay.contains(q)) continue;
            }
            if (!relate.isEmpty()) {
                if (relTo == null || relate.equals(id)) continue;
                if (!relTo.optString("category").equals(p.optString("category"))
                        && (relTo.optString("brand").equals("0") || !relTo.optString("brand").equals(p.optString("brand")))) continue;
            }
            list.add(p);
        }
        final String sort = r.get("sort");
        final boolean asc = r.get("order").equalsIgnoreCase("asc");
        Comparator<JSONObject> cmp;
        switch (sort) {
            case "price": cmp = Comparator.comparingLong(this::priceKey); break;
            case "hit": cmp = Comparator.comparingInt(p -> p.optInt("hit")); break;
            case "title": cmp = Comparator.comparing(p -> p.optString("title")); break;
            case "date": cmp = Comparator.comparingLong(p -> p.optLong("date")); break;
            default: cmp = null;
        }
        if (cmp != null) {
            list.sort(asc || (sort.equals("title") && r.get("order").isEmpty()) ? cmp : cmp.reversed());
        } else if (ids != null) {
            list.sort(Comparator.comparingInt(p -> ids.indexOf(p.optString("id"))));
        } else if (relTo != null) {
            list.sort(Comparator.comparingInt(p -> p.optString("category").equals(relTo.optString("category")) ? 0 : 1));
        } else {
            // default: buyable first, newest first
            list.sort(Comparator.<JSONObject>comparingInt(p -> cat.status(p) == 1 ? 0 : 1)
                    .thenComparing(Comparator.<JSONObject>comparingLong(p -> p.optLong("date")).reversed()));
        }
        int limit = intOr(r.get("limit"), 0);
        if (limit > 0 && list.size() > limit) {
            list = list.subList(0, limit);
        }
        JSONArray items = new JSONArray();
        for (JSONObject p : page(list, Math.max(1, intOr(r.get("page"), 1)), cat.pageSize)) {
            items.put(cat.listItem(p));
        }
        return new JSONObject().put("items", items).put("total_count", list.size()).put("dimension", cat.dimension());
    }

    private long priceKey(JSONObject p) {
        try {
            return cat.price(p);
        } catch (JSONException e) {
            return 0;
        }
    }

    private JSONObject product(Req r) throws JSONException {
        JSONObject p = cat.products.get(r.get("id"));
        if (p == null) {
            return err(1, "محصول مورد نظر یافت نشد");
        }
        p.put("hit", p.optInt("hit") + 1);
        JSONObject item = cat.productPage(p);
        JSONObject u = user(r);
        if (u != null) {
            item.put("wished", wishSet(u).contains(p.getString("id")));
        }
        return new JSONObject().put("items", new JSONArray().put(item)).put("dimension", cat.dimension());
    }

    private JSONObject brands() throws JSONException {
        JSONArray items = new JSONArray();
        for (JSONObject b : cat.brands.values()) {
            items.put(new JSONObject().put("id", b.getString("id")).put("image", b.getString("image"))
                    .put("name", b.getString("name")).put("slug", b.getString("slug")));
        }
        return new JSONObject().put("image_url", cat.brandImageBase()).put("items", items);
    }

    private JSONObject search(Req r) throws JSONException {
        String q = r.get("q").toLowerCase(Locale.ROOT);
        JSONArray products = new JSONArray();
        JSONArray pages = new JSONArray();
        JSONArray brands = new JSONArray();
        if (!q.isEmpty()) {
            for (JSONObject p : cat.products.values()) {
                if (products.length() < 5 && (p.getString("title").toLowerCase(Locale.ROOT).contains(q)
                        || p.optString("code").toLowerCase(Locale.ROOT).contains(q))) {
                    products.put(new JSONObject().put("id", p.getString("id")).put("title", p.getString("title"))
                            .put("image", cat.thumb(p)));
                }
            }
            for (JSONObject c : cat.categories.values()) {
                if (c.getString("title").toLowerCase(Locale.ROOT).contains(q)
                        || c.optString("menu_title").toLowerCase(Locale.ROOT).contains(q)) {
                    pages.put(new JSONObject().put("id", c.getString("id")).put("title", c.getString("title")));
                }
            }
            for (JSONObject b : cat.brands.values()) {
                if (b.getString("name").toLowerCase(Locale.ROOT).contains(q) || b.getString("slug").contains(q)) {
                    brands.put(new JSONObject().put("id", b.getString("id")).put("title", b.getString("name"))
                            .put("image", cat.brandImageBase() + b.getString("image")));
                }
            }
        }
        return new JSONObject().put("products", products).put("pages", pages).put("brands", brands);
    }

    private JSONObject pages(Req r) throws JSONException {
        String parent = r.get("parent");
        List<JSONObject> list = new ArrayList<>();
        for (JSONObject c : cat.categories.values()) {
            if (parent.isEmpty() || parent.equals(c.optString("parent"))) {
                list.add(c);
            }
        }
        list.sort(Comparator.<JSONObject>comparingInt(c -> intOr(c.optString("parent"), 0))
                .thenComparingInt(c -> intOr(c.optString("order"), 0)));
        JSONArray items = new JSONArray();
        for (JSONObject c : list) {
            items.put(cat.pageItem(c));
        }
        return new JSONObject().put("items", items);
    }

    private JSONObject slider() throws JSONException {
        JSONObject s = cat.data.getJSONObject("slider");
        JSONArray items = new JSONArray();
        JSONArray src = s.getJSONArray("items");
        for (int i = 0; i < src.length(); i++) {
            JSONObject it = src.getJSONObject(i);
            items.put(new JSONObject().put("image", cat.stat + "/" + it.getString("image"))
                    .put("title", it.getString("title")).put("link", it.getString("link")));
        }
        return new JSONObject().put("items", items).put("slide_dimension", s.getJSONObject("dimension"));
    }

    private JSONObject banners(Req r) throws JSONException {
        String pageId = r.get("page_id").isEmpty() ? "0" : r.get("page_id");
        List<JSONObject> list = new ArrayList<>();
        for (JSONObject b : cat.list("banners")) {
            if (b.optString("page_id", "0").equals(pageId)) {
                list.add(b);
            }
        }
        list.sort(Comparator.<JSONObject>comparingInt(b -> b.optInt("position")).thenComparingInt(b -> b.optInt("order")));
        JSONArray items = new JSONArray();
        for (JSONObject b : list) {
            items.put(new JSONObject()
                    .put("banner", cat.stat + "/" + b.getString("banner"))
                    .put("order", String.valueOf(b.optInt("order")))
                    .put("position", String.valueOf(b.optInt("position")))
                    .put("transparent", b.optBoolean("transparent"))
                    .put("type", b.getString("type"))
                    .put("url", b.getString("url"))
                    .put("title", b.getString("title")));
        }
        return new JSONObject().put("items", items);
    }

    private JSONObject incredibles() throws JSONException {
        JSONArray items = new JSONArray();
        long start = cat.loadedAt - 3600;
        for (JSONObject p : cat.products.values()) {
            JSONObject offer = p.optJSONObject("offer");
            if (offer == null || !cat.discounted(p)) continue;
            long end = start + offer.optLong("hours") * 3600L;
            if (end <= now()) continue;
            long price = cat.price(p);
            long old = cat.oldPrice(p);
            items.put(new JSONObject()
                    .put("currency", cat.info.optString("currency"))
                    .put("id", p.getString("id"))
                    .put("title", p.getString("title"))
                    .put("subtitle", cat.brandName(p))
                    .put("price", String.valueOf(price))
                    .put("old_price", String.valueOf(old))
                    .put("image", cat.thumb(p))
                    .put("image_url", cat.productImageBase())
                    .put("image_file", p.getString("image"))
                    .put("off_id", offer.getString("id"))
                    .put("off_percent", (int) Math.round((old - price) * 100.0 / old))
                    .put("product_status", cat.status(p))
                    .put("timer_start", (int) start)
                    .put("timer_end", (int) end));
        }
        return new JSONObject().put("items", items).put("dimension", cat.dimension());
    }

    private JSONObject htmlPage(Req r) throws JSONException {
        JSONObject pg = cat.pages.get(r.get("page_id"));
        if (pg == null) {
            return err(1, "صفحه مورد نظر یافت نشد");
        }
        return new JSONObject().put("page_title", pg.getString("title")).put("page_text", pg.getString("text"))
                .put("show_comment_form", pg.optString("show_comment_form", "0"));
    }

    private List<JSONObject> articlesNewestFirst() {
        List<JSONObject> list = new ArrayList<>(cat.articles.values());
        list.sort(Comparator.<JSONObject>comparingLong(a -> a.optLong("date")).reversed());
        return list;
    }

    private JSONObject contents(Req r) throws JSONException {
        JSONArray items = new JSONArray();
        for (JSONObject a : page(articlesNewestFirst(), Math.max(1, intOr(r.get("page"), 1)), cat.pageSize)) {
            items.put(cat.articleItem(a, true));
        }
        return new JSONObject().put("items", items)
                .put("dimension", new JSONObject().put("thumb", new JSONObject().put("x", 400).put("y", 250)));
    }

    private JSONObject content(Req r) throws JSONException {
        if (r.has("related")) {
            JSONObject base = cat.articles.get(r.get("related"));
            if (base == null) {
                return err(1, "مطلب مورد نظر یافت نشد");
            }
            JSONArray items = new JSONArray();
            for (JSONObject a : articlesNewestFirst()) {
                if (!a.getString("id").equals(base.getString("id")) && items.length() < 3) {
                    items.put(cat.articleItem(a, false));
                }
            }
            return new JSONObject().put("items", items);
        }
        JSONObject a = cat.articles.get(r.get("id"));
        if (a == null) {
            return err(1, "مطلب مورد نظر یافت نشد");
        }
        a.put("hit", a.optInt("hit") + 1);
        int count = 0;
        for (JSONObject c : comments) {
            if (c.getString("entry").equals(a.getString("id")) && c.optBoolean("approved")) count++;
        }
        JSONObject item = cat.articleItem(a, true)
                .put("image", a.getString("image"))
                .put("image_url", cat.articleImageBase())
                .put("comments", count);
        return new JSONObject().put("items", new JSONArray().put(item)).put("dimension", new JSONObject()
                .put("normal", new JSONObject().put("x", 800).put("y", 500))
                .put("thumb", new JSONObject().put("x", 400).put("y", 250)));
    }

    // ------------------------------------------------------------------ basket

    private Basket openBasket(Req r) {
        Basket b = baskets.get(r.get("session"));
        return b == null || b.closed ? null : b;
    }

    private Line line(Basket b, String product, String variant) {
        for (Line l : b.lines) {
            if (l.product.equals(product) && l.variant.equals(variant)) return l;
        }
        return null;
    }

    private long unitPrice(Line l) throws JSONException {
        JSONObject p = cat.products.get(l.product);
        JSONObject v = cat.variant(p, l.variant);
        return v != null ? v.getLong("price") : p.getLong("price");
    }

    private long total(Basket b) throws JSONException {
        long sum = 0;
        for (Line l : b.lines) sum += unitPrice(l) * l.count;
        return sum;
    }

    private int basketType(Basket b) {
        for (Line l : b.lines) {
            if (!cat.isFile(cat.products.get(l.product))) return 1;
        }
        return 2;
    }

    private JSONObject basket(Req r) throws JSONException {
        if (r.has("add")) return basketAdd(r);
        if (r.has("remove")) return basketRemove(r);
        if (r.has("check_coupon")) return checkCoupon(r);
        return basketList(r);
    }

    private JSONObject basketAdd(Req r) throws JSONException {
        JSONObject p = cat.products.get(r.get("add"));
        if (p == null) {
            return err(1, "محصول مورد نظر یافت نشد");
        }
        int st = cat.status(p);
        if (st != 1) {
            return err(2, st == 2 ? "این کالا به زودی عرضه می‌شود" : st == 4 ? "برای خرید این کالا با فروشگاه تماس بگیرید"
                    : st == 3 ? "تولید این کالا متوقف شده است" : "این کالا موجود نیست");
        }
        String variant = "0";
        if (p.getJSONArray("variants").length() > 0) {
            variant = r.get("variant_id").isEmpty() ? p.getJSONArray("variants").getJSONObject(0).getString("id") : r.get("variant_id");
            JSONObject v = cat.variant(p, variant);
            if (v == null) {
                return err(3, "تنوع انتخاب‌شده برای این کالا وجود ندارد");
            }
            if (!v.optBoolean("status")) {
                return err(3, "این تنوع از کالا موجود نیست");
            }
        }
        int quantity = Math.max(1, intOr(r.get("quantity"), 1));
        Basket b;
        if (!r.get("session").isEmpty()) {
            b = openBasket(r);
            if (b == null) {
                return err(4, EXPIRED);
            }
        } else {
            b = new Basket(newToken(8));
        }
        Line l = line(b, p.getString("id"), variant);
        int count = cat.isFile(p) ? 1 : (l == null ? 0 : l.count) + quantity;
        if (count > 10) {
            return err(9, "از هر کالا حداکثر ۱۰ عدد قابل سفارش است");
        }
        if (l == null) {
            b.lines.add(new Line(p.getString("id"), variant, count));
        } else {
            l.count = count;
        }
        baskets.put(b.session, b);
        b.version++;
        if (!r.get("uid").isEmpty()) {
            b.uid = r.get("uid");
        } else if (b.uid.isEmpty()) {
            b.uid = newToken(6);
        }
        JSONObject u = user(r);
        if (u != null && b.user.isEmpty()) {
            b.user = u.getString("id");
        }
        return new JSONObject().put("error", "null").put("count", b.lines.size()).put("session_id", b.session).put("uid", b.uid);
    }

    private JSONObject basketRemove(Req r) throws JSONException {
        Basket b = openBasket(r);
        if (b == null) {
            return err(4, EXPIRED);
        }
        String variant = r.get("variant_id").isEmpty() ? "0" : r.get("variant_id");
        Line l = line(b, r.get("remove"), variant);
        if (l == null) {
            return err(8, "این کالا در سبد خرید شما نیست");
        }
        b.lines.remove(l);
        b.version++;
        return new JSONObject().put("count", b.lines.size());
    }

    private JSONObject coupon(String code) throws JSONException {
        for (JSONObject c : cat.list("coupons")) {
            if (!code.isEmpty() && c.getString("code").equalsIgnoreCase(code)) return c;
        }
        return null;
    }

    private JSONObject checkCoupon(Req r) throws JSONException {
        JSONObject c = coupon(r.get("check_coupon"));
        Basket b = openBasket(r);
        if (c != null && b != null) {
            b.coupon = c.getString("code");
        }
        return new JSONObject().put("check_coupon", c != null && b != null);
    }

    private JSONObject basketList(Req r) throws JSONException {
        Basket b = openBasket(r);
        if (b == null) {
            return err(10, EXPIRED);
        }
        if (b.lines.isEmpty()) {
            return err(11, EMPTY);
        }
        JSONArray items = new JSONArray();
        for (Line l : b.lines) {
            items.put(lineJson(l, false));
        }
        long sum = total(b);
        int type = basketType(b);
        JSONObject out = new JSONObject().put("basket_status", 1).put("items", items)
                .put("basket_price", sum).put("basket_type", type);
        if ("1".equals(r.get("show_text"))) {
            long free = cat.info.optLong("free_shipping_from");
            String text = type != 1 ? "<p>فایل‌های خریداری‌شده پس از پرداخت در بخش «فایل‌های من» قابل دانلود هستند.</p>"
                    : sum >= free ? "<p>ارسال این سفارش رایگان است.</p>"
                    : "<p>با " + money(free - sum) + " تومان خرید بیشتر، ارسال سفارش رایگان می‌شود.</p>";
            out.put("basket_text", text);
        }
        return out;
    }

    /** A basket row (§3.10) or, with forOrder, an order row (§3.26). */
    private JSONObject lineJson(Line l, boolean forOrder) throws JSONException {
        JSONObject p = cat.products.get(l.product);
        JSONObject v = cat.variant(p, l.variant);
        long unit = unitPrice(l);
        JSONObject o = new JSONObject();
        if (forOrder) {
            o.put("id", l.product).put("thumb", cat.thumb(p)).put("sum_price", String.valueOf(unit * l.count));
        } else {
            o.put("product_id", l.product).put("image", cat.thumb(p)).put("sum_price", unit * l.count)
                    .put("code", p.optString("code")).put("type", p.optString("type")).put("variant_id", l.variant);
            if (p.has("unit")) {
                o.put("unit", p.getString("unit"));
            }
        }
        return o.put("title", p.getString("title")).put("count", String.valueOf(l.count))
                .put("price", String.valueOf(unit)).put("variant_title", v == null ? "" : v.getString("title"));
    }

    private JSONObject basketInfo(Req r) throws JSONException {
        Basket b = baskets.get(r.get("session"));
        if (b == null || b.closed) {
            return err(10, EXPIRED);
        }
        JSONObject a = b.address;
        return new JSONObject()
                .put("address", a.optString("address")).put("city", a.optString("city_id"))
                .put("family", a.optString("family")).put("mobile", a.optString("mobile"))
                .put("email", a.optString("email")).put("name", a.optString("name"))
                .put("postalcode", a.optString("postalcode")).put("state", a.optString("state_id"))
                .put("tel", a.optString("tel")).put("address_id", a.optString("id"));
    }

    // ------------------------------------------------------------------ shipping, payment, checkout

    private JSONObject postMethod(String id) throws JSONException {
        for (JSONObject m : cat.list("post_methods")) {
            if (m.getString("id").equals(id)) return m;
        }
        return null;
    }

    private boolean validPlace(String state, String city) {
        return cat.states.containsKey(state) && state.equals(cat.cityState.get(city));
    }

    /** Shipping methods open to this basket and destination, priced (§3.13 items). */
    private JSONArray shippingMethods(Basket b, String state, String city) throws JSONException {
        JSONArray out = new JSONArray();
        if (basketType(b) != 1) {
            return out;
        }
        JSONObject shop = cat.data.getJSONObject("shopping_info").getJSONObject("info");
        boolean free = total(b) >= cat.info.optLong("free_shipping_from", Long.MAX_VALUE);
        for (JSONObject m : cat.list("post_methods")) {
            if (m.optBoolean("shop_city_only")
                    && !(shop.optString("state").equals(state) && shop.optString("city").equals(city))) continue;
            String price = m.has("price_text") ? m.getString("price_text") : free ? "0" : String.valueOf(m.getLong("price"));
            out.put(new JSONObject().put("id", m.getString("id")).put("label", m.getString("label"))
                    .put("name", m.getString("name")).put("price", price));
        }
        return out;
    }

    private JSONObject shipping(Req r) throws JSONException {
        Basket b = openBasket(r);
        if (b == null) {
            return err(5, EXPIRED);
        }
        if (b.lines.isEmpty()) {
            return err(11, EMPTY);
        }
        String state = r.get("state");
        String city = r.get("city");
        if (basketType(b) == 1 && !validPlace(state, city)) {
            return err(3, "استان یا شهر انتخاب‌شده معتبر نیست");
        }
        JSONArray items = shippingMethods(b, state, city);
        JSONObject delivery = new JSONObject();
        for (int i = 0; i < items.length(); i++) {
            if (items.getJSONObject(i).getString("id").equals("4")) {
                delivery.put("days", deliveryDays()).put("hours", new JSONArray(cat.data.getJSONArray("delivery_hours").toString()));
            }
        }
        return new JSONObject().put("enable_discount_coupon", !cat.list("coupons").isEmpty())
                .put("basket_discount_coupon", b.coupon).put("delivery_time", delivery).put("items", items);
    }

    private static JSONArray deliveryDays() throws JSONException {
        String[] names = {"دوشنبه", "سه‌شنبه", "چهارشنبه", "پنجشنبه", "جمعه", "شنبه", "یکشنبه"};
        JSONArray days = new JSONArray();
        LocalDate today = LocalDate.now(ZoneOffset.ofHoursMinutes(3, 30));
        for (int i = 1; days.length() < 3; i++) {
            LocalDate d = today.plusDays(i);
            if (d.getDayOfWeek() == DayOfWeek.FRIDAY) continue;
            days.put(new JSONObject().put("value", d.toString())
                    .put("title", names[d.getDayOfWeek().getValue() - 1] + (i == 1 ? " (فردا)" : "")));
        }
        return days;
    }

    private List<JSONObject> paymentMethods(Basket b) throws JSONException {
        List<JSONObject> out = new ArrayList<>();
        for (JSONObject m : cat.list("payment_methods")) {
            if (m.optBoolean("online") || basketType(b) == 1) out.add(m);
        }
        return out;
    }

    private JSONObject payment(Req r) throws JSONException {
        Basket b = openBasket(r);
        if (b == null) {
            return err(10, EXPIRED);
        }
        if (b.lines.isEmpty()) {
            return err(11, EMPTY);
        }
        int type = basketType(b);
        JSONObject u = user(r);
        JSONObject addr;
        if (!r.get("address_id").isEmpty()) {
            if (u == null) {
                return err(1, LOGIN);
            }
            JSONObject a = addresses.get(r.get("address_id"));
            if (a == null || !a.getString("user").equals(u.getString("id"))) {
                return err(3, "آدرس انتخاب‌شده معتبر نیست");
            }
            addr = new JSONObject(a.toString());
        } else {
            JSONObject si = cat.data.getJSONObject("shopping_info");
            JSONObject fields = si.getJSONObject(type == 1 ? "stuff_fields" : "file_fields");
            addr = new JSONObject().put("id", "");
            for (String f : ADDRESS_FIELDS) addr.put(f, r.get(f));
            addr.put("state_id", r.get("state_id")).put("city_id", r.get("city_id"));
            if ("0".equals(fields.optString("location"))) {
                if (addr.getString("state_id").isEmpty()) addr.put("state_id", si.getJSONObject("info").optString("state"));
                if (addr.getString("city_id").isEmpty()) addr.put("city_id", si.getJSONObject("info").optString("city"));
            }
            for (int i = 0; i < ADDRESS_FIELDS.length; i++) {
                if ("2".equals(fields.optString(ADDRESS_FIELDS[i])) && addr.getString(ADDRESS_FIELDS[i]).isEmpty()) {
                    return err(3, "لطفا «" + FIELD_TITLES[i] + "» را وارد کنید");
                }
            }
            if (type == 1 && !validPlace(addr.getString("state_id"), addr.getString("city_id"))) {
                return err(3, "استان یا شهر انتخاب‌شده معتبر نیست");
            }
        }
        JSONObject post = null;
        if (type == 1) {
            JSONArray methods = shippingMethods(b, addr.optString("state_id"), addr.optString("city_id"));
            for (int i = 0; i < methods.length(); i++) {
                if (methods.getJSONObject(i).getString("id").equals(r.get("post_method"))) post = methods.getJSONObject(i);
            }
            if (post == null) {
                return err(4, "لطفا یک روش ارسال معتبر انتخاب کنید");
            }
        }
        JSONObject c = coupon(r.has("basket_discount_coupon") ? r.get("basket_discount_coupon") : b.coupon);
        b.coupon = c == null ? "" : c.getString("code");
        long items = total(b);
        long postPrice = post == null ? 0 : intOr(post.getString("price"), 0);
        long discount = c == null ? 0 : -Math.min(c.optLong("max", Long.MAX_VALUE), items * c.getLong("percent") / 100);
        long tax = (items + discount) * cat.info.optLong("tax_percent") / 100;
        long sum = items + postPrice + discount + tax;
        b.address = addr;
        b.checkout = new JSONObject().put("version", b.version).put("sum", sum)
                .put("post_method", post == null ? "" : post.getString("id"))
                .put("delivery_time", r.get("delivery_time")).put("message", r.get("basket_message"))
                .put("user", u == null ? "" : u.getString("id"));
        JSONArray pm = new JSONArray();
        for (JSONObject m : paymentMethods(b)) {
            pm.put(new JSONObject().put("id", m.getString("id")).put("title", m.getString("title"))
                    .put("name", m.getString("name")).put("online", m.getBoolean("online")));
        }
        JSONObject update = new JSONObject()
                .put("basket_sum_price", String.valueOf(sum))
                .put("basket_item_price", String.valueOf(items))
                .put("basket_service_price", "0")
                .put("basket_tax_price", String.valueOf(tax))
                .put("basket_post_price", String.valueOf(postPrice))
                .put("basket_discount_price", String.valueOf(discount))
                .put("basket_discount_description", c == null ? "" : c.optString("description"))
                .put("basket_address", cat.placeText(addr.optString("state_id"), addr.optString("city_id"), addr.optString("address")))
                .put("basket_name", addr.optString("name"))
                .put("basket_family", addr.optString("family"))
                .put("basket_post_method", post == null ? "" : post.getString("id"));
        return new JSONObject().put("items", pm).put("update", update);
    }

    private JSONObject checkout(Req r) throws JSONException {
        Basket b = openBasket(r);
        if (b == null || b.lines.isEmpty() || b.checkout == null || b.checkout.getInt("version") != b.version) {
            return err(6, "سبد خرید تغییر کرده است؛ لطفا دوباره بررسی کنید");
        }
        JSONObject method = null;
        for (JSONObject m : paymentMethods(b)) {
            if (m.getString("id").equals(r.get("payment_method"))) method = m;
        }
        if (method == null) {
            return err(7, "روش پرداخت انتخاب‌شده معتبر نیست");
        }
        JSONObject u = user(r);
        if (u != null) {
            b.user = u.getString("id");
        }
        long sum = b.checkout.getLong("sum");
        if (!method.getBoolean("online")) {
            Order o = placeOrder(b, sum, false, "ثبت شده - پرداخت در محل");
            System.out.println("[shopstub] order " + o.id + " placed: basket " + b.session + ", sum " + sum + ", " + o.status);
            return new JSONObject()
                    .put("message", "سفارش شما با شماره " + o.id + " ثبت شد. مبلغ هنگام تحویل دریافت می‌شود.")
                    .put("sum", String.valueOf(sum)).put("session", b.session).put("order_id", String.valueOf(o.id));
        }
        String token = newToken(10);
        payments.put(token, new JSONObject().put("session", b.session).put("sum", sum).put("version", b.version)
                .put("app", r.get("app").isEmpty() ? APP_ACTION : r.get("app")).put("gateway", method.getString("title")));
        JSONObject form = new JSONObject()
                .put("action", site + "/api/formdata")
                .put("gateway", method.getString("name"))
                .put("token", token)
                .put("amount", String.valueOf(sum))
                .put("session", b.session);
        return new JSONObject().put("form", form);
    }

    private Order placeOrder(Basket b, long sum, boolean paid, String status) throws JSONException {
        Order o = new Order();
        o.id = nextId++;
        o.user = b.user;
        o.session = b.session;
        o.date = now();
        o.sum = sum;
        o.paid = paid;
        o.status = status;
        o.name = (b.address.optString("name") + " " + b.address.optString("family")).trim();
        o.address = cat.placeText(b.address.optString("state_id"), b.address.optString("city_id"), b.address.optString("address"));
        for (Line l : b.lines) {
            o.items.put(lineJson(l, true).put("type", cat.products.get(l.product).optString("type")));
        }
        b.closed = true;
        orders.add(o);
        return o;
    }

    /** The fake bank: a page for checkout's form, then pay / cancel links that return to the app by intent. */
    private Reply formdata(Req r) throws JSONException {
        if (r.has("pay") || r.has("cancel")) {
            String token = r.has("pay") ? r.get("pay") : r.get("cancel");
            JSONObject pay = payments.remove(token);
            if (pay == null) {
                return page("پرداخت", "<p>این تراکنش معتبر نیست یا قبلا انجام شده است.</p>");
            }
            String intent = "intent:#Intent;action=" + pay.getString("app") + ";";
            Basket b = baskets.get(pay.getString("session"));
            if (r.has("cancel")) {
                intent += "S.error_code=1;S.error=" + enc(enc("پرداخت توسط کاربر لغو شد")) + ";end";
                return page("پرداخت لغو شد", "<p>پرداخت لغو شد.</p>" + back(intent));
            }
            if (b == null || b.closed || b.version != pay.getInt("version")) {
                intent += "S.error_code=6;S.error=" + enc(enc("سبد خرید تغییر کرده است؛ مبلغی کسر نشد")) + ";end";
                return page("خطا در پرداخت", "<p>سبد خرید تغییر کرده است.</p>" + back(intent));
            }
            Order o = placeOrder(b, pay.getLong("sum"), true, "پرداخت شده - در حال پردازش");
            System.out.println("[shopstub] order " + o.id + " placed: basket " + b.session + ", sum " + o.sum + ", " + o.status);
            String message = "پرداخت با موفقیت انجام شد. شماره سفارش: " + o.id;
            intent += "S.session=" + enc(b.session) + ";S.sum=" + o.sum + ";S.message=" + enc(enc(message)) + ";end";
            return page("پرداخت موفق", "<p>" + html(message) + "</p>" + back(intent));
        }
        JSONObject form;
        try {
            form = new JSONObject(r.get("data"));
        } catch (JSONException e) {
            return page("پرداخت", "<p>اطلاعات پرداخت نامعتبر است.</p>");
        }
        JSONObject pay = payments.get(form.optString("token"));
        if (pay == null) {
            return page("پرداخت", "<p>این تراکنش معتبر نیست یا قبلا انجام شده است.</p>");
        }
        String base = site + "/api/formdata?";
        return page(pay.getString("gateway"),
                "<p>مبلغ قابل پرداخت: " + money(pay.getLong("sum")) + " تومان</p>"
                        + "<p><a id=\"pay\" href=\"" + base + "pay=" + form.optString("token") + "\">پرداخت</a></p>"
                        + "<p><a id=\"cancel\" href=\"" + base + "cancel=" + form.optString("token") + "\">انصراف</a></p>");
    }

    private static String back(String intent) {
        return "<p><a id=\"back\" href=\"" + html(intent) + "\">بازگشت به برنامه</a></p>"
                + "<script>location.href=\"" + intent.replace("\"", "%22") + "\";</script>";
    }

    static Reply page(String title, String body) {
        return Reply.text(200, "text/html; charset=utf-8", "<!DOCTYPE html><html dir=\"rtl\"><head><meta charset=\"utf-8\"><title>"
                + html(title) + "</title></head><body><h2>" + html(title) + "</h2>" + body + "</body></html>");
    }

    // ------------------------------------------------------------------ addresses and places

    private List<JSONObject> userAddresses(String userId) {
        List<JSONObject> out = new ArrayList<>();
        for (JSONObject a : addresses.values()) {
            if (a.optString("user").equals(userId)) out.add(a);
        }
        return out;
    }

    private JSONObject address(Req r) throws JSONException {
        JSONObject u = user(r);
        if (u == null) {
            return err(1, LOGIN);
        }
        String uid = u.getString("id");
        if (r.has("remove")) {
            JSONObject a = addresses.get(r.get("remove"));
            if (a == null || !a.getString("user").equals(uid)) {
                return err(2, "آدرس مورد نظر یافت نشد");
            }
            addresses.remove(r.get("remove"));
            return new JSONObject().put("removed", true).put("id", r.get("remove"));
        }
        if (r.has("add") || r.has("update")) {
            JSONObject a;
            if (r.has("update")) {
                a = addresses.get(r.get("update"));
                if (a == null || !a.getString("user").equals(uid)) {
                    return err(2, "آدرس مورد نظر یافت نشد");
                }
            } else {
                a = new JSONObject().put("user", uid);
            }
            if (r.get("name").isEmpty() || r.get("family").isEmpty()) {
                return err(3, "نام و نام خانوادگی را وارد کنید");
            }
            if (!validPlace(r.get("state_id"), r.get("city_id"))) {
                return err(3, "استان یا شهر انتخاب‌شده معتبر نیست");
            }
            for (String f : ADDRESS_FIELDS) a.put(f, r.get(f));
            a.put("state_id", r.get("state_id")).put("city_id", r.get("city_id"));
            if (!a.has("id")) {
                a.put("id", String.valueOf(nextId++));
                addresses.put(a.getString("id"), a);
            }
            return new JSONObject().put("id", a.getString("id"));
        }
        JSONArray items = new JSONArray();
        for (JSONObject a : userAddresses(uid)) {
            JSONObject o = new JSONObject();
            for (String f : ADDRESS_FIELDS) o.put(f, a.optString(f));
            JSONObject st = cat.states.get(a.optString("state_id"));
            o.put("state_id", a.optString("state_id")).put("state", st == null ? "" : st.getString("name"))
                    .put("city_id", a.optString("city_id")).put("city", cat.cityName.containsKey(a.optString("city_id"))
                    ? cat.cityName.get(a.optString("city_id")) : "")
                    .put("id", a.getString("id"));
            items.put(o);
        }
        return new JSONObject().put("items", items);
    }

    private JSONObject location(Req r) throws JSONException {
        if (r.has("state")) {
            JSONObject st = cat.states.get(r.get("state"));
            if (st == null) {
                return err(1, "استان مورد نظر یافت نشد");
            }
            JSONArray items = new JSONArray();
            JSONArray cities = st.getJSONArray("cities");
            for (int i = 0; i < cities.length(); i++) {
                items.put(new JSONObject().put("id", cities.getJSONObject(i).getString("id"))
                        .put("name", cities.getJSONObject(i).getString("name")));
            }
            return new JSONObject().put("capital_id", st.getString("capital_id")).put("items", items);
        }
        JSONArray items = new JSONArray();
        for (JSONObject st : cat.states.values()) {
            items.put(new JSONObject().put("id", st.getString("id")).put("name", st.getString("name")));
        }
        return new JSONObject().put("items", items);
    }

    // ------------------------------------------------------------------ users

    private JSONObject userJson(JSONObject u) throws JSONException {
        return new JSONObject()
                .put("id", u.getString("id"))
                .put("username", u.getString("username"))
                .put("url", site + "/user/" + u.getString("username"))
                .put("regdate", String.valueOf(u.optLong("regdate")))
                .put("nickname", u.optString("nickname"))
                .put("mobile", u.optString("mobile"))
                .put("gender", u.optString("gender", "1"))
                .put("email", u.optString("email"))
                .put("avatar", cat.stat + "/img/avatars/u" + u.getString("id") + ".png")
                .put("about", u.optString("about"));
    }

    private JSONObject signedIn(JSONObject u) throws JSONException {
        String key = newToken(16);
        keys.put(key, u.getString("id"));
        return new JSONObject().put("private_key", key).put("user", userJson(u));
    }

    private JSONObject findUser(String login) {
        String l = digits(login);
        for (JSONObject u : users.values()) {
            if (u.optString("username").equalsIgnoreCase(login) || (!login.isEmpty() && u.optString("email").equalsIgnoreCase(login))
                    || (!l.isEmpty() && u.optString("mobile").equals(l))) return u;
        }
        return null;
    }

    private static boolean validMobile(String m) {
        return m.matches("09\\d{9}");
    }

    private static boolean validEmail(String e) {
        return e.matches("[A-Za-z0-9._%+-]+@[A-Za-z0-9.-]+\\.[A-Za-z]{2,}");
    }

    private JSONObject login(Req r) throws JSONException {
        JSONObject u = findUser(r.get("user_name"));
        if (u == null || r.get("user_name").isEmpty() || !u.optString("password").equals(r.get("user_password"))) {
            return err(1, "نام کاربری یا رمز عبور اشتباه است");
        }
        return signedIn(u);
    }

    private JSONObject newUser(String username, String mobile) throws JSONException {
        JSONObject u = new JSONObject().put("id", String.valueOf(nextId++)).put("username", username)
                .put("password", "").put("nickname", "").put("mobile", mobile).put("email", "")
                .put("gender", "1").put("about", "").put("regdate", now());
        users.put(u.getString("id"), u);
        return u;
    }

    private JSONObject lostPassword(Req r) throws JSONException {
        JSONObject u = findUser(r.get("email"));
        if (u == null || r.get("email").isEmpty()) {
            return err(1, "کاربری با این مشخصات یافت نشد");
        }
        System.out.println("[shopstub] password reset link for user " + u.getString("username")
                + " would be mailed to " + u.optString("email"));
        return new JSONObject().put("successful", true);
    }

    private JSONObject mobileSignin(Req r) throws JSONException {
        String mobile = digits(r.get("user_mobile"));
        if (!validMobile(mobile)) {
            return err(1, "شماره موبایل معتبر نیست");
        }
        if (!r.has("user_code")) {
            String code;
            do {                                  // a resend replaces the code with another one
                code = String.valueOf(1000 + random.nextInt(9000));
            } while (code.equals(lastSms.get(mobile)));
            smsCodes.put(mobile, new String[]{code, String.valueOf(now() + 300)});
            lastSms.put(mobile, code);
            // also JVM-wide, for a test whose classloader (e.g. a Robolectric sandbox) did not start this server
            System.setProperty(SMS_PROPERTY + mobile, code);
            System.out.println("[shopstub] SMS to " + mobile + ": code " + code);
            return new JSONObject().put("sms_sent", 1).put("mobile", mobile);
        }
        String[] sent = smsCodes.get(mobile);
        if (sent == null || Long.parseLong(sent[1]) < now()) {
            return err(3, "کد تأیید منقضی شده است؛ دوباره درخواست کنید");
        }
        if (!sent[0].equals(digits(r.get("user_code")))) {
            return err(2, "کد وارد شده صحیح نیست");
        }
        smsCodes.remove(mobile);
        JSONObject u = null;
        for (JSONObject x : users.values()) {
            if (x.optString("mobile").equals(mobile)) u = x;
        }
        if (u == null) {
            u = newUser(mobile, mobile);
        }
        return signedIn(u);
    }

    private JSONObject userInfo(Req r) throws JSONException {
        JSONObject u = user(r);
        if (u == null) {
            return err(1, LOGIN);
        }
        if (r.has("user_nickname") || r.has("user_mobile")) {
            String mobile = digits(r.get("user_mobile"));
            String email = r.get("user_email");
            if (r.get("user_nickname").isEmpty()) {
                return err(2, "نام نمایشی را وارد کنید");
            }
            if (!validMobile(mobile)) {
                return err(3, "شماره موبایل معتبر نیست");
            }
            if (!email.isEmpty() && !validEmail(email)) {
                return err(4, "ایمیل معتبر نیست");
            }
            for (JSONObject o : users.values()) {
                if (o == u) continue;
                if (o.optString("mobile").equals(mobile)) return err(5, "این شماره موبایل قبلا ثبت شده است");
                if (!email.isEmpty() && o.optString("email").equalsIgnoreCase(email)) return err(6, "این ایمیل قبلا ثبت شده است");
            }
            u.put("nickname", r.get("user_nickname")).put("mobile", mobile);
            if (r.has("user_email")) {
                u.put("email", email);
            }
            if (r.get("user_gender").equals("1") || r.get("user_gender").equals("2")) {
                u.put("gender", r.get("user_gender"));
            }
        }
        return new JSONObject().put("user", userJson(u));
    }

    // ------------------------------------------------------------------ wishes, orders, files

    private Set<String> wishSet(JSONObject u) {
        Set<String> s = wishes.get(u.optString("id"));
        if (s == null) {
            s = new LinkedHashSet<>();
            wishes.put(u.optString("id"), s);
        }
        return s;
    }

    private JSONObject wish(Req r) throws JSONException {
        JSONObject u = user(r);
        if (u == null) {
            return err(1, "برای استفاده از علاقه‌مندی‌ها وارد حساب خود شوید");
        }
        if (r.has("clear")) {
            wishSet(u).clear();
            return new JSONObject().put("clear", true);
        }
        String id = r.get("product_id");
        if (!cat.products.containsKey(id)) {
            return err(3, "محصول مورد نظر یافت نشد");
        }
        boolean wished = !wishSet(u).remove(id);
        if (wished) {
            wishSet(u).add(id);
        }
        return new JSONObject().put("wished", wished).put("product_id", id);
    }

    private JSONObject wishlist(Req r) throws JSONException {
        JSONObject u = user(r);
        if (u == null) {
            return err(2, "برای مشاهده علاقه‌مندی‌ها وارد حساب خود شوید");
        }
        JSONArray items = new JSONArray();
        List<String> ids = new ArrayList<>(wishSet(u));
        Collections.reverse(ids);
        for (String id : ids) {
            items.put(cat.listItem(cat.products.get(id)));
        }
        return new JSONObject().put("items", items);
    }

    private List<Order> userOrders(String userId) {
        List<Order> out = new ArrayList<>();
        for (Order o : orders) {
            if (o.user.equals(userId)) out.add(o);
        }
        out.sort(Comparator.<Order>comparingLong(o -> o.date).reversed());
        return out;
    }

    private JSONObject orders(Req r) throws JSONException {
        JSONObject u = user(r);
        if (u == null) {
            return err(1, LOGIN);
        }
        JSONArray baskets = new JSONArray();
        for (Order o : page(userOrders(u.getString("id")), Math.max(1, intOr(r.get("page"), 1)), cat.pageSize)) {
            JSONArray items = new JSONArray();
            for (int i = 0; i < o.items.length(); i++) {
                JSONObject it = new JSONObject(o.items.getJSONObject(i).toString());
                it.remove("type");
                items.put(it);
            }
            baskets.put(new JSONObject()
                    .put("id", String.valueOf(o.id)).put("family", o.name).put("address", o.address)
                    .put("date", String.valueOf(o.date)).put("status_title", o.status)
                    .put("sum_price", String.valueOf(o.sum)).put("session", o.session).put("items", items));
        }
        return new JSONObject().put("baskets", baskets);
    }

    /** Purchased files: the file products of the user's paid orders, keyed "<order>_<product>". */
    private Map<String, JSONObject> purchases(String userId) throws JSONException {
        Map<String, JSONObject> out = new LinkedHashMap<>();
        for (Order o : userOrders(userId)) {
            if (!o.paid) continue;
            for (int i = 0; i < o.items.length(); i++) {
                JSONObject it = o.items.getJSONObject(i);
                JSONObject p = cat.products.get(it.getString("id"));
                if (!"file".equals(it.optString("type")) || p == null || !p.has("file")) continue;
                String id = o.id + "_" + p.getString("id");
                long size = p.getJSONObject("file").getLong("size");
                out.put(id, new JSONObject().put("id", id).put("product_id", p.getString("id"))
                        .put("product_title", p.getString("title")).put("date", String.valueOf(o.date))
                        .put("file_link", site + "/api/download?file=" + id)
                        .put("file_title", p.getJSONObject("file").getString("title"))
                        .put("size", size).put("size_title", (size + 1023) / 1024 + " KB"));
            }
        }
        return out;
    }

    private JSONObject files(Req r) throws JSONException {
        JSONObject u = user(r);
        if (u == null) {
            return err(1, LOGIN);
        }
        JSONArray items = new JSONArray();
        for (JSONObject f : purchases(u.getString("id")).values()) {
            items.put(f);
        }
        return new JSONObject().put("items", items);
    }

    private Reply download(Req r) throws JSONException {
        JSONObject u = user(r);
        JSONObject f = u == null ? null : purchases(u.getString("id")).get(r.get("file"));
        if (f == null) {
            return Reply.text(403, "application/json; charset=utf-8",
                    err(403, "دسترسی به این فایل ممکن نیست").toString());
        }
        byte[] head = ("%PDF-1.4\n% shop stand-in file: " + f.getString("file_title") + "\n").getBytes(StandardCharsets.US_ASCII);
        byte[] tail = "\n%%EOF\n".getBytes(StandardCharsets.US_ASCII);
        byte[] body = new byte[(int) Math.max(head.length + tail.length, f.getLong("size"))];
        Arrays.fill(body, (byte) ' ');
        System.arraycopy(head, 0, body, 0, head.length);
        System.arraycopy(tail, 0, body, body.length - tail.length, tail.length);
        return new Reply(200, "application/pdf", body);
    }

    // ------------------------------------------------------------------ comments, votes, alerts

    private JSONObject commentJson(JSONObject c) throws JSONException {
        int childs = 0;
        for (JSONObject x : comments) {
            if (x.getString("parent").equals(c.getString("id")) && x.optBoolean("approved")) childs++;
        }
        return new JSONObject().put("id", c.getString("id")).put("entry_id", c.getString("entry"))
                .put("author", c.getString("author")).put("date", String.valueOf(c.getLong("date")))
                .put("message", c.getString("message")).put("like", String.valueOf(c.getInt("like")))
                .put("deslike", String.valueOf(c.getInt("dislike"))).put("childs", String.valueOf(childs));
    }

    private JSONObject commentList(Req r) throws JSONException {
        String entry = r.get("entry_id");
        String parent = r.has("parent") ? r.get("parent") : "0";
        List<JSONObject> list = new ArrayList<>();
        for (JSONObject c : comments) {
            if (c.getString("entry").equals(entry) && c.getString("parent").equals(parent) && c.optBoolean("approved")) {
                list.add(c);
            }
        }
        JSONArray items = new JSONArray();
        if (!parent.equals("0")) {
            for (JSONObject c : list) items.put(commentJson(c));     // replies: all, oldest first
            return new JSONObject().put("total_count", list.size()).put("items", items);
        }
        if (list.isEmpty()) {
            return err(2003, "هنوز نظری ثبت نشده است");
        }
        Collections.reverse(list);
        for (JSONObject c : page(list, Math.max(1, intOr(r.get("page"), 1)), cat.pageSize)) {
            items.put(commentJson(c));
        }
        return new JSONObject().put("total_count", list.size()).put("items", items);
    }

    private JSONObject comment(Req r) throws JSONException {
        if (r.has("vote_comment")) {
            return vote(r);
        }
        if (!"1".equals(r.get("save_comment"))) {
            return err(1, "درخواست نامعتبر است");
        }
        String message = r.get("comment_message");
        if (message.length() < 2) {
            return err(1, "متن پیام را وارد کنید");
        }
        JSONObject u = user(r);
        String author = u != null ? (u.optString("nickname").isEmpty() ? u.getString("username") : u.getString("nickname"))
                : r.get("comment_author").isEmpty() ? "کاربر مهمان" : r.get("comment_author");
        if ("2104".equals(r.get("comment_module_code"))) {
            JSONObject c = new JSONObject().put("id", String.valueOf(nextId++)).put("subject", r.get("comment_subject"))
                    .put("author", author).put("email", r.get("comment_email")).put("message", message).put("date", now());
            contacts.add(c);
            System.out.println("[shopstub] contact message from " + author + ": " + message);
            return new JSONObject().put("saved", true).put("message_id", c.getString("id"));
        }
        String entry = r.get("comment_entry_id");
        if (!cat.products.containsKey(entry) && !cat.articles.containsKey(entry)) {
            return err(2, "مطلب مورد نظر یافت نشد");
        }
        String parent = r.get("comment_parent").isEmpty() ? "0" : r.get("comment_parent");
        for (JSONObject c : comments) {
            if (c.getString("entry").equals(entry) && c.getString("message").equals(message)
                    && (u != null ? c.getString("user").equals(u.getString("id")) : c.getString("author").equals(author))) {
                return err(2000, "این نظر قبلا ثبت شده است");
            }
        }
        JSONObject c = new JSONObject().put("id", String.valueOf(nextId++)).put("entry", entry)
                .put("module", r.get("comment_module_code")).put("parent", parent).put("author", author)
                .put("user", u == null ? "" : u.getString("id")).put("email", r.get("comment_email"))
                .put("message", message).put("date", now()).put("like", 0).put("dislike", 0)
                .put("approved", u != null);   // guests' comments wait for moderation
        comments.add(c);
        if (u == null) {
            return new JSONObject().put("comment_status", 0).put("comment_id", c.getString("id"));
        }
        return new JSONObject().put("comment_status", 1).put("comment_id", c.getString("id")).put("entry_id", entry)
                .put("comment_date", String.valueOf(c.getLong("date"))).put("comment_message", message);
    }

    private JSONObject vote(Req r) throws JSONException {
        JSONObject u = user(r);
        if (u == null) {
            return err(1, "برای رای دادن وارد حساب خود شوید");
        }
        JSONObject c = null;
        for (JSONObject x : comments) {
            if (x.getString("id").equals(r.get("vote_comment")) && x.optBoolean("approved")) c = x;
        }
        if (c == null) {
            return err(3, "نظر مورد نظر یافت نشد");
        }
        String type = r.get("vote_type");
        if (!type.equals("like") && !type.equals("dislike")) {
            return err(4, "نوع رای معتبر نیست");
        }
        if (!votes.add(u.getString("id") + ":" + c.getString("id"))) {
            return err(2000, "شما قبلا به این نظر رای داده‌اید");
        }
        c.put(type, c.getInt(type) + 1);
        return new JSONObject().put("vote", c.getInt(type)).put("vote_type", type);
    }

    private JSONObject alarm(Req r) throws JSONException {
        JSONObject p = cat.products.get(r.get("product_id"));
        if (p == null) {
            return err(2, "محصول مورد نظر یافت نشد");
        }
        String email = r.get("alert_email");
        String sms = digits(r.get("alert_sms"));
        String reg = r.get("alert_reg_id");
        if (email.isEmpty() && sms.isEmpty() && reg.isEmpty()) {
            return err(1, "یک راه ارتباطی برای اطلاع‌رسانی وارد کنید");
        }
        if (!email.isEmpty() && !validEmail(email)) {
            return err(4, "ایمیل معتبر نیست");
        }
        if (!sms.isEmpty() && !validMobile(sms)) {
            return err(5, "شماره موبایل معتبر نیست");
        }
        if (cat.status(p) == 1) {
            return err(3, "این کالا هم‌اکنون موجود است");
        }
        for (JSONObject a : alerts) {
            if (a.getString("product").equals(p.getString("id")) && a.getString("email").equals(email)
                    && a.getString("sms").equals(sms) && a.getString("reg_id").equals(reg)) {
                return new JSONObject().put("alert_id", a.getString("id"));
            }
        }
        JSONObject a = new JSONObject().put("id", String.valueOf(nextId++)).put("product", p.getString("id"))
                .put("email", email).put("sms", sms).put("reg_id", reg);
        alerts.add(a);
        return new JSONObject().put("alert_id", a.getString("id"));
    }

    // ------------------------------------------------------------------ site links

    /** Page info for a site URL (api.md §3.36): path like /product/3, /category/11, /article/101 ... */
    synchronized JSONObject pageInfo(String path, Map<String, String> query) {
        try {
            String[] parts = path.replaceAll("^/+|/+$", "").split("/");
            String kind = parts[0];
            String id = parts.length > 1 ? parts[1] : "";
            JSONObject it = new JSONObject();
            for (String k : new String[]{"type", "task", "page_id", "post_id", "module_code", "title", "brand_id",
                    "entry", "off", "order", "q", "sort", "special", "status"}) {
                it.put(k, "");      // every key present, so the client never meets a missing field
            }
            switch (kind) {
                case "":
                case "index":
                case "home":
                    return new JSONObject().put("items", it.put("type", "home").put("title", cat.info.optString("title")));
                case "category": {
                    JSONObject c = cat.categories.get(id);
                    if (c == null) break;
                    return new JSONObject().put("items", it.put("type", "module").put("module_code", "2102")
                            .put("page_id", id).put("post_id", "0").put("title", c.getString("title")));
                }
                case "product": {
                    JSONObject p = cat.products.get(id);
                    if (p == null) break;
                    return new JSONObject().put("items", it.put("type", "module").put("module_code", "2102")
                            .put("page_id", p.optString("category")).put("post_id", id).put("title", p.getString("title")));
                }
                case "article": {
                    JSONObject a = cat.articles.get(id);
                    if (a == null) break;
                    return new JSONObject().put("items", it.put("type", "module").put("module_code", "2101")
                            .put("post_id", id).put("title", a.getString("title")));
                }
                case "page": {
                    JSONObject pg = cat.pages.get(id);
                    if (pg == null) break;
                    return new JSONObject().put("items", it.put("type", "page").put("page_id", id).put("title", pg.getString("title")));
                }
                case "brand": {
                    JSONObject b = cat.brands.get(id);
                    if (b == null) break;
                    return new JSONObject().put("items", it.put("type", "task").put("task", "brand").put("brand_id", id)
                            .put("title", b.getString("name")));
                }
                case "search": {
                    String q = query.containsKey("q") ? query.get("q") : "";
                    return new JSONObject().put("items", it.put("type", "task").put("task", "search").put("q", q)
                            .put("title", q.isEmpty() ? "" : "جستجو: " + q));
                }
                case "offers":
                    return new JSONObject().put("items", it.put("type", "task").put("task", "search").put("off", "true")
                            .put("special", "false").put("sort", "price").put("order", "asc").put("title", "تخفیف‌ها"));
                default:
                    break;
            }
            return err(404, "صفحه مورد نظر یافت نشد");
        } catch (JSONException e) {
            return err(500, "خطای داخلی سرور");
        }
    }

    /** A plain HTML page for a site link opened without page2api (the stand-in's "website"). */
    synchronized Reply sitePage(String path) {
        JSONObject info = pageInfo(path, new HashMap<String, String>());
        JSONObject items = info.optJSONObject("items");
        if (items == null) {
            return page("یافت نشد", "<p>صفحه مورد نظر یافت نشد.</p>");
        }
        String title = items.optString("title");
        StringBuilder b = new StringBuilder("<p>" + html(cat.info.optString("title")) + "</p><ul>");
        if (items.optString("type").equals("home")) {
            for (JSONObject c : cat.categories.values()) {
                b.append("<li><a href=\"").append(site).append("/category/").append(c.optString("id")).append("\">")
                        .append(html(c.optString("title"))).append("</a></li>");
            }
        }
        b.append("</ul>");
        return page(title.isEmpty() ? cat.info.optString("title") : title, b.toString());
    }
}
