/*
 * Stand-in for the demo HTTPS server that Net talks to (not part of the apps): a small working
 * replacement, written from Net, Orders, Catalog and the three activities, using the JDK's own
 * HTTPS server and holding its state in memory. It serves POST /api/v1/demo with JSON bodies
 * {"action": ...}, authorised by "Authorization: Bearer <token>", one token per role.
 *
 * Start: mvn -q test-compile exec:java -Dexec.mainClass=cn.meldano.demo.stub.DemoServer -Dexec.classpathScope=test
 * Settings (system properties): port (default 8443), elder.token, staff.token, manager.token
 * (each [A-Za-z0-9_-]{32,160}; a missing one is made at random). The tokens are printed at start.
 * TLS uses the self-signed localhost certificate in stubs/localhost.p12; clients trust
 * stubs/trust.p12 (password meldano).
 */
package cn.meldano.demo.stub;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class DemoServer {
    static final int MAX_CENTS = 99_999_999;

    /** A refusal: the HTTP status and the error text sent as {"ok":false,"error":...}. */
    static final class Refused extends RuntimeException {
        final int status;
        Refused(int status, String error) { super(error); this.status = status; }
    }

    public final Map<String, String> tokens = new HashMap<>();   // token -> role
    private final Map<String, JSONObject> catalog = new LinkedHashMap<>();
    private final List<JSONObject> orders = new ArrayList<>();   // newest first
    private final Map<String, JSONObject> byRequest = new HashMap<>();
    private HttpsServer server;

    public DemoServer(String elder, String staff, String manager) {
        tokens.put(elder, "elder"); tokens.put(staff, "staff"); tokens.put(manager, "manager");
        service("care", "居家照护", 6800, 4500, true);
        service("bath", "助浴服务", 9800, 6500, true);
        service("clinic", "陪诊服务", 12800, 9000, true);
        service("cleaning", "助洁服务", 5800, 4000, true);
    }

    /** Listens on localhost at port (0 picks a free one) and returns the port. */
    public int start(int port, String keystore) throws Exception {
        KeyStore keys = KeyStore.getInstance("PKCS12");
        try (InputStream in = new FileInputStream(keystore)) { keys.load(in, "meldano".toCharArray()); }
        KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        kmf.init(keys, "meldano".toCharArray());
        SSLContext tls = SSLContext.getInstance("TLS");
        tls.init(kmf.getKeyManagers(), null, null);
        server = HttpsServer.create(new InetSocketAddress("localhost", port), 0);
        server.setHttpsConfigurator(new HttpsConfigurator(tls));
        server.createContext("/api/v1/demo", this::exchange);
        server.start();
        return server.getAddress().getPort();
    }

    public void stop() { server.stop(0); }

    private void exchange(HttpExchange x) throws IOException {
        int status = 200;
        JSONObject reply;
        try {
            if (!"POST".equals(x.getRequestMethod()) || !"/api/v1/demo".equals(x.getRequestURI().getPath()))
                throw new Refused(404, "未知接口");
            String auth = x.getRequestHeaders().getFirst("Authorization");
            String role = auth != null && auth.startsWith("Bearer ") ? tokens.get(auth.substring(7)) : null;
            if (role == null) throw new Refused(401, "连接码无效");
            JSONObject body;
            try { body = new JSONObject(new String(read(x.getRequestBody()), StandardCharsets.UTF_8)); }
            catch (JSONException e) { throw new Refused(400, "请求格式不正确"); }
            reply = handle(role, body).put("ok", true);
        } catch (Refused r) {
            status = r.status;
            reply = error(r.getMessage());
        } catch (JSONException e) {
            status = 400;
            reply = error("请求格式不正确");
        }
        byte[] bytes = reply.toString().getBytes(StandardCharsets.UTF_8);
        x.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        x.sendResponseHeaders(status, bytes.length);
        try (OutputStream out = x.getResponseBody()) { out.write(bytes); }
    }

    private static JSONObject error(String text) {
        try { return new JSONObject().put("ok", false).put("error", text); }
        catch (JSONException e) { throw new IllegalStateException(e); }
    }

    private static byte[] read(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[4096];
        for (int n; (n = in.read(buffer)) != -1; ) out.write(buffer, 0, n);
        return out.toByteArray();
    }

    public synchronized JSONObject handle(String role, JSONObject a) throws JSONException {
        String action = a.optString("action");
        switch (action) {
            case "session.check": return new JSONObject().put("role", role);
            case "catalog.list": return new JSONObject().put("catalog", new JSONArray(new ArrayList<>(catalog.values())));
            case "catalog.save": only(role, "manager"); return new JSONObject().put("item", save(a));
            case "orders.list": {
                JSONArray out = new JSONArray();
                for (JSONObject o : orders) out.put("staff".equals(role) ? view(o, false) : o);
                return new JSONObject().put("orders", out);
            }
            case "orders.add": only(role, "elder"); return new JSONObject().put("order", add(a));
            case "orders.change": only(role, "staff"); return new JSONObject().put("changed", change(a));
            case "settlements.list": {
                only(role, "manager");
                JSONArray out = new JSONArray();
                for (JSONObject o : orders) if ("DONE".equals(o.getString("status"))) out.put(view(o, true));
                return new JSONObject().put("orders", out);
            }
            case "settlements.mark": only(role, "manager"); return new JSONObject().put("changed", settle(a.optString("id")));
            default: throw new Refused(400, "未知操作");
        }
    }

    private static void only(String role, String allowed) {
        if (!allowed.equals(role)) throw new Refused(403, "当前角色无权执行此操作");
    }

    private JSONObject service(String id, String name, int cents, int payout, boolean active) {
        try {
            JSONObject item = new JSONObject().put("id", id).put("name", name).put("cents", cents)
                    .put("payoutCents", payout).put("active", active);
            catalog.put(id, item);
            return item;
        } catch (JSONException e) { throw new IllegalStateException(e); }
    }

    /** The same rules as Catalog.validate, validatePayout and Store.save. */
    private JSONObject save(JSONObject a) throws JSONException {
        String id = a.isNull("id") ? null : a.getString("id");
        String name = a.isNull("name") ? null : a.getString("name");
        int cents = a.getInt("cents"), payout = a.getInt("payoutCents");
        if (name == null || name.trim().isEmpty() || name.trim().length() > 20 || name.indexOf('\n') >= 0 || name.indexOf('\r') >= 0)
            throw new Refused(422, "项目名称请填写 1–20 个字");
        if (cents < 0 || cents > MAX_CENTS) throw new Refused(422, "价格超出范围");
        if (payout < 0 || payout > MAX_CENTS) throw new Refused(422, "人员报酬超出范围");
        String clean = name.trim();
        for (JSONObject old : catalog.values())
            if (!old.getString("id").equals(id) && old.getString("name").equalsIgnoreCase(clean))
                throw new Refused(409, "该项目名称已存在");
        if (id != null && !catalog.containsKey(id)) throw new Refused(404, "项目不存在，请刷新");
        if (id == null && catalog.size() >= 100) throw new Refused(422, "演示版最多支持 100 项服务");
        return service(id == null ? UUID.randomUUID().toString() : id, clean, cents, payout, a.getBoolean("active"));
    }

    private JSONObject add(JSONObject a) throws JSONException {
        String request = a.optString("requestId");
        if (request.isEmpty()) throw new Refused(400, "缺少预约请求标识");
        if (byRequest.containsKey(request)) return byRequest.get(request);
        JSONObject item = catalog.get(a.optString("serviceId"));
        if (item == null || !item.getBoolean("active") || item.getInt("cents") != a.getInt("priceCents"))
            throw new Refused(409, "项目或价格已更新，请确认后重新提交");
        JSONObject order = new JSONObject().put("id", UUID.randomUUID().toString())
                .put("service", item.getString("name")).put("time", a.getString("time"))
                .put("person", a.optString("person")).put("area", a.optString("area")).put("notes", a.optString("notes"))
                .put("status", "WAITING").put("priceCents", item.getInt("cents"))
                .put("payoutCents", item.getInt("payoutCents")).put("settled", false);
        orders.add(0, order);
        byRequest.put(request, order);
        return order;
    }

    /** Only WAITING to ACCEPTED and ACCEPTED to DONE, and only from the expected status. */
    private boolean change(JSONObject a) throws JSONException {
        String expected = a.optString("expected"), next = a.optString("next");
        if (!("WAITING".equals(expected) && "ACCEPTED".equals(next)) && !("ACCEPTED".equals(expected) && "DONE".equals(next)))
            return false;
        JSONObject order = find(a.optString("id"));
        if (order == null || !expected.equals(order.getString("status"))) return false;
        order.put("status", next);
        return true;
    }

    private boolean settle(String id) throws JSONException {
        JSONObject order = find(id);
        if (order == null || !"DONE".equals(order.getString("status")) || order.getBoolean("settled")
                || order.getInt("payoutCents") < 0) return false;
        order.put("settled", true);
        return true;
    }

    private JSONObject find(String id) throws JSONException {
        for (JSONObject o : orders) if (o.getString("id").equals(id)) return o;
        return null;
    }

    /** The protected view: no person and no price; a settlement view also drops area and notes. */
    private static JSONObject view(JSONObject o, boolean settlement) throws JSONException {
        JSONObject out = new JSONObject(o.toString()).put("person", "").put("priceCents", -1);
        if (settlement) out.put("area", "").put("notes", "");
        return out;
    }

    private static String token(String role) {
        String given = System.getProperty(role + ".token", "");
        return given.isEmpty() ? role + "_" + UUID.randomUUID().toString().replace("-", "") : given;
    }

    public static void main(String[] args) throws Exception {
        String elder = token("elder"), staff = token("staff"), manager = token("manager");
        for (String t : new String[] {elder, staff, manager})
            if (!t.matches("[A-Za-z0-9_-]{32,160}")) throw new IllegalArgumentException("bad token: " + t);
        DemoServer demo = new DemoServer(elder, staff, manager);
        int port = demo.start(Integer.getInteger("port", 8443), System.getProperty("keystore", "stubs/localhost.p12"));
        System.out.println("demo server at https://localhost:" + port);
        System.out.println("elder token:   " + elder);
        System.out.println("staff token:   " + staff);
        System.out.println("manager token: " + manager);
        Thread.currentThread().join();
    }
}
