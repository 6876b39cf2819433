/*
 * Shop server stand-in: a small working replacement for the shop's web service (which can't be had), for
 * running and testing the app here. NanoHTTPD on 127.0.0.1:18080 serving
 *   /api/<endpoint>...   the JSON/XML API the client calls (ShopApi; shapes per ../shared/notes/api.md),
 *   /static/...          one placeholder PNG for any image path,
 *   any other path       site links: page-info JSON with page2api=1 (api.md §3.36), else a plain HTML page.
 * Data: stubs/data/shop.json, config.xml, menu.xml (found via -Dshopstub.data, ./stubs/data, or upwards from
 * this class's location).
 *
 * Use from tests: ShopServer server = ShopServer.launch();   // in-process, idempotent
 *                 server.lastSmsCode("09120000000");         // the SMS code it "sent"
 *                 server.reset();                            // back to the seed data
 * Alone:          java -cp <test class path> shopstub.ShopServer [port]
 */
package shopstub;

import fi.iki.elonen.NanoHTTPD;

import org.json.JSONObject;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.zip.CRC32;
import java.util.zip.DeflaterOutputStream;

public final class ShopServer extends NanoHTTPD {
    public static final int DEFAULT_PORT = 18080;

    private static ShopServer shared;
    private static final byte[] PNG = placeholderPng(64, 64, 0xDD, 0xDD, 0xDD);

    private final ShopApi api;

    public ShopServer() {
        this(DEFAULT_PORT);
    }

    public ShopServer(int port) {
        super("127.0.0.1", port);
        api = new ShopApi(dataDir(), "http://127.0.0.1:" + port);
    }

    /** Starts the shared in-process server on the default port, or returns it if it is already running. */
    public static ShopServer launch() {
        return launch(DEFAULT_PORT);
    }

    public static synchronized ShopServer launch(int port) {
        if (shared != null && shared.isAlive()) {
            return shared;
        }
        ShopServer server = new ShopServer(port);
        try {
            server.start(NanoHTTPD.SOCKET_READ_TIMEOUT, true);
        } catch (IOException e) {
            if (!answersAsStandIn(port)) {
                throw new IllegalStateException("shop stand-in: cannot listen on 127.0.0.1:" + port, e);
            }
            // Another copy (other classloader or process) already serves this port: use that one.
            // lastSmsCode still works through the JVM-wide record; reset() only resets this copy.
            System.out.println("[shopstub] 127.0.0.1:" + port + " is already served by a shop stand-in");
            return server;
        }
        shared = server;
        return server;
    }

    private static boolean answersAsStandIn(int port) {
        try {
            java.net.HttpURLConnection c = (java.net.HttpURLConnection)
                    new java.net.URL("http://127.0.0.1:" + port + "/api/info").openConnection();
            c.setConnectTimeout(2000);
            c.setReadTimeout(5000);
            try (InputStream in = c.getInputStream()) {
                ByteArrayOutputStream out = new ByteArrayOutputStream();
                byte[] buf = new byte[4096];
                for (int n; (n = in.read(buf)) > 0; ) {
                    out.write(buf, 0, n);
                }
                return new String(out.toByteArray(), StandardCharsets.UTF_8).contains("\"update_version\"");
            } finally {
                c.disconnect();
            }
        } catch (IOException e) {
            return false;
        }
    }

    /** Stops the shared server, if any. */
    public static synchronized void shutdown() {
        if (shared != null) {
            shared.stop();
            shared = null;
        }
    }

    /** The 4-digit code the last SMS login request for this mobile would have sent, or null. */
    public String lastSmsCode(String mobile) {
        return api.lastSmsCode(mobile);
    }

    /** The messages sent through the contact form, oldest first. */
    public List<JSONObject> contacts() {
        return api.contacts();
    }

    /** The registration ids of the devices that reported a message as seen. */
    public Set<String> seenBy(String messageId) {
        return api.seenBy(messageId);
    }

    /** The data file as loaded (shop.json), for tests that change the catalogue or site info. */
    public JSONObject data() {
        return api.data();
    }

    /** Drops all state (users' keys, baskets, orders, ...) and reloads the data files. */
    public void reset() {
        api.reset();
    }

    public static void main(String[] args) throws IOException {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : DEFAULT_PORT;
        ShopServer server = new ShopServer(port);
        server.start(NanoHTTPD.SOCKET_READ_TIMEOUT, false);
        System.out.println("[shopstub] shop stand-in on http://127.0.0.1:" + port + "/api/ (data " + dataDir() + ")");
    }

    static File dataDir() {
        String prop = System.getProperty("shopstub.data");
        if (prop != null && !prop.isEmpty()) {
            return new File(prop);
        }
        File here = new File(System.getProperty("user.dir"), "stubs/data");
        if (new File(here, "shop.json").isFile()) {
            return here;
        }
        try {
            File f = new File(ShopServer.class.getProtectionDomain().getCodeSource().getLocation().toURI());
            for (; f != null; f = f.getParentFile()) {
                File d = new File(f, "stubs/data");
                if (new File(d, "shop.json").isFile()) {
                    return d;
                }
            }
        } catch (Exception ignored) {
            // fall through
        }
        return here;
    }

    @Override
    protected boolean useGzipWhenAccepted(Response r) {
        return false;
    }

    @Override
    public Response serve(IHTTPSession session) {
        String uri = session.getUri();
        String query = session.getQueryParameterString();
        try {
            Map<String, String> body = new LinkedHashMap<>();
            byte[] raw = null;
            if (session.getMethod() == Method.POST || session.getMethod() == Method.PUT) {
                String type = session.getHeaders().get("content-type");
                if (type != null && type.toLowerCase(Locale.ROOT).startsWith("multipart/form-data")) {
                    // Text parts carry no charset; without one NanoHTTPD would decode them as ASCII.
                    if (!type.toLowerCase(Locale.ROOT).contains("charset")) {
                        session.getHeaders().put("content-type", type + "; charset=UTF-8");
                    }
                    session.parseBody(new HashMap<String, String>());
                    for (Map.Entry<String, List<String>> e : session.getParameters().entrySet()) {
                        if (!e.getValue().isEmpty()) {
                            body.put(e.getKey(), e.getValue().get(e.getValue().size() - 1));
                        }
                    }
                } else {
                    raw = readBody(session);
                    if (type != null && type.toLowerCase(Locale.ROOT).startsWith("application/x-www-form-urlencoded")
                            && !uri.contains("phone_detect")) {
                        parseQuery(new String(raw, StandardCharsets.UTF_8), body);
                    }
                }
            }
            if (uri.startsWith("/api/")) {
                // api.md §1.5: replace every '?' with '&' and split at the first '&'
                String rest = (uri.substring(5) + (query == null ? "" : "?" + query)).replace('?', '&');
                int amp = rest.indexOf('&');
                String path = (amp < 0 ? rest : rest.substring(0, amp)).replaceAll("/+$", "");
                Map<String, String> params = new LinkedHashMap<>();
                if (amp >= 0) {
                    parseQuery(rest.substring(amp + 1), params);
                }
                for (Map.Entry<String, String> e : body.entrySet()) {
                    if (!params.containsKey(e.getKey())) {
                        params.put(e.getKey(), e.getValue());
                    }
                }
                ShopApi.Reply reply = api.route(new ShopApi.Req(path, params, raw));
                log(session, path, reply);
                return respond(reply);
            }
            if (uri.startsWith("/static/")) {
                String name = uri.toLowerCase(Locale.ROOT);
                if (name.matches(".*\\.(png|jpe?g|gif|webp|bmp)$")) {
                    return respond(new ShopApi.Reply(200, "image/png", PNG));
                }
                return respond(ShopApi.Reply.text(404, "text/plain; charset=utf-8", "not found"));
            }
            Map<String, String> params = new LinkedHashMap<>();
            if (query != null) {
                parseQuery(query, params);
            }
            if ("1".equals(params.get("page2api"))) {
                JSONObject info = api.pageInfo(uri, params);
                return respond(ShopApi.Reply.json(info));
            }
            return respond(api.sitePage(uri));
        } catch (Exception e) {
            System.err.println("[shopstub] " + uri + ": " + e);
            return respond(ShopApi.Reply.text(500, "application/json; charset=utf-8",
                    ShopApi.err(500, "خطای داخلی سرور").toString()));
        }
    }

    private static void log(IHTTPSession session, String path, ShopApi.Reply reply) {
        if (Boolean.getBoolean("shopstub.quiet")) {
            return;
        }
        String text = reply.mime.startsWith("application/json") ? reply.text() : reply.mime;
        if (text.length() > 160) {
            text = text.substring(0, 160) + "...";
        }
        System.out.println("[shopstub] " + session.getMethod() + " " + path + " -> " + reply.status + " " + text);
    }

    private static Response respond(ShopApi.Reply reply) {
        Response.IStatus status = Response.Status.lookup(reply.status);
        if (status == null) {
            status = Response.Status.INTERNAL_ERROR;
        }
        Response res = newFixedLengthResponse(status, reply.mime, new ByteArrayInputStream(reply.body), reply.body.length);
        res.addHeader("Cache-Control", "no-cache, no-store");
        return res;
    }

    private static byte[] readBody(IHTTPSession session) throws IOException {
        String len = session.getHeaders().get("content-length");
        int n = 0;
        try {
            n = len == null ? 0 : Integer.parseInt(len.trim());
        } catch (NumberFormatException ignored) {
            n = 0;
        }
        byte[] buf = new byte[Math.max(0, n)];
        InputStream in = session.getInputStream();
        new DataInputStream(in).readFully(buf);
        return buf;
    }

    /** a=b&c=d into the map (later keys win); values URL-decoded when they decode cleanly. */
    static void parseQuery(String q, Map<String, String> into) {
        for (String part : q.split("&")) {
            if (part.isEmpty()) {
                continue;
            }
            int eq = part.indexOf('=');
            String k = eq < 0 ? part : part.substring(0, eq);
            String v = eq < 0 ? "" : part.substring(eq + 1);
            into.put(decode(k), decode(v));
        }
    }

    private static String decode(String s) {
        try {
            return URLDecoder.decode(s, "UTF-8");
        } catch (UnsupportedEncodingException | IllegalArgumentException e) {
            return s;
        }
    }

    /** A solid-colour RGB PNG, built by hand (signature, IHDR, IDAT, IEND). */
    static byte[] placeholderPng(int w, int h, int r, int g, int b) {
        try {
            ByteArrayOutputStream rows = new ByteArrayOutputStream();
            try (DeflaterOutputStream z = new DeflaterOutputStream(rows)) {
                for (int y = 0; y < h; y++) {
                    z.write(0);
                    for (int x = 0; x < w; x++) {
                        z.write(r);
                        z.write(g);
                        z.write(b);
                    }
                }
            }
            ByteArrayOutputStream png = new ByteArrayOutputStream();
            png.write(new byte[]{(byte) 0x89, 'P', 'N', 'G', '\r', '\n', 0x1a, '\n'});
            ByteArrayOutputStream ihdr = new ByteArrayOutputStream();
            writeInt(ihdr, w);
            writeInt(ihdr, h);
            ihdr.write(new byte[]{8, 2, 0, 0, 0});
            chunk(png, "IHDR", ihdr.toByteArray());
            chunk(png, "IDAT", rows.toByteArray());
            chunk(png, "IEND", new byte[0]);
            return png.toByteArray();
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
    }

    private static void chunk(ByteArrayOutputStream out, String type, byte[] data) throws IOException {
        writeInt(out, data.length);
        byte[] t = type.getBytes(StandardCharsets.US_ASCII);
        out.write(t);
        out.write(data);
        CRC32 crc = new CRC32();
        crc.update(t);
        crc.update(data);
        writeInt(out, (int) crc.getValue());
    }

    private static void writeInt(ByteArrayOutputStream out, int v) {
        out.write(v >>> 24);
        out.write(v >>> 16);
        out.write(v >>> 8);
        out.write(v);
    }
}
