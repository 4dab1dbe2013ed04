/*
 * Keeps the list of priced services, with all amounts in whole cents, and picks where that list
 * lives. When online it goes through Net. The elder app keeps its own SharedPreferences Store. The
 * manager app reaches that Store through the elder app's content provider with call(). Every path
 * checks input with validate and validatePayout and turns JSON into Service objects with decode.
 */
package cn.meldano.demo;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.Bundle;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 演示版服务项目/定价目录。
 *
 * 金额统一使用整数人民币分。联网模式经 Net 读写；管理端通过老人端 Orders Provider 的 call() 保存/读取目录；
 * 老人端本地保存在 SharedPreferences。
 */
public final class Catalog {
    /**
     * The only package allowed to save items, and the only one that uses the provider path.
     */
    static final String MANAGER = "cn.meldano.manager.demo";
    /**
     * The upper bound for both price and payout; money(MAX_CENTS) gives "¥999999.99".
     */
    static final int MAX_CENTS = 99_999_999;

    public static final class Service {
        public final String id;
        public final String name;
        public final int cents;          // 服务价格（分）
        public final int payoutCents;    // 人员报酬（分）；未记录时为 -1
        public final boolean active;

        Service(String id, String name, int cents, int payoutCents, boolean active) {
            this.id = id;
            this.name = name;
            this.cents = cents;
            this.payoutCents = payoutCents;
            this.active = active;
        }

        /**
         * These keys must match the ones decode reads; a payout of -1 is written as is, so decode
         * restores "not recorded".
         */
        JSONObject json() throws JSONException {
            return new JSONObject().put("id", id).put("name", name)
                    .put("cents", cents).put("payoutCents", payoutCents).put("active", active);
        }
    }

    static final class Store {
        /**
         * Static, so every Store in the process shares it, and save's read-modify-commit cannot
         * interleave with another save or list.
         */
        static final Object LOCK = new Object();
        private final SharedPreferences prefs;

        Store(Context context) {
            prefs = context.getSharedPreferences("meldano_demo_catalog", Context.MODE_PRIVATE);
        }

        /**
         * When nothing is stored yet this returns the defaults, so the first save persists the
         * defaults plus the new item. Each call builds a new list that callers may change.
         */
        ArrayList<Service> list() {
            synchronized (LOCK) {
                String raw = prefs.getString("catalog", null);
                return raw == null ? defaults() : decode(raw);
            }
        }

        /**
         * Scans a freshly decoded list and returns null when no id matches, including when id is
         * null.
         */
        Service get(String id) {
            Iterator<Service> iterator = list().iterator();
            while (iterator.hasNext()) {
                Service item = iterator.next();
                if (item.id.equals(id)) return item;
            }
            return null;
        }

        Service save(String id, String name, int cents, int payoutCents, boolean active) {
            validate(name, cents);
            // -1 means the payout is not recorded, so its range check is skipped.
            if (payoutCents != -1) validatePayout(payoutCents);
            String cleanName = name.trim();
            synchronized (LOCK) {
                // list() takes LOCK again, which works because Java monitors are reentrant.
                ArrayList<Service> items = list();
                int index = -1;
                for (int i = 0; i < items.size(); i++) {
                    Service old = items.get(i);
                    // The item being edited is skipped by the name check, so renaming "Bath" to
                    // "bath" is allowed.
                    if (old.id.equals(id)) index = i;
                    else if (old.name.equalsIgnoreCase(cleanName)) {
                        throw new IllegalArgumentException("该项目名称已存在");
                    }
                }
                // An id that is no longer stored means the caller's copy is stale.
                if (id != null && index < 0) throw new IllegalArgumentException("项目不存在，请刷新");
                // The limit only blocks new items, so a full list of 100 can still be edited.
                if (id == null && items.size() >= 100) {
                    throw new IllegalArgumentException("演示版最多支持 100 项服务");
                }
                Service next = new Service(id == null ? UUID.randomUUID().toString() : id,
                        cleanName, cents, payoutCents, active);
                if (index < 0) items.add(next);
                else items.set(index, next);
                // commit() writes synchronously and returns false on failure, so the failure is
                // thrown rather than returning an item that was never saved.
                if (!prefs.edit().putString("catalog", encode(items)).commit()) {
                    throw new IllegalStateException("未能保存服务目录");
                }
                return next;
            }
        }
    }

    private final Context context;
    private final Store store;

    public Catalog(Context context) {
        this.context = context.getApplicationContext();
        store = new Store(this.context);
    }

    private boolean isElder() {
        return Orders.ELDER.equals(context.getPackageName());
    }

    /**
     * Elder always counts as shared because its own Store is the shared copy. The manager needs an
     * elder package with versionCode 3 or higher and a resolvable provider.
     */
    public boolean usingShared() {
        if (Net.online()) return Net.paired(context);
        if (isElder()) return true;
        if (!MANAGER.equals(context.getPackageName())) return false;
        // 管理端仅在已安装支持目录 Provider 的新版老人端时共享目录
        try { return context.getPackageManager()
                .getPackageInfo(Orders.ELDER, 0).versionCode >= 3
                && context.getPackageManager().resolveContentProvider(
                        Orders.AUTH, 0) != null; }
        catch (PackageManager.NameNotFoundException ex) { return false; }
    }

    public List<Service> list() {
        if (Net.online()) return decode(Net.cache("catalog"));
        if (isElder()) return store.list();
        // Other packages, and a manager without a suitable elder app, see only the built-in
        // defaults.
        if (!usingShared()) return defaults();
        Bundle out = context.getContentResolver().call(Orders.URI, "catalog.list", null, null);
        if (out == null) throw new IllegalStateException("无法读取老人端目录");
        return decode(out.getString("catalog", "[]"));
    }

    public Service save(String id, String name, int cents, int payoutCents, boolean active) {
        if (Net.online()) {
            if (!MANAGER.equals(context.getPackageName()))
                throw new SecurityException("仅管理端可管理服务项目");
            // Unlike the offline path, the payout is always range-checked here, so -1 is rejected.
            validate(name, cents); validatePayout(payoutCents);
            JSONObject item = Net.object(Net.call(context, Net.args("catalog.save", "id", id,
                    "name", name, "cents", cents, "payoutCents", payoutCents,
                    "active", active)), "item");
            // Wraps the item in a one-element array so decode applies its usual field checks.
            Service saved = decode(new JSONArray().put(item).toString()).get(0);
            Net.put("catalog", item); return saved;
        }
        // Offline, only the manager with a shared elder app may save.
        if (!MANAGER.equals(context.getPackageName()) || !usingShared()) {
            throw new IllegalStateException("请先安装新版老人端");
        }
        validate(name, cents);
        if (payoutCents != -1) validatePayout(payoutCents);
        Bundle args = new Bundle();
        args.putString("name", name);
        args.putInt("cents", cents);
        args.putInt("payoutCents", payoutCents);
        args.putBoolean("active", active);
        // The id goes in as the call's string argument; null asks for a new item.
        Bundle out = context.getContentResolver().call(
                Orders.URI, "catalog.save", id, args);
        if (out == null) throw new IllegalStateException("无法保存服务项目");
        // The provider reports rule violations through "error", which is rethrown here as a plain
        // argument error.
        if (out.containsKey("error")) throw new IllegalArgumentException(
                out.getString("error"));
        return new Service(out.getString("id"), out.getString("name"),
                out.getInt("cents"), out.getInt("payoutCents", -1),
                out.getBoolean("active"));
    }

    /**
     * For example, 6800 gives "¥68.00" and 5 gives "¥0.05". Locale.ROOT keeps the digits ASCII.
     */
    public static String money(int cents) {
        if (cents < 0) return "未记录价格";
        return String.format(Locale.ROOT, "¥%d.%02d", cents / 100, cents % 100);
    }

    static void validate(String name, int cents) {
        // Length is checked after trimming, but line breaks are looked for in the untrimmed name,
        // so a trailing newline is still rejected.
        if (name == null || name.trim().isEmpty() || name.trim().length() > 20
                || name.indexOf('\n') >= 0 || name.indexOf('\r') >= 0) {
            throw new IllegalArgumentException("项目名称请填写 1–20 个字");
        }
        if (cents < 0 || cents > MAX_CENTS) throw new IllegalArgumentException("价格超出范围");
    }

    static void validatePayout(int payoutCents) {
        if (payoutCents < 0 || payoutCents > MAX_CENTS) {
            throw new IllegalArgumentException("人员报酬超出范围");
        }
    }

    /**
     * Builds new objects on every call with fixed ids, so saved edits to these ids replace them by
     * id.
     */
    static ArrayList<Service> defaults() {
        ArrayList<Service> out = new ArrayList<>();
        out.add(new Service("care", "居家照护", 6800, 4500, true));
        out.add(new Service("bath", "助浴服务", 9800, 6500, true));
        out.add(new Service("clinic", "陪诊服务", 12800, 9000, true));
        out.add(new Service("cleaning", "助洁服务", 5800, 4000, true));
        return out;
    }

    static String encode(List<Service> services) {
        JSONArray out = new JSONArray();
        try { for (Service s : services) out.put(s.json()); }
        catch (JSONException e) { throw new IllegalStateException(e); }
        return out.toString();
    }

    /**
     * Missing id, name, cents or active turns into an IllegalStateException; a missing payoutCents
     * becomes -1, and "[]" gives an empty list.
     */
    static ArrayList<Service> decode(String value) {
        ArrayList<Service> out = new ArrayList<>();
        try {
            JSONArray array = new JSONArray(value);
            for (int i = 0; i < array.length(); i++) {
                JSONObject o = array.getJSONObject(i);
                out.add(new Service(o.getString("id"), o.getString("name"),
                        o.getInt("cents"), o.optInt("payoutCents", -1), o.getBoolean("active")));
            }
            return out;
        } catch (JSONException e) { throw new IllegalStateException("服务目录无法读取", e); }
    }
}
