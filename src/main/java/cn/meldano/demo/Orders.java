/*
 * Routes order operations by the running app's package and by Net.online(). Online, reads come
 * from Net's cache and writes go through Net.call. Offline, the elder app uses its own preferences
 * Store, while staff and manager apps reach the elder app's provider through ContentResolver.call.
 * Orders cross every boundary as JSON arrays via encode and decode. Store serializes each
 * read-modify-write under one static lock, allows only the forward moves WAITING to ACCEPTED to
 * DONE, and lets a finished order be settled at most once.
 */
package cn.meldano.demo;

import android.content.Context;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class Orders {
    static final String ELDER = "cn.meldano.elder.demo",
            STAFF = "cn.meldano.staff.demo";   // Companion application packages.
    static final String AUTH = ELDER + ".orders";   // Order provider authority.
    static final Uri URI = Uri.parse("content://" + AUTH);
    public static final String WAITING = "WAITING", ACCEPTED = "ACCEPTED", DONE = "DONE";   // Dispatch state model.

    private final Context context;
    private final Store store;
    public Orders(Context context) {
        this.context = context.getApplicationContext();  // Avoid retaining an Activity.
        this.store = new Store(this.context, !isElder());     // Only non-elder applications start with seed data.
    }
    private boolean isElder() { return ELDER.equals(context.getPackageName()); }
    /** Whether orders come from the shared source: the paired server online, otherwise the elder app's provider. */
    public boolean usingShared() {
        // Offline, the elder app always counts as shared; other apps count as shared only when the
        // provider authority resolves on this device.
        return Net.online() ? Net.paired(context)
                : isElder() || context.getPackageManager().resolveContentProvider(Orders.AUTH, 0) != null;
    }

    public List<Order> list() {
        // The checks run in order: online first, then the elder app's own store, then the staff
        // app, so offline any other package gets an empty list.
        if (Net.online()) return decode(Net.cache("orders"));
        if (isElder()) return store.list();
        if (!STAFF.equals(context.getPackageName())) return new ArrayList<>();
        if (!usingShared()) return store.list();   // Standalone demonstration fallback.
        final Bundle reply = context.getContentResolver().call(URI, "list", null, null);
        // A null reply gives an empty list, and a reply without "orders" decodes "[]".
        return reply == null ? new ArrayList<>() : decode(reply.getString("orders", "[]"));
    }
    public Order get(String id) {   // Returns null when no order has this id.
        // Each lookup fetches the whole list again and scans it; a null id never matches, so it
        // returns null.
        for (Order order : list()) if (order.id.equals(id)) return order;
        return null;
    }

    /** Unpriced local order; only available offline in the elder app. */
    public Order add(String service, String time, String person, String area, String notes) {
        // Refused online before the package check, so even the elder app must use the priced
        // overload when connected.
        if (Net.online()) throw new IllegalStateException("请使用联网预约表单");
        if (!isElder()) throw new IllegalStateException("Only the elder app creates new orders.");
        return store.add(service, time, person, area, notes);
    }

    /** Priced order; online it is created by the server under a request id, offline against the local catalog. */
    public Order add(String service, String time, String person, String area, String notes,
                     int price) {
        if (!isElder()) throw new IllegalStateException("Only the elder app creates new orders.");
        if (Net.online()) {
            JSONObject args = Net.args("orders.add", "serviceId", service, "time", time,
                    "person", person, "area", area, "notes", notes, "priceCents", price);
            // clearRequest below runs only after the call and decoding succeed, so any exception
            // leaves the stored request id in place.
            try { args.put("requestId", Net.requestId(context, args)); }
            catch (JSONException json) { throw new IllegalStateException(json); }
            final JSONObject created = Net.object(Net.call(context, args), "order");
            // Wrapping the single object in an array reuses decode, which throws if id, service,
            // time or status is missing.
            final Order order = decode(new JSONArray()
                    .put(created).toString()).get(0);
            Net.put("orders", created);
            Net.clearRequest(context);   // A later order must allocate its own request id.
            return order;
        }
        synchronized (Catalog.Store.LOCK) {   // Catalog check and order creation happen under one lock.
            Catalog.Service item = new Catalog.Store(context).get(service);
            // Example: a form showing 5000 cents while the catalog now holds 5500 throws; a
            // missing or inactive item also throws.
            if (item == null || !item.active || item.cents != price)
                throw new IllegalStateException("项目或价格已更新，请确认后重新提交");
            // The stored service name, price and payout come from the catalog item, not from the
            // caller's id string.
            return store.add(item.name, time, person, area, notes, item.cents, item.payoutCents);
        }
    }
    public boolean change(String id, String expected, String next) {
        // Only the staff app may change status; every other package gets false with no call made.
        if (!STAFF.equals(context.getPackageName())) return false;
        if (Net.online()) {
            boolean done = Net.call(context, Net.args("orders.change",
                    "id", id, "expected", expected, "next", next)).optBoolean("changed");
            // On a refused change the whole cache is refetched, so a stale local status is
            // replaced by the server's.
            if (done) Net.update("orders", id, "status", next); else Net.fetchAll(context);
            return done;
        }
        if (!usingShared()) return store.change(id, expected, next);   // Fall back only when no provider exists.
        final Bundle args = new Bundle(); args.putString("expected", expected); args.putString("next", next);
        final Bundle reply = context.getContentResolver().call(URI, "change", id, args);
        return reply != null && reply.getBoolean("changed");
    }

    /** Settlement view of finished orders, from the server cache or the elder app's provider. */
    public List<Order> settlementList() {
        if (Net.online()) return decode(Net.cache("settlements"));
        // Offline settlement is available only to the manager app, and only when Catalog reports a
        // shared source.
        if (!Catalog.MANAGER.equals(context.getPackageName()) || !new Catalog(context).usingShared())
            return new ArrayList<>();
        final Bundle reply = context.getContentResolver().call(URI, "settlements.list", null, null);
        return reply == null ? new ArrayList<>() : decode(reply.getString("orders", "[]"));
    }
    public boolean settle(String id) {
        if (Net.online()) {
            // A non-manager app returns false without contacting the server.
            if (!Catalog.MANAGER.equals(context.getPackageName())) return false;
            boolean done = Net.call(context, Net.args("settlements.mark", "id", id)).optBoolean("changed");
            if (done) Net.update("settlements", id, "settled", true); else Net.fetchAll(context);
            return done;
        }
        if (!Catalog.MANAGER.equals(context.getPackageName()) || !new Catalog(context).usingShared()) return false;
        final Bundle reply = context.getContentResolver().call(URI, "settlements.mark", id, null);
        return reply != null && reply.getBoolean("changed");
    }

    /**
     * Malformed JSON or a missing required key surfaces as IllegalStateException, never as a
     * partial list.
     */
    static List<Order> decode(String data) {
        List<Order> list = new ArrayList<>();
        try {
            JSONArray array = new JSONArray(data);
            for (int i = 0; i < array.length(); i++) {
                JSONObject item = array.getJSONObject(i);
                list.add(new Order(item.getString("id"), item.getString("service"),
                        item.getString("time"), item.optString("person"), item.optString("area"), item.optString("notes"), item.getString("status"),
                        item.optInt("priceCents", -1), item.optInt("payoutCents", -1),
                        item.optBoolean("settled", false)));   // Defaults keep records without these keys decodable.
            }
            return list;
        } catch (JSONException bad) {
            throw new IllegalStateException("Cannot read demonstration orders", bad);
        }
    }
    /**
     * Pass true when records leave this app through the provider.
     */
    static String encode(List<Order> orders, boolean protectedPayload) {
        JSONArray array = new JSONArray();
        try { for (Order order : orders) array.put(order.json(protectedPayload)); }
        catch (JSONException bad) { throw new IllegalStateException(bad); } // Never return partial JSON.
        return array.toString();
    }

    /** Immutable order record; a changed order is stored as a new instance. */
    public static final class Order {
        public final String id, service, time, person, area, notes, status;
        public final int priceCents, payoutCents;   // -1 when unknown or withheld.
        public final boolean settled;
        Order(String id, String service, String time, String person, String area, String notes,
              String status) { this(id, service, time, person, area, notes, status, -1, -1, false); }
        Order(String id, String service, String time, String person, String area, String notes, String status,
              int priceCents, int payoutCents, boolean settled) {
            this.id = id; this.service = service; this.time = time; this.person = person; this.area = area; this.notes = notes; this.status = status;
            this.priceCents = priceCents; this.payoutCents = payoutCents; this.settled = settled;
        }
        /** Strip every field not needed for settlement before the record crosses the provider boundary. */
        Order settlementView() {
            // Keeps id, service, time, status, payout and settled state; person, area and notes
            // become empty and price becomes -1.
            return new Order(id, service, time, "", "", "", status, -1, payoutCents, settled);
        }
        /**
         * Area and notes are sent unchanged even in a protected payload.
         */
        JSONObject json(boolean protectedPayload) throws JSONException {
            // A protected payload blanks the person and withholds the price.
            return new JSONObject()
                    .put("id", id).put("service", service).put("time", time)
                    .put("person", protectedPayload ? "" : person).put("area", area).put("notes", notes).put("status", status)
                    .put("priceCents", protectedPayload ? -1 : priceCents).put("payoutCents", payoutCents)
                    .put("settled", settled);
        }
    }

    static final class Store {
        private static final Object LOCK = new Object();   // One lock per SharedPreferences backing file.
        private final SharedPreferences prefs;
        private final boolean seed;
        Store(Context context, boolean ownsSeedData) {
            // Every Store in the same app shares this preferences file, so the provider and an
            // Orders instance see the same data.
            prefs = context.getSharedPreferences("meldano_demo_orders", Context.MODE_PRIVATE);
            seed = ownsSeedData;
        }

        List<Order> list() {
            synchronized (LOCK) {
                // Seed orders appear only while the key has never been written; after the first
                // save, the stored list is always returned.
                final String raw = prefs.getString("orders", null);
                if (raw != null) return decode(raw);
                final List<Order> orders = new ArrayList<>();
                // Seed orders are rebuilt on each call and are persisted only when a later add,
                // change or settle saves the list.
                if (seed) {
                    // Demo orders shown until anything has been saved.
                    orders.add(new Order("DEMO-01", "居家照护", "12月12日 10:00", "", "锦和社区", "协助备餐与整理", WAITING,
                            -1, 4500, false));
                    orders.add(new Order("DEMO-02", "助洁服务", "12月12日 14:00", "", "锦和社区", "简单清洁起居区", WAITING,
                            -1, 4000, false));
                }
                return orders;
            }
        }
        Order add(String service, String time, String person, String area, String notes) {
            return add(service, time, person, area, notes, -1, -1);
        }
        Order add(String service, String time, String person, String area, String notes,
                  int priceCents, int payoutCents) {
            // list() takes the same lock again, which works because Java monitors are reentrant.
            synchronized (LOCK) {   // Hold the whole read-modify-write transaction.
                final List<Order> orders = list();
                final Order created = new Order(UUID.randomUUID().toString(), service, time, person, area, notes, WAITING,
                        priceCents, payoutCents, false);
                // Index 0 keeps the newest order first.
                orders.add(0, created);
                save(orders);
                return created;
            }
        }

        boolean change(String id, String expected, String next) {
            // Example: WAITING to DONE or DONE to ACCEPTED returns false at once, before the lock
            // is taken or anything is read.
            if (!(WAITING.equals(expected) && ACCEPTED.equals(next))
                    && !(ACCEPTED.equals(expected) && DONE.equals(next))) return false;  // Only forward state transitions.
            synchronized (LOCK) {   // The provider may serve callers concurrently.
                List<Order> orders = list();
                for (int i = 0; i < orders.size(); i++) {
                    Order order = orders.get(i);
                    // The expected status works as a compare-and-set: if another caller already
                    // accepted the order, its status no longer matches and the change fails.
                    if (!order.id.equals(id) || !order.status.equals(expected)) continue;
                    orders.set(i, new Order(order.id, order.service, order.time, order.person, order.area, order.notes,
                            next, order.priceCents, order.payoutCents, order.settled));
                    save(orders);
                    return true;
                }
                return false;   // Missing or stale source state.
            }
        }

        /** Only completed orders enter the settlement view. */
        List<Order> settlementList() {
            List<Order> completed = new ArrayList<>();
            // list() takes the lock itself, so the result is a snapshot that may be outdated by
            // the time it is used.
            for (Order order : list()) if (DONE.equals(order.status))
                completed.add(order.settlementView());
            return completed;
        }

        /** A completed order with a known payout can be settled exactly once. */
        boolean settle(String id) {
            synchronized (LOCK) {
                final List<Order> orders = list();
                for (int i = 0; i < orders.size(); i++) {
                    final Order order = orders.get(i);
                    if (!order.id.equals(id) || !DONE.equals(order.status) || order.settled
                            || order.payoutCents < 0) continue;
                    orders.set(i, new Order(order.id, order.service, order.time, order.person, order.area, order.notes,
                            order.status, order.priceCents, order.payoutCents, true));
                    save(orders);
                    return true;
                }
                return false;
            }
        }
        private void save(List<Order> orders) {
            // commit() writes synchronously and reports failure, so a failed write throws instead
            // of letting the caller report success.
            if (!prefs.edit().putString("orders", encode(orders, false)).commit())
                throw new IllegalStateException("Cannot save demonstration order");
        }
    }
}
