/*
 * Robolectric tests that drive the three real activities against an in-memory DemoServer over
 * HTTPS, with a fresh server on a free port for each test. A test pairs the app by writing the
 * server address and a role's token into shared preferences, builds the activity, and then
 * repeatedly runs main-looper tasks until the expected text appears. It taps views by their
 * visible text and checks the outcome on the server through as(), which calls DemoServer.handle
 * directly and skips HTTP and the token check. The last test calls OrderProvider directly,
 * switching the calling package between calls.
 */
package cn.meldano.demo;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.os.Bundle;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.Executors;
import java.util.function.BooleanSupplier;

import cn.meldano.demo.stub.DemoServer;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowContentProvider;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

@RunWith(AppRunner.class)
public class AppsTest {
    /**
     * One token per role, registered with the server in start(). Pairing the elder app with STAFF
     * is how the dialog test gets a token the server accepts but for the wrong role.
     */
    static final String ELDER = "elder_0123456789abcdef0123456789abcdef", STAFF = "staff_0123456789abcdef0123456789abcdef",
            MANAGER = "manager_0123456789abcdef0123456789abcdef";
    DemoServer server;
    String base;

    /**
     * Port 0 lets the server pick a free port. base is then the HTTPS address the apps are paired
     * with. The keystore path is resolved from the working directory.
     */
    @Before public void start() throws Exception {
        server = new DemoServer(ELDER, STAFF, MANAGER);
        base = "https://localhost:" + server.start(0, "stubs/localhost.p12");
    }
    @After public void stop() { server.stop(); }

    /**
     * commit() writes synchronously, so the settings are stored before the activity is built in
     * the next line of a test.
     */
    void paired(String token) {
        RuntimeEnvironment.getApplication().getSharedPreferences("meldano_server_v1", Context.MODE_PRIVATE).edit()
                .putString("base", base).putString("token", token).commit();
    }
    /**
     * Polls up to 200 times with a 25 ms sleep, about 5 s plus idle time. Each round first runs
     * pending main-looper tasks, so callbacks posted by network threads are delivered before the
     * check.
     */
    static void until(BooleanSupplier done) throws InterruptedException {
        for (int i = 0; i < 200; i++) { shadowOf(Looper.getMainLooper()).idle(); if (done.getAsBoolean()) return; Thread.sleep(25); }
        fail("timed out");
    }
    /**
     * Depth-first walk that also collects invisible views. EditTexts and Buttons count too, since
     * they are TextViews.
     */
    static List<String> texts(View v, List<String> out) {
        if (v instanceof TextView) out.add(((TextView) v).getText().toString());
        if (v instanceof ViewGroup) for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) texts(((ViewGroup) v).getChildAt(i), out);
        return out;
    }
    /**
     * The match is on the whole text, not a substring. So "订单" does not match "我的订单".
     */
    static boolean shows(Activity a, String text) { return texts(a.getWindow().getDecorView(), new ArrayList<>()).contains(text); }
    /**
     * Returns the first match in depth-first pre-order, or null. When several views carry the same
     * label, the earliest in the tree wins; managerAddsAndEditsThroughTheEditor relies on this for
     * "编辑项目".
     */
    static View find(View v, String text) {
        if (v instanceof TextView && text.equals(((TextView) v).getText().toString())) return v;
        if (v instanceof ViewGroup) for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) { View f = find(((ViewGroup) v).getChildAt(i), text); if (f != null) return f; }
        return null;
    }
    /** Taps the nearest clickable view holding the text. */
    static void tap(View root, String text) {
        View v = find(root, text);
        assertNotNull(text, v);
        while (!v.hasOnClickListeners() && v.getParent() instanceof View) v = (View) v.getParent();
        v.performClick();
    }
    /**
     * Runs the call on a new worker thread and blocks until it returns. A failure inside the call
     * is rethrown by get() wrapped in an ExecutionException.
     */
    static <T> T background(Callable<T> work) throws Exception { return Executors.newSingleThreadExecutor().submit(work).get(); }
    /**
     * Acts on the server directly as a role, bypassing the app. handle is synchronized, so this
     * does not interleave with requests the app is making at the same time.
     */
    JSONObject as(String role, String action, Object... pairs) throws Exception { return server.handle(role, Net.args(action, pairs)); }
    /**
     * The price has to equal the service's current catalog cents, or the server refuses with 409.
     * The requestId is service plus price, for example "care6800", and the server returns the
     * first order for a repeated requestId. So a test that needs two orders must vary the service
     * or price.
     */
    String order(String service, int price) throws Exception {
        return as("elder", "orders.add", "serviceId", service, "time", "2030-01-02 10:00", "person", "李阿姨", "area", "锦和社区",
                "notes", "", "priceCents", price, "requestId", service + price).getJSONObject("order").getString("id");
    }
    /**
     * Reads the status of the first listed order. The server keeps its orders newest first, so
     * this is the most recently added order.
     */
    String status(String id) throws Exception { return as("elder", "orders.list").getJSONArray("orders").getJSONObject(0).getString("status"); }

    @Test @Config(manifest = AppRunner.ELDER) public void elderPairsThroughTheDialog() throws Exception {
        ElderActivity a = Robolectric.buildActivity(ElderActivity.class).setup().get();
        a.getWindow().getDecorView().findViewWithTag("cloud-pair").performClick();
        shadowOf(Looper.getMainLooper()).idle();
        AlertDialog d = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        List<EditText> boxes = new ArrayList<>();
        for (View v : d.getWindow().getDecorView().getTouchables()) if (v instanceof EditText) boxes.add((EditText) v);
        // The touchables are taken in order: the first EditText is the address and the second is
        // the token.
        boxes.get(0).setText("http://localhost"); boxes.get(1).setText(ELDER);
        d.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // No wait is needed here: the http address is refused at once, with an error shown in the
        // dialog and no pairing saved.
        assertTrue(texts(d.getWindow().getDecorView(), new ArrayList<>()).contains("请输入有效的 HTTPS 地址（不附路径或账号）"));
        assertFalse(Net.paired(a));
        boxes.get(0).setText(base); boxes.get(1).setText(STAFF);
        d.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // The positive button becomes enabled again once the server check finishes. The staff
        // token is valid but belongs to the wrong role, so the app must still be unpaired.
        until(() -> d.getButton(AlertDialog.BUTTON_POSITIVE).isEnabled());
        assertFalse(Net.paired(a));
        boxes.get(1).setText(ELDER);
        d.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        until(() -> !d.isShowing());
        assertTrue(Net.paired(a));
        until(() -> shows(a, "陪诊服务"));
    }

    /**
     * The manager unlists clinic before the app starts, so the first sync already leaves it out
     * while bath stays listed.
     */
    @Test @Config(manifest = AppRunner.ELDER) public void elderHomeListsActiveServices() throws Exception {
        paired(ELDER);
        as("manager", "catalog.save", "id", "clinic", "name", "陪诊服务", "cents", 12800, "payoutCents", 9000, "active", false);
        ElderActivity a = Robolectric.buildActivity(ElderActivity.class).setup().get();
        until(() -> shows(a, "已同步"));
        assertTrue(shows(a, "助浴服务"));
        assertFalse(shows(a, "陪诊服务"));
    }

    @Test @Config(manifest = AppRunner.ELDER) public void elderBooksAtTheCurrentPrice() throws Exception {
        paired(ELDER);
        ElderActivity a = Robolectric.buildActivity(ElderActivity.class).setup().get();
        until(() -> shows(a, "已同步"));
        tap(a.getWindow().getDecorView(), "助浴服务");
        // The app still holds the old 9800 price while the manager raises it to 9900. The submit
        // below therefore sends a stale priceCents.
        as("manager", "catalog.save", "id", "bath", "name", "助浴服务", "cents", 9900, "payoutCents", 6500, "active", true);
        a.getWindow().getDecorView().findViewWithTag("submit").performClick();
        // The server refuses the mismatched price with 409, and the app reports it in a dialog.
        until(() -> ShadowAlertDialog.getLatestDialog() != null);
        assertEquals(0, as("elder", "orders.list").getJSONArray("orders").length());
        // After the refusal the app shows the new price: 9900 cents gives ¥99.00. The second
        // submit then succeeds.
        until(() -> shows(a, "¥99.00"));
        a.getWindow().getDecorView().findViewWithTag("submit").performClick();
        until(() -> shows(a, "订单进度"));
        assertEquals("助浴服务", as("elder", "orders.list").getJSONArray("orders").getJSONObject(0).getString("service"));
        assertTrue(shows(a, "等待接单"));
    }

    @Test @Config(manifest = AppRunner.ELDER) public void elderFollowsAnOrdersProgress() throws Exception {
        paired(ELDER);
        String id = order("care", 6800);
        // The order is accepted before the app starts, so neither the list nor the detail view
        // should show the waiting label.
        as("staff", "orders.change", "id", id, "expected", "WAITING", "next", "ACCEPTED");
        ElderActivity a = Robolectric.buildActivity(ElderActivity.class).setup().get();
        until(() -> shows(a, "已同步"));
        tap(a.getWindow().getDecorView(), "订单");
        assertTrue(shows(a, "我的订单"));
        assertTrue(shows(a, "¥68.00"));
        assertFalse(shows(a, "等待接单"));
        tap(a.getWindow().getDecorView(), "查看进度  ›");
        assertTrue(shows(a, "订单进度"));
        assertFalse(shows(a, "等待接单"));
        assertTrue(shows(a, "锦和社区"));
    }

    /**
     * For the staff role the server blanks person and sets priceCents to -1. So neither the client
     * name nor ¥68.00 may appear.
     */
    @Test @Config(manifest = AppRunner.STAFF) public void staffSeesWaitingOrdersProtected() throws Exception {
        paired(STAFF);
        order("care", 6800);
        StaffActivity a = Robolectric.buildActivity(StaffActivity.class).setup().get();
        until(() -> shows(a, "已同步"));
        assertTrue(shows(a, "居家照护"));
        assertFalse(shows(a, "李阿姨"));
        assertFalse(shows(a, "¥68.00"));
    }

    @Test @Config(manifest = AppRunner.STAFF) public void staffAcceptsAndFinishesAnOrder() throws Exception {
        paired(STAFF);
        String id = order("care", 6800);
        StaffActivity a = Robolectric.buildActivity(StaffActivity.class).setup().get();
        until(() -> shows(a, "已同步"));
        tap(a.getWindow().getDecorView(), "查看订单");
        tap(a.getWindow().getDecorView(), "确认接单");
        // status() throws checked exceptions, so it is wrapped in call() to fit the
        // BooleanSupplier.
        until(() -> "ACCEPTED".equals(call(() -> status(id))));
        until(() -> find(a.getWindow().getDecorView(), "确认完工") != null);
        tap(a.getWindow().getDecorView(), "确认完工");
        ((AlertDialog) ShadowAlertDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        until(() -> shows(a, "本单服务已完成。"));
        assertEquals("DONE", status(id));
        Orders orders = new Orders(a);
        // The order is already DONE, so the app's own client must get false when it repeats
        // ACCEPTED to DONE. The call runs on a worker thread through background().
        assertFalse(background(() -> orders.change(id, Orders.ACCEPTED, Orders.DONE)));
    }

    /**
     * Both orders are finished on the server, so their payouts add up: 4500 + 6500 = 11000 cents,
     * shown as ¥110.00. The staff view hides priceCents but keeps payoutCents.
     */
    @Test @Config(manifest = AppRunner.STAFF) public void staffSeesMyOrdersAndEarnings() throws Exception {
        paired(STAFF);
        for (String id : new String[] {order("care", 6800), order("bath", 9800)}) {
            as("staff", "orders.change", "id", id, "expected", "WAITING", "next", "ACCEPTED");
            as("staff", "orders.change", "id", id, "expected", "ACCEPTED", "next", "DONE");
        }
        StaffActivity a = Robolectric.buildActivity(StaffActivity.class).setup().get();
        until(() -> shows(a, "已同步"));
        tap(a.getWindow().getDecorView(), "我的订单");
        assertTrue(shows(a, "完工报酬"));
        assertTrue(shows(a, "待结算"));
        assertTrue(shows(a, "¥110.00"));
    }

    /**
     * EditTexts in depth-first order. The editor assertions show index 0 is the name, 1 the price
     * and 2 the payout.
     */
    static List<EditText> boxes(View v, List<EditText> out) {
        if (v instanceof EditText) out.add((EditText) v);
        if (v instanceof ViewGroup) for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) boxes(((ViewGroup) v).getChildAt(i), out);
        return out;
    }
    /**
     * The catalog is a LinkedHashMap: care, bath, clinic and cleaning are at 0–3, and a new item
     * is appended at 4. Saving an existing id replaces the value in place without moving it.
     */
    JSONObject service(int index) throws Exception { return as("manager", "catalog.list").getJSONArray("catalog").getJSONObject(index); }
    ManagerActivity manager() throws Exception {
        paired(MANAGER);
        ManagerActivity a = Robolectric.buildActivity(ManagerActivity.class).setup().get();
        until(() -> shows(a, "已同步"));
        return a;
    }

    /**
     * care: 6800 cents is ¥68.00 and its payout of 4500 cents is ¥45.00.
     */
    @Test @Config(manifest = AppRunner.MANAGER) public void managerSeesPriceAndPayout() throws Exception {
        ManagerActivity a = manager();
        assertTrue(shows(a, "¥68.00"));
        assertTrue(shows(a, "¥45.00"));
    }

    @Test @Config(manifest = AppRunner.MANAGER) public void managerAddsAndEditsThroughTheEditor() throws Exception {
        ManagerActivity a = manager();
        View root = a.getWindow().getDecorView();
        tap(root, "+  新增服务项目");
        List<EditText> in = boxes(root, new ArrayList<>());
        in.get(1).setText("30"); in.get(2).setText("20");
        tap(root, "保存服务项目");
        // The first save has a blank name, so the name box must carry the error.
        assertEquals("请输入服务名称", boxes(root, new ArrayList<>()).get(0).getError().toString());
        in = boxes(root, new ArrayList<>());
        in.get(0).setText("理发"); in.get(1).setText("1.234");
        tap(root, "保存服务项目");
        // "1.234" must be refused and "30.5" accepted. The accepted value is stored as 3050 cents
        // in the new item at index 4.
        assertNotNull(boxes(root, new ArrayList<>()).get(1).getError());
        boxes(root, new ArrayList<>()).get(1).setText("30.5");
        tap(root, "保存服务项目");
        until(() -> find(root, "保存服务项目") == null);
        assertEquals(3050, service(4).getInt("cents"));
        // The first "编辑项目" in tree order belongs to care at index 0. Setting its payout box to
        // "50" should give 5000 cents.
        tap(root, "编辑项目");
        boxes(root, new ArrayList<>()).get(2).setText("50");
        tap(root, "保存服务项目");
        until(() -> call(() -> service(0).getInt("payoutCents")) == 5000);
    }

    @Test @Config(manifest = AppRunner.MANAGER) public void managerUnlistsAndListsAService() throws Exception {
        ManagerActivity a = manager();
        // The first "下架" button is care's. Unlisting asks for confirmation, while listing it again
        // below is done directly.
        tap(a.getWindow().getDecorView(), "下架");
        ((AlertDialog) ShadowAlertDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        until(() -> !call(() -> service(0).getBoolean("active")));
        until(() -> shows(a, "已下架"));
        tap(a.getWindow().getDecorView(), "上架");
        until(() -> call(() -> service(0).getBoolean("active")));
    }

    @Test @Config(manifest = AppRunner.MANAGER) public void managerSettlesADoneOrderOnce() throws Exception {
        // The order is made DONE on the server before the manager app loads, so it appears in the
        // settlement list.
        String id = order("care", 6800);
        as("staff", "orders.change", "id", id, "expected", "WAITING", "next", "ACCEPTED");
        as("staff", "orders.change", "id", id, "expected", "ACCEPTED", "next", "DONE");
        ManagerActivity a = manager();
        tap(a.getWindow().getDecorView(), "报酬结算");
        until(() -> find(a.getWindow().getDecorView(), "确认结算") != null);
        tap(a.getWindow().getDecorView(), "确认结算");
        ((AlertDialog) ShadowAlertDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        until(() -> call(() -> as("manager", "settlements.list").getJSONArray("orders").getJSONObject(0).getBoolean("settled")));
        // The order is already settled on the server, so a second settle through the app's client
        // must return false.
        assertFalse(background(() -> new Orders(a).settle(id)));
    }

    @Test @Config(manifest = AppRunner.ELDER) public void providerServesOnlyTheCompanionApps() {
        OrderProvider provider = Robolectric.setupContentProvider(OrderProvider.class, Orders.AUTH);
        // With no permission granted, the provider refuses even a plain list.
        try { provider.call("list", null, null); fail(); } catch (SecurityException expected) { }
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions("cn.meldano.elder.demo.SHARED_ORDERS");
        Orders.Store store = new Orders.Store(RuntimeEnvironment.getApplication(), false);
        // The order goes straight into the app's local store, with price 6800 and payout 4500, not
        // onto the server.
        String id = store.add("居家照护", "t", "李阿姨", "锦和社区", "", 6800, 4500).id;
        ShadowContentProvider shadow = shadowOf(provider);
        shadow.setCallingPackage(Orders.STAFF);
        // The staff caller receives the order with person blanked.
        assertTrue(provider.call("list", null, null).getString("orders").contains("\"person\":\"\""));
        Bundle change = new Bundle(); change.putString("expected", Orders.WAITING); change.putString("next", Orders.ACCEPTED);
        // The two changes must follow WAITING to ACCEPTED to DONE, so that settlements.list below
        // includes the order.
        assertTrue(provider.call("change", id, change).getBoolean("changed"));
        change.putString("expected", Orders.ACCEPTED); change.putString("next", Orders.DONE);
        assertTrue(provider.call("change", id, change).getBoolean("changed"));
        shadow.setCallingPackage(Catalog.MANAGER);
        assertTrue(provider.call("catalog.list", null, null).getString("catalog").contains("助浴服务"));
        Bundle item = new Bundle(); item.putString("name", ""); item.putInt("cents", 100); item.putBoolean("active", true);
        // An empty name makes catalog.save return an error key rather than throw.
        assertTrue(provider.call("catalog.save", null, item).containsKey("error"));
        assertTrue(provider.call("settlements.list", null, null).getString("orders").contains(id));
        assertTrue(provider.call("settlements.mark", id, null).getBoolean("changed"));
        // Marking the same order a second time reports no change.
        assertFalse(provider.call("settlements.mark", id, null).getBoolean("changed"));
        shadow.setCallingPackage("cn.other.app");
        // A package outside the companion apps is refused even though the permission is granted.
        try { provider.call("list", null, null); fail(); } catch (SecurityException expected) { }
    }

    /**
     * Turns checked exceptions into unchecked ones, so server queries can be used inside until()
     * lambdas.
     */
    static <T> T call(Callable<T> c) { try { return c.call(); } catch (Exception e) { throw new IllegalStateException(e); } }
}
