/*
 * Shop server stand-in (for running and testing the app here; the shop's real web service can't be had):
 * the catalogue. Loads stubs/data/shop.json, config.xml and menu.xml, makes image and link URLs absolute,
 * and builds the JSON shapes the client parses for products, categories, brands and articles.
 */
package shopstub;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.CRC32;

final class Catalogue {
    final String site;          // e.g. http://127.0.0.1:18080
    final String stat;          // site + "/static"
    final long loadedAt = System.currentTimeMillis() / 1000L;
    final JSONObject data;
    final JSONObject info;
    final String menuXml;
    final String configXml;
    final int pageSize;

    final Map<String, JSONObject> products = new LinkedHashMap<>();
    final Map<String, JSONObject> categories = new LinkedHashMap<>();
    final Map<String, JSONObject> brands = new LinkedHashMap<>();
    final Map<String, JSONObject> articles = new LinkedHashMap<>();
    final Map<String, JSONObject> pages = new LinkedHashMap<>();
    final Map<String, JSONObject> states = new LinkedHashMap<>();
    final Map<String, String> cityState = new LinkedHashMap<>();   // city id -> state id
    final Map<String, String> cityName = new LinkedHashMap<>();

    Catalogue(File dir, String site) throws IOException, JSONException {
        this.site = site;
        this.stat = site + "/static";
        String text = read(new File(dir, "shop.json")).replace("{static}", stat).replace("{site}", site);
        data = new JSONObject(text);
        info = data.getJSONObject("site");
        menuXml = read(new File(dir, "menu.xml"));
        configXml = read(new File(dir, "config.xml"));
        Matcher m = Pattern.compile("number_item_page=\"(\\d+)\"").matcher(configXml);
        pageSize = m.find() ? Math.max(1, Integer.parseInt(m.group(1))) : 10;

        index("products", products);
        index("categories", categories);
        index("brands", brands);
        index("articles", articles);
        index("html_pages", pages);
        index("states", states);
        for (JSONObject st : states.values()) {
            JSONArray cities = st.getJSONArray("cities");
            for (int i = 0; i < cities.length(); i++) {
                cityState.put(cities.getJSONObject(i).getString("id"), st.getString("id"));
                cityName.put(cities.getJSONObject(i).getString("id"), cities.getJSONObject(i).getString("name"));
            }
        }
        for (JSONObject p : products.values()) {
            p.put("date", daysAgo(p.optInt("days_ago")));
        }
        for (JSONObject a : articles.values()) {
            a.put("date", daysAgo(a.optInt("days_ago")));
        }
    }

    private void index(String key, Map<String, JSONObject> into) throws JSONException {
        JSONArray arr = data.getJSONArray(key);
        for (int i = 0; i < arr.length(); i++) {
            into.put(arr.getJSONObject(i).getString("id"), arr.getJSONObject(i));
        }
    }

    static String read(File f) throws IOException {
        return new String(Files.readAllBytes(f.toPath()), StandardCharsets.UTF_8);
    }

    long daysAgo(int days) {
        return loadedAt - days * 86400L;
    }

    static String stamp(String text) {
        CRC32 crc = new CRC32();
        crc.update(text.getBytes(StandardCharsets.UTF_8));
        return Long.toHexString(crc.getValue());
    }

    List<JSONObject> list(String key) throws JSONException {
        List<JSONObject> out = new ArrayList<>();
        JSONArray arr = data.getJSONArray(key);
        for (int i = 0; i < arr.length(); i++) {
            out.add(arr.getJSONObject(i));
        }
        return out;
    }

    // ---- categories ----

    /** The category and every category below it. */
    List<String> subtree(String id) {
        List<String> out = new ArrayList<>();
        out.add(id);
        for (int i = 0; i < out.size(); i++) {
            for (JSONObject c : categories.values()) {
                if (c.optString("parent").equals(out.get(i))) {
                    out.add(c.optString("id"));
                }
            }
        }
        return out;
    }

    JSONObject pageItem(JSONObject c) throws JSONException {
        return new JSONObject()
                .put("id", c.getString("id"))
                .put("title", c.getString("title"))
                .put("menu_title", c.optString("menu_title"))
                .put("image", stat + "/" + c.getString("image"))
                .put("module", "2102")
                .put("order", c.optString("order", "0"))
                .put("parent", c.optString("parent", "0"));
    }

    // ---- products ----

    int status(JSONObject p) {
        return p.optInt("status");
    }

    boolean isFile(JSONObject p) {
        return "file".equals(p.optString("type"));
    }

    String productImageBase() {
        return stat + "/img/products/";
    }

    String thumb(JSONObject p) {
        return productImageBase() + p.optString("image");
    }

    JSONObject variant(JSONObject p, String variantId) throws JSONException {
        JSONArray vs = p.getJSONArray("variants");
        for (int i = 0; i < vs.length(); i++) {
            if (vs.getJSONObject(i).getString("id").equals(variantId)) {
                return vs.getJSONObject(i);
            }
        }
        return null;
    }

    /** Shown price: a product with variants shows its first variant's price. */
    long price(JSONObject p) throws JSONException {
        JSONArray vs = p.getJSONArray("variants");
        return vs.length() > 0 ? vs.getJSONObject(0).getLong("price") : p.getLong("price");
    }

    long oldPrice(JSONObject p) throws JSONException {
        JSONArray vs = p.getJSONArray("variants");
        return vs.length() > 0 ? vs.getJSONObject(0).optLong("old_price") : p.optLong("old_price");
    }

    boolean discounted(JSONObject p) throws JSONException {
        return oldPrice(p) > price(p) && price(p) > 0;
    }

    /** One row of a product list (§3.8 / wish list). */
    JSONObject listItem(JSONObject p) throws JSONException {
        return new JSONObject()
                .put("id", p.getString("id"))
                .put("title", p.getString("title"))
                .put("thumb", thumb(p))
                .put("price", String.valueOf(price(p)))
                .put("old_price", String.valueOf(oldPrice(p)))
                .put("product_status", status(p));
    }

    String productUrl(JSONObject p) {
        return site + "/product/" + p.optString("id");
    }

    String brandName(JSONObject p) {
        JSONObject b = brands.get(p.optString("brand"));
        return b == null ? "" : b.optString("name");
    }

    /** items[0] of the product page (§3.9). */
    JSONObject productPage(JSONObject p) throws JSONException {
        JSONArray images = new JSONArray();
        JSONArray src = p.getJSONArray("images");
        for (int i = 0; i < src.length(); i++) {
            images.put(new JSONObject().put("image", src.getString(i)));
        }
        JSONArray attrs = new JSONArray();
        JSONArray a = p.getJSONArray("attributes");
        for (int i = 0; i < a.length(); i++) {
            JSONObject at = a.getJSONObject(i);
            attrs.put(new JSONObject()
                    .put("label", at.getString("label"))
                    .put("order", String.valueOf(i + 1))
                    .put("type", at.getString("type"))
                    .put("value", at.getString("value")));
        }
        JSONArray variants = new JSONArray();
        JSONArray v = p.getJSONArray("variants");
        for (int i = 0; i < v.length(); i++) {
            JSONObject var = v.getJSONObject(i);
            variants.put(new JSONObject()
                    .put("id", var.getString("id"))
                    .put("title", var.getString("title"))
                    .put("price", String.valueOf(var.getLong("price")))
                    .put("old_price", String.valueOf(var.optLong("old_price")))
                    .put("status", var.getBoolean("status")));
        }
        JSONObject out = new JSONObject()
                .put("id", p.getString("id"))
                .put("title", p.getString("title"))
                .put("text", p.optString("text"))
                .put("price", String.valueOf(price(p)))
                .put("old_price", String.valueOf(oldPrice(p)))
                .put("url", productUrl(p))
                .put("thumb", thumb(p))
                .put("product_status", String.valueOf(status(p)))
                .put("video", p.has("video") ? p.getString("video") : "null")
                .put("warehouse_code", p.optString("code"))
                .put("image", p.getString("image"))
                .put("image_url", productImageBase())
                .put("images", images)
                .put("attributes", attrs)
                .put("variants", variants)
                .put("brand", brandName(p))
                .put("page_id", p.optString("category"));
        if (p.has("unit")) {
            out.put("unit", p.getString("unit"));
        }
        return out;
    }

    JSONObject dimension() throws JSONException {
        return new JSONObject()
                .put("thumb", new JSONObject().put("x", 300).put("y", 300))
                .put("normal", new JSONObject().put("x", 600).put("y", 600));
    }

    // ---- brands, articles ----

    String brandImageBase() {
        return stat + "/img/brands/";
    }

    String articleImageBase() {
        return stat + "/img/articles/";
    }

    JSONObject articleItem(JSONObject a, boolean full) throws JSONException {
        JSONObject o = new JSONObject()
                .put("id", a.getString("id"))
                .put("title", a.getString("title"))
                .put("thumb", articleImageBase() + a.getString("image"))
                .put("date", String.valueOf(a.getLong("date")))
                .put("hit", String.valueOf(a.optInt("hit")));
        if (full) {
            o.put("subtitle", a.optString("subtitle")).put("text", a.optString("text"));
        }
        return o;
    }

    // ---- places ----

    String placeText(String stateId, String cityId, String address) {
        JSONObject st = states.get(stateId);
        String s = st == null ? "" : st.optString("name");
        String c = cityName.containsKey(cityId) ? cityName.get(cityId) : "";
        StringBuilder b = new StringBuilder(s);
        if (!c.isEmpty()) {
            b.append(b.length() > 0 ? "، " : "").append(c);
        }
        if (address != null && !address.isEmpty()) {
            b.append(b.length() > 0 ? "، " : "").append(address);
        }
        return b.toString();
    }
}
