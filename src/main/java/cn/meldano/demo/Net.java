/*
 * Connects the app to one HTTPS endpoint and keeps an in-memory copy of the server's lists. setup
 * shows a dialog that checks an address and a role code, verifies them with the server, and only
 * then saves both. call and callRaw post JSON bodies built by args. run executes that work on the
 * single WIRE thread and hands the result back to the UI thread. fetchAll replaces CACHE
 * wholesale, while put and update patch one list as JSON text, all under CACHE_LOCK. requestId and
 * clearRequest persist one identifier, so resending an identical request body reuses it.
 */
package cn.meldano.demo;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.text.InputType;
import android.util.Base64;
import android.view.View;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.SocketTimeoutException;
import java.net.URI;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLException;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class Net {
    /**
     * On success run passes the task's value with a null error; on failure value is null and error
     * holds the exception.
     */
    public interface Done<T> { void done(T value, Exception error); }
    /**
     * 4 MiB, or 4,194,304 bytes; read throws IOException beyond this, which callRaw reports as a
     * connection failure.
     */
    private static final int RESPONSE_MAX = 4 * 1024 * 1024;
    private static final String DEFAULT_BASE = Distribution.DEFAULT_ENDPOINT;
    /**
     * One worker thread, so every task passed to run executes strictly in submission order, never
     * concurrently.
     */
    private static final ExecutorService WIRE = Executors.newSingleThreadExecutor();
    private static final Object CACHE_LOCK = new Object();
    /**
     * Maps a list name such as "orders" to that list's JSON array text; cache returns "[]" for an
     * absent key.
     */
    private static final Map<String, String> CACHE = new HashMap<>();

    private Net() {}

    /**
     * The result must equal the role the server reports in session.check; any other package name
     * throws, so setup and fetchAll fail on an unrecognized build.
     */
    private static String role(Context context) {
        switch (context.getPackageName()) {
            case Orders.ELDER: return "elder";
            case Orders.STAFF: return "staff";
            case Catalog.MANAGER: return "manager";
            default: throw new IllegalStateException("无法识别当前客户端");
        }
    }
    private static SharedPreferences prefs(Context c) { return c.getSharedPreferences("meldano_server_v1", Context.MODE_PRIVATE); }
    public static boolean online() { return Distribution.ONLINE; }
    /**
     * True only when both a base address and a token are stored; the empty defaults make a fresh
     * install unpaired.
     */
    public static boolean paired(Context c) {
        SharedPreferences p = prefs(c);
        return online() && !p.getString("base", "").isEmpty() && !p.getString("token", "").isEmpty();
    }

    /**
     * The callback is dropped if host is finishing or destroyed when the post arrives, so done
     * cannot be relied on for cleanup.
     */
    public static <T> void run(Activity host, Callable<T> task, Done<T> done) {
        WIRE.execute(() -> {
            T value = null;
            Exception caught;
            try { value = task.call(); caught = null; }
            catch (Exception e) { caught = e; }
            final T result = value;
            final Exception failure = caught;
            new Handler(Looper.getMainLooper()).post(() -> {
                if (!host.isFinishing() && !host.isDestroyed()) done.done(result, failure);
            });
        });
    }

    public static void setup(Activity host, Runnable connected) {
        if (!online()) return;
        SharedPreferences p = prefs(host);
        LinearLayout body = new LinearLayout(host); body.setOrientation(LinearLayout.VERTICAL);
        // Converts 20dp to pixels; density 2.0 gives 40px at the sides and 20px at the top.
        int pad = (int) (20 * host.getResources().getDisplayMetrics().density); body.setPadding(pad, pad / 2, pad, 0);
        TextView note = new TextView(host);
        note.setText("输入部署方提供的 HTTPS 地址和当前角色的专用连接码。仅供演示，请勿填写真实老人信息。");
        body.addView(note);
        EditText base = new EditText(host); base.setSingleLine(true); base.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_URI);
        base.setHint("https://你的服务器域名"); base.setText(p.getString("base", DEFAULT_BASE)); body.addView(base);
        EditText token = new EditText(host); token.setSingleLine(true); token.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD); token.setHint("角色连接码"); body.addView(token);
        TextView error = new TextView(host); body.addView(error);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) token.setImportantForAutofill(View.IMPORTANT_FOR_AUTOFILL_NO);
        // Both buttons get null listeners and the positive one is rebound on show, because a
        // builder listener would dismiss the dialog before a failed check could keep it open.
        AlertDialog dialog = new AlertDialog.Builder(host).setTitle("连接服务器").setView(body)
            .setNegativeButton("取消", null).setPositiveButton("验证并连接", null).create();
        dialog.setOnShowListener(d -> dialog.getButton(AlertDialog.BUTTON_POSITIVE).setOnClickListener(v -> {
            // Address and code are validated locally first; a bad value shows its message in error
            // and returns without any network call.
            final String normalized, pairing = token.getText().toString().trim();
            try {
                normalized = base(base.getText().toString());
                validateToken(pairing);
            } catch (IllegalArgumentException e) { error.setText(e.getMessage()); return; }
            // Disabling both buttons and cancelling blocks a second verification or a dismissal
            // while the background check runs.
            dialog.getButton(AlertDialog.BUTTON_POSITIVE).setEnabled(false);
            dialog.getButton(AlertDialog.BUTTON_NEGATIVE).setEnabled(false);
            dialog.setCancelable(false); error.setText("正在验证连接…");
            run(host, () -> {
                // Uses the unsaved values directly, so nothing is stored unless the server accepts
                // the code and reports the matching role.
                JSONObject session = callRaw(normalized, pairing, args("session.check"));
                if (!role(host).equals(session.optString("role"))) throw new IllegalArgumentException("连接码的角色与当前 APK 不匹配");
                // Saving and clearing the cache share the lock used by put, update and fetchAll,
                // so none of them interleaves with the switch; the pending request id is dropped
                // as well.
                synchronized (CACHE_LOCK) {
                    // 两项配置作为一个验证成果原子提交；半保存会造成地址和连接码不匹配。
                    if (!p.edit().putString("base", normalized).putString("token", pairing)
                        .remove("pendingFingerprint").remove("pendingOrderId")
                        .commit())
                        throw new IllegalStateException("无法保存连接设置");
                    CACHE.clear();
                }
                return true;
            }, (ok, failure) -> {
                // A null message falls back to a generic text, and the buttons and cancel are
                // restored so the user can retry.
                if (failure != null) {
                    error.setText(failure.getMessage() == null ? "连接失败" : failure.getMessage());
                    dialog.getButton(AlertDialog.BUTTON_POSITIVE).setEnabled(true);
                    dialog.getButton(AlertDialog.BUTTON_NEGATIVE).setEnabled(true);
                    dialog.setCancelable(true);
                } else { dialog.dismiss(); Toast.makeText(host, "服务器已连接", Toast.LENGTH_SHORT).show(); connected.run(); }
            });
        }));
        dialog.show();
    }

    private static String base(String raw) {
        try {
            URI u = new URI(raw.trim());
            String path = u.getRawPath();
            if (!"https".equals(u.getScheme()) || u.getHost() == null || u.getRawUserInfo() != null
                || u.getRawQuery() != null || u.getRawFragment() != null
                || (path != null && !path.isEmpty() && !"/".equals(path)) || u.getPort() == 0 || u.getPort() > 65535)
                throw new IllegalArgumentException();
            return "https://" + u.getRawAuthority();
        } catch (Exception e) { throw new IllegalArgumentException("请输入有效的 HTTPS 地址（不附路径或账号）"); }
    }

    private static void validateToken(String token) {
        // 32 to 160 letters, digits, underscores or hyphens; setup trims the input before this
        // check.
        if (!token.matches("[A-Za-z0-9_-]{32,160}"))
            throw new IllegalArgumentException("请输入当前角色的有效连接码");
    }

    /**
     * pairs alternates key and value: a non-String key throws ClassCastException and an odd count
     * overruns the array. A null value is sent as JSON null, so args("x", "id", null) yields
     * {"action":"x","id":null}.
     */
    static JSONObject args(String action, Object... pairs) {
        try {
            JSONObject out = new JSONObject().put("action", action);
            for (int i = 0; i < pairs.length; i += 2) {
                String key = (String) pairs[i];
                Object value = pairs[i + 1];
                out.put(key, value == null ? JSONObject.NULL : value);
            }
            return out;
        } catch (JSONException e) { throw new IllegalStateException("无法编码请求", e); }
    }

    /**
     * Rereads the saved settings on every call, so a completed setup applies to the next request.
     */
    static JSONObject call(Context c, JSONObject body) {
        if (!paired(c)) throw new IllegalStateException("请先连接服务器");
        SharedPreferences p = prefs(c);
        return callRaw(p.getString("base", ""), p.getString("token", ""), body);
    }

    private static JSONObject callRaw(String base, String token, JSONObject body) {
        // Refuses the main thread; callers must go through run or another background thread.
        if (Looper.myLooper() == Looper.getMainLooper()) throw new IllegalStateException("请从后台任务访问服务器");
        HttpsURLConnection c = null;
        try {
            c = (HttpsURLConnection) new URL(base + "/api/v1/demo").openConnection();
            // Redirects are not followed, so a 3xx status reaches the "server unavailable" branch
            // below.
            c.setInstanceFollowRedirects(false); c.setConnectTimeout(6500); c.setReadTimeout(8000);
            c.setRequestMethod("POST"); c.setDoOutput(true); c.setRequestProperty("Authorization", "Bearer " + token);
            c.setRequestProperty("Content-Type", "application/json; charset=utf-8");
            // Fixed-length mode sends exactly bytes.length as the body size.
            byte[] bytes = body.toString().getBytes(StandardCharsets.UTF_8); c.setFixedLengthStreamingMode(bytes.length);
            try (OutputStream out = c.getOutputStream()) { out.write(bytes); }
            int status = c.getResponseCode();
            // Statuses of 400 and above are read from the error stream, so their JSON error text
            // can be shown; a missing stream reads as "".
            String text = read(status < 400 ? c.getInputStream() : c.getErrorStream());
            if (status == 401) throw new SecurityException("连接码无效或已撤销，请重新连接");
            // 401 alone becomes a SecurityException; the listed statuses are parsed as JSON, and
            // any other, such as 500 or 302, reports the HTTP code.
            if (status != 200 && status != 400 && status != 403 && status != 404 && status != 409 && status != 413 && status != 422 && status != 429)
                throw new IllegalStateException("服务器暂不可用（HTTP " + status + "）");
            JSONObject reply = new JSONObject(text);
            // A non-200 status or a missing or false "ok" is rejected with the server's error
            // text; a 409 carrying a 200-character error shows the generic message instead.
            if (status != 200 || !reply.optBoolean("ok", false)) {
                String error = reply.optString("error", "服务器未接受此操作");
                throw new IllegalArgumentException(error.length() <= 160 ? error : "服务器未接受此操作");
            }
            return reply;
        } catch (SSLException e) { throw new IllegalStateException("HTTPS 证书校验未通过，请核对服务器地址", e); }
        catch (SocketTimeoutException e) { throw new IllegalStateException("连接超时，请检查网络后重试", e); }
        catch (IOException e) { throw new IllegalStateException("无法连接服务器，请检查网络和 HTTPS 地址", e); }
        catch (JSONException e) { throw new IllegalStateException("服务器响应格式不匹配", e); }
        finally { if (c != null) c.disconnect(); }
    }
    /**
     * Reads in 4096-byte chunks and checks the running size before each write, so memory never
     * exceeds the cap plus one chunk.
     */
    private static String read(InputStream in) throws IOException { if (in == null) return ""; try (InputStream stream = in; ByteArrayOutputStream out = new ByteArrayOutputStream()) { byte[] buffer = new byte[4096]; for (int count; (count = stream.read(buffer)) != -1; ) { if (out.size() + count > RESPONSE_MAX) throw new IOException("response too large"); out.write(buffer, 0, count); } return new String(out.toByteArray(), StandardCharsets.UTF_8); } }

    /**
     * Returns "[]" when the key is absent, so callers can always parse an array.
     */
    static String cache(String key) { synchronized (CACHE_LOCK) { return CACHE.containsKey(key) ? CACHE.get(key) : "[]"; } }
    /**
     * Throws when the key is missing or its value is not an object.
     */
    static JSONObject object(JSONObject item, String key) {
        JSONObject nested = item.optJSONObject(key);
        if (nested == null) throw new IllegalStateException("服务器响应缺少 " + key);
        return nested;
    }
    private static JSONArray array(JSONObject item, String key) { JSONArray out = item.optJSONArray(key); if (out == null) throw new IllegalStateException("服务器响应缺少 " + key); return out; }
    /**
     * Does nothing when unpaired and performs blocking calls, so it must run off the main thread.
     * Staff skip the catalog; manager loads settlements from the "orders" field, other roles load
     * orders. All lists are fetched before the swap, so any failure leaves the previous cache
     * intact.
     */
    public static void fetchAll(Context c) {
        if (!online() || !paired(c)) return;
        Map<String, String> next = new HashMap<>();
        String r = role(c);
        if (!"staff".equals(r)) next.put("catalog", array(call(c, args("catalog.list")), "catalog").toString());
        if ("manager".equals(r)) next.put("settlements", array(call(c, args("settlements.list")), "orders").toString());
        else next.put("orders", array(call(c, args("orders.list")), "orders").toString());
        synchronized (CACHE_LOCK) { CACHE.clear(); CACHE.putAll(next); }
    }
    /**
     * An item with a matching id replaces the old one in place; a new item goes first for "orders"
     * and last otherwise. Every cached entry and item needs a string "id", or the JSONException
     * becomes IllegalStateException. The nested lock in cache is reentrant.
     */
    static void put(String key, JSONObject item) {
        synchronized (CACHE_LOCK) {
            try {
                JSONArray source = new JSONArray(cache(key));
                JSONArray result = new JSONArray();
                boolean replaced = false;
                for (int i = 0; i < source.length(); i++) {
                    JSONObject old = source.getJSONObject(i);
                    if (old.getString("id").equals(item.getString("id"))) { result.put(item); replaced = true; }
                    else result.put(old);
                }
                if (!replaced) {
                    if ("orders".equals(key)) { JSONArray next = new JSONArray().put(item); for (int i = 0; i < result.length(); i++) next.put(result.get(i)); result = next; }
                    else result.put(item);
                }
                CACHE.put(key, result.toString());
            } catch (JSONException e) { throw new IllegalStateException("无法更新同步数据", e); }
        }
    }
    /**
     * Changes only the first entry with a matching id; if none matches, the list is rewritten
     * unchanged.
     */
    static void update(String key, String id, String field, Object value) {
        synchronized (CACHE_LOCK) {
            try {
                JSONArray result = new JSONArray(cache(key));
                for (int i = 0; i < result.length(); i++) {
                    JSONObject item = result.getJSONObject(i);
                    if (id.equals(item.optString("id"))) { item.put(field, value); break; }
                }
                CACHE.put(key, result.toString());
            } catch (JSONException e) { throw new IllegalStateException("无法更新同步数据", e); }
        }
    }
    /**
     * The fingerprint is the Base64 SHA-256 of the body text; the same text returns the saved id,
     * while a different body replaces both stored values.
     */
    static String requestId(Context c, JSONObject body) {
        try {
            String hash = Base64.encodeToString(MessageDigest.getInstance("SHA-256").digest(body.toString().getBytes(StandardCharsets.UTF_8)), Base64.NO_WRAP);
            SharedPreferences p = prefs(c);
            if (hash.equals(p.getString("pendingFingerprint", "")) && !p.getString("pendingOrderId", "").isEmpty()) return p.getString("pendingOrderId", "");
            String id = UUID.randomUUID().toString();
            // 只有身份和请求指纹落盘成功后，才允许网络请求使用该预约标识。
            if (!p.edit().putString("pendingFingerprint", hash).putString("pendingOrderId", id).commit())
                throw new IllegalStateException("无法保存预约请求");
            return id;
        } catch (NoSuchAlgorithmException e) { throw new IllegalStateException(e); }
    }
    /**
     * Removes both values so the next requestId call mints a new identifier.
     */
    static void clearRequest(Context c) { prefs(c).edit().remove("pendingOrderId").remove("pendingFingerprint").commit(); }
}
