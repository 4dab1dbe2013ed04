/*
 * Drives a single-activity booking screen for an elder-care demo, rebuilding its whole view tree
 * in code whenever the page changes. The page string picks one of five builders through render;
 * each starts from shell, which resets the root, header and scrolling body, and onClick routes
 * view tags back into page changes, pickers and submission. Form state (service id, person, area,
 * note, time, shown name and price) lives in fields and is saved to and restored from the instance
 * Bundle. stash must copy the note box into notes before any rebuild discards it. Network work
 * goes through Net.run, with the posting and refreshing flags blocking overlapping submits, syncs
 * and taps.
 */
package cn.meldano.demo;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.app.TimePickerDialog;
import android.content.res.ColorStateList;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.RippleDrawable;
import android.os.Bundle;
import android.text.InputFilter;
import android.text.InputType;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.TimePicker;
import android.widget.Toast;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.List;
import java.util.Locale;

public class ElderActivity extends Activity implements View.OnClickListener {
    /**
     * MATCH and WRAP are negative layout constants; size passes negatives through unchanged, so
     * they can be mixed with dp numbers in add and fill.
     */
    private static final int MATCH = ViewGroup.LayoutParams.MATCH_PARENT, WRAP = ViewGroup.LayoutParams.WRAP_CONTENT;
    /**
     * Packed ARGB colour ints used by the view builders below.
     */
    private static final int PAPER = -1, BG = -591629, TEXT = -14535125, MUTED = -11376806;
    private static final int GREEN = -15112887, MINT = -1510423, LINE = -2300195, PALE = -4137;
    private static final int AMBER = -6925816, DARK = -15190487;
    /**
     * Picker choices for person and area; index 0 of each is the default for a new booking and for
     * a missing Bundle entry.
     */
    private static final String[] PEOPLE = {"李阿姨", "陈叔叔", "周奶奶"};
    private static final String[] AREAS = {"锦和社区", "春和社区", "青禾社区"};

    private Orders orders;
    private Catalog catalog;
    private LinearLayout root, body;
    /**
     * page selects the builder in render; selId is the order shown by detail, and origin is where
     * back goes from detail. shownName and shownCents record what the form last displayed so later
     * catalog changes can be detected; shownCents of -1 means no service is selected, which also
     * blocks submit.
     */
    private String page = "home", selId = "", serviceId = "", person = PEOPLE[0], area = AREAS[0], notes = "", origin = "list", shownName = "", catalogNotice = "";
    private int shownCents = -1;
    /**
     * posting and refreshing are set while a Net.run call is pending; catalogAvailable remembers
     * whether the form was last built with any active services.
     */
    private boolean catalogAvailable = true, posting = false, refreshing = false;
    private String syncNotice = "";
    /**
     * Booking time; onCreate and a new booking both move it to tomorrow at 10:00 before any
     * restore or pick.
     */
    private Calendar when = Calendar.getInstance();
    /**
     * Both views belong to the current screen only; shell clears them so stash and syncText never
     * touch a view from a discarded tree.
     */
    private EditText noteBox;
    private TextView syncView;

    @Override public void onCreate(Bundle b) {
        super.onCreate(b);
        getWindow().setStatusBarColor(BG);
        getWindow().setNavigationBarColor(-15319506);
        getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR);
        // The keyboard stays hidden on open, and the window resizes so the pinned submit area
        // stays above the keyboard while the note box is edited.
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN | WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
        orders = new Orders(this);
        catalog = new Catalog(this);
        // Default time is tomorrow at 10:00:00, e.g. opened on the 5th at 15:42 it becomes the 6th
        // at 10:00; a saved Bundle overrides it below.
        when.add(Calendar.DATE, 1);
        when.set(Calendar.HOUR_OF_DAY, 10);
        when.set(Calendar.MINUTE, 0);
        when.set(Calendar.SECOND, 0);
        // Restore uses the same keys onSaveInstanceState writes, and each default matches the
        // field's initial value.
        if (b != null) {
            page = b.getString("p", "home");
            selId = b.getString("id", "");
            serviceId = b.getString("svcId", "");
            person = b.getString("per", PEOPLE[0]);
            area = b.getString("loc", AREAS[0]);
            notes = b.getString("n", "");
            when.setTimeInMillis(b.getLong("when", when.getTimeInMillis()));
            origin = b.getString("orig", "list");
            shownName = b.getString("shownName", "");
            shownCents = b.getInt("shownCents", -1);
            catalogNotice = b.getString("catalogNotice", "");
        }
        render();
    }

    @Override protected void onResume() {
        super.onResume();
        // Redraws from local data first, then, if Net reports online and paired, starts a silent
        // sync whose callback redraws again.
        updateFromCache();
        if (Net.online() && Net.paired(this)) refresh(false);
    }

    private void updateFromCache() {
        // While a submit is pending the screen is left alone so the disabled button and note box
        // keep their state.
        if (posting) return;
        if ("form".equals(page)) {
            List<Catalog.Service> active = activeServices();
            Catalog.Service selected = find(active, serviceId);
            boolean unavailable = selected == null && shownCents != -1;
            boolean changed = selected != null && (shownCents != selected.cents || !shownName.equals(selected.name));
            // The form is rebuilt only when what it shows is stale: the chosen service vanished,
            // its price or name changed, or catalogAvailable disagrees with whether any services
            // are active. Otherwise only the sync label changes, so text being typed in the note
            // box is not reset.
            if (unavailable || changed || catalogAvailable == active.isEmpty()) {
                // stash before form so the rebuilt note box gets the typed text.
                stash();
                form();
            } else {
                syncText();
            }
        } else {
            // Other pages hold no unsaved input, so they are rebuilt outright.
            render();
        }
    }

    private void syncText() {
        // Null when the current screen has no connection panel, as when Net reports offline.
        if (syncView == null) return;
        if (refreshing) syncView.setText("正在同步…");
        else if (!Net.paired(this)) syncView.setText("请先连接服务器");
        else syncView.setText(syncNotice.isEmpty() ? "已配置服务器" : syncNotice);
    }

    private void refresh(boolean userTriggered) {
        // Offline, a refresh is just a redraw from cache; the toast is shown only for a user tap.
        if (!Net.online()) { updateFromCache(); if (userTriggered) say("进度已刷新"); return; }
        // Only one sync or submit may be in flight at a time.
        if (posting || refreshing) return;
        if (!Net.paired(this)) {
            // An unpaired device cannot sync, so a tap opens pairing instead; silent refreshes
            // just stop.
            if (userTriggered) pair();
            return;
        }
        // Set before syncText so the label reads as syncing while the fetch runs.
        refreshing = true;
        syncText();
        Net.run(this, () -> { Net.fetchAll(this); return null; }, (ignored, e) -> {
            // The flag is cleared before updateFromCache so the redraw no longer shows a sync in
            // progress; a failure keeps the cached data and says so in the notice.
            refreshing = false;
            syncNotice = e == null ? "已同步" : "同步失败 · 显示上次数据";
            if (e != null && userTriggered) showNetworkError("同步失败", e);
            if (e == null && userTriggered) say("已同步");
            updateFromCache();
        });
    }

    private void pair() {
        // Pairing is refused while offline or while a submit or sync is pending.
        if (!Net.online() || posting || refreshing) return;
        // After setup finishes: clear the old notice, keep the typed note, redraw with the new
        // pairing, then sync silently.
        Net.setup(this, () -> { syncNotice = ""; stash(); render(); refresh(false); });
    }

    private void showNetworkError(String title, Exception e) {
        String message = e == null ? null : e.getMessage();
        // Falls back to a fixed message when the exception is null or its message is blank, as
        // when a submit returns no order.
        if (message == null || message.trim().isEmpty()) message = "未收到服务器确认，请检查网络或连接设置后重试。";
        new AlertDialog.Builder(this).setTitle(title).setMessage(message).setPositiveButton("知道了", null).show();
    }

    @Override protected void onSaveInstanceState(Bundle out) {
        super.onSaveInstanceState(out);
        // Copy the note box first; otherwise text typed since the last rebuild would be lost on
        // recreation.
        stash();
        out.putString("p", page);
        out.putString("id", selId);
        out.putString("svcId", serviceId);
        out.putString("per", person);
        out.putString("loc", area);
        out.putString("n", notes);
        out.putLong("when", when.getTimeInMillis());
        out.putString("orig", origin);
        out.putString("shownName", shownName);
        out.putInt("shownCents", shownCents);
        out.putString("catalogNotice", catalogNotice);
    }

    /**
     * Must run before any rebuild or read of notes, since shell drops the only reference to the
     * box.
     */
    final void stash() { if (noteBox != null) notes = noteBox.getText().toString(); }

    /**
     * Filters catalog.list() to active entries, keeping its order; the form, home grid and pickers
     * all read this list.
     */
    private List<Catalog.Service> activeServices() {
        List<Catalog.Service> out = new ArrayList<>();
        for (Catalog.Service s : catalog.list()) if (s.active) out.add(s);
        return out;
    }
    /**
     * Linear search by id; returns null when nothing matches, including for an empty id.
     */
    private Catalog.Service find(List<Catalog.Service> list, String id) {
        for (Catalog.Service s : list) if (s.id.equals(id)) return s;
        return null;
    }
    /**
     * Maps known service ids to Icon names; any other id gets the generic orders icon.
     */
    private String serviceIcon(String id) {
        if ("care".equals(id)) return "home";
        if ("bath".equals(id)) return "drop";
        if ("clinic".equals(id)) return "bag";
        if ("cleaning".equals(id)) return "spark";
        return "orders";
    }
    /**
     * Preset note per service id, empty for unknown ids; chooseService compares against it to tell
     * an untouched note from an edited one.
     */
    final String defaultNote(String id) {
        if ("care".equals(id)) return "协助备餐与整理";
        if ("bath".equals(id)) return "协助洗浴与更衣";
        if ("clinic".equals(id)) return "陪同就诊与取号";
        if ("cleaning".equals(id)) return "协助清洁常用空间";
        return "";
    }

    /**
     * Converts dp to pixels, e.g. 16 at density 2.75 gives round(44.0) = 44.
     */
    private int dp(int v) { return Math.round(v * getResources().getDisplayMetrics().density); }
    /**
     * Non-negative sizes are dp; negatives pass through so MATCH (-1) and WRAP (-2) reach
     * LayoutParams unchanged.
     */
    private int size(int v) { return v >= 0 ? dp(v) : v; }
    private GradientDrawable bg(int fill, int radius) {
        GradientDrawable d = new GradientDrawable(); d.setColor(fill); d.setCornerRadius(dp(radius)); return d;
    }
    private void surface(View v, int fill, int radius) { v.setBackground(bg(fill, radius)); }
    private void touch(View v, String tag, int fill, int radius) {
        // Ripple over the rounded fill; the tag is what onClick routes on, so a second call on the
        // same view replaces both background and tag.
        v.setBackground(new RippleDrawable(ColorStateList.valueOf(0x261b6b50), bg(fill, radius), null));
        v.setTag(tag); v.setOnClickListener(this); v.setFocusable(true);
    }

    private LinearLayout col() { LinearLayout v = new LinearLayout(this); v.setOrientation(LinearLayout.VERTICAL); return v; }
    private LinearLayout row() { LinearLayout v = new LinearLayout(this); v.setOrientation(LinearLayout.HORIZONTAL); v.setGravity(Gravity.CENTER_VERTICAL); return v; }
    private void pad(View v, int l, int t, int r, int b) { v.setPadding(dp(l), dp(t), dp(r), dp(b)); }
    private void add(LinearLayout p, View c, int w, int h) { p.addView(c, new LinearLayout.LayoutParams(size(w), size(h))); }
    /**
     * Zero width with weight 1 shares leftover row width equally, e.g. two tiles split it in half.
     */
    private void fill(LinearLayout p, View c, int h) { p.addView(c, new LinearLayout.LayoutParams(0, size(h), 1)); }
    /**
     * Gives the scroll view all height left over after the header and pinned bars.
     */
    private void weightY(LinearLayout p, View c) { p.addView(c, new LinearLayout.LayoutParams(MATCH, 0, 1)); }
    /**
     * Spacer of d dp along the parent's axis and 1 dp across it, so it adds space only in the
     * layout direction.
     */
    private void gap(LinearLayout p, int d) { add(p, new View(this), p.getOrientation() == LinearLayout.VERTICAL ? 1 : d, p.getOrientation() == LinearLayout.VERTICAL ? d : 1); }

    private TextView tx(String s, int sp, int color, boolean strong) {
        TextView v = new TextView(this);
        v.setText(s);
        v.setTextSize(TypedValue.COMPLEX_UNIT_SP, sp);
        v.setTextColor(color);
        v.setIncludeFontPadding(true);
        v.setGravity(Gravity.CENTER_VERTICAL);
        if (strong) v.setTypeface(Typeface.DEFAULT, Typeface.BOLD);
        return v;
    }
    private LinearLayout card() {
        LinearLayout c = col();
        surface(c, PAPER, 18);
        pad(c, 16, 12, 16, 12);
        return c;
    }
    /**
     * Primary buttons are white on green, secondary green on mint; height is at least 52 dp for
     * large touch targets.
     */
    private TextView btn(String text, String tag, boolean primary) {
        TextView b = tx(text, 19, primary ? PAPER : GREEN, true);
        b.setGravity(Gravity.CENTER);
        pad(b, 12, 10, 12, 10);
        b.setMinHeight(dp(52));
        touch(b, tag, primary ? GREEN : MINT, 15);
        return b;
    }
    /**
     * Grey, non-clickable label shown in place of a booking button when no services are active.
     */
    private TextView unavailable() {
        TextView b = tx("暂无可预约服务", 18, MUTED, true);
        b.setGravity(Gravity.CENTER);
        b.setMinHeight(dp(52));
        surface(b, LINE, 15);
        return b;
    }

    private void line(LinearLayout p) { View v = new View(this); v.setBackgroundColor(LINE); p.addView(v, new LinearLayout.LayoutParams(MATCH, 1)); }
    private void mark(LinearLayout p, String text) { TextView t = tx(text, 12, MUTED, false); pad(t, 2, 3, 2, 3); add(p, t, MATCH, WRAP); }

    private void header(String title, boolean back) {
        LinearLayout h = row();
        // Less left padding with a back arrow so the arrow sits near the edge.
        pad(h, back ? 7 : 18, 6, 18, 6);
        h.setMinimumHeight(dp(60));
        add(root, h, MATCH, WRAP);
        if (back) {
            TextView arrow = btn("‹", "back", false);
            arrow.setTextSize(30);
            arrow.setContentDescription("返回");
            // This second touch call swaps the mint button background for the page colour while
            // keeping the back tag.
            touch(arrow, "back", BG, 11);
            pad(arrow, 0, 0, 0, 0);
            add(h, arrow, 48, 48);
            gap(h, 4);
        }
        fill(h, tx(title, back ? 23 : 27, DARK, true), WRAP);
        // The badge follows the mode reported by Net.online(), not the pairing state.
        TextView badge = tx(Net.online() ? "联网演示" : "老人端", 13, GREEN, true);
        pad(badge, 10, 5, 10, 5);
        surface(badge, MINT, 20);
        add(h, badge, WRAP, WRAP);
    }

    private void shell(String title, boolean back) {
        // Drop references into the old view tree; stash and syncText test these for null.
        noteBox = null; syncView = null;
        root = col();
        root.setBackgroundColor(BG);
        // The focusable root takes focus so the note box is not focused, and the keyboard not
        // raised, when a screen is built.
        root.setFocusableInTouchMode(true);
        setContentView(root);
        root.requestFocus();
        header(title, back);
        ScrollView s = new ScrollView(this); s.setFillViewport(false); s.setVerticalScrollBarEnabled(false);
        // Builders add pinned bars to root after this, so they sit below the scrolling body.
        weightY(root, s);
        body = col(); pad(body, 16, 4, 16, 12); s.addView(body, new FrameLayout.LayoutParams(MATCH, WRAP));
        // The connection panel appears only in online mode, at the top of the body.
        if (Net.online()) connectionPanel();
    }

    private void connectionPanel() {
        boolean paired = Net.paired(this);
        LinearLayout p = col(); surface(p, MINT, 12); pad(p, 12, 8, 12, 8);
        syncView = tx("", 14, GREEN, true); syncView.setAccessibilityLiveRegion(View.ACCESSIBILITY_LIVE_REGION_POLITE); add(p, syncView, MATCH, WRAP); syncText();
        // Once paired, the form shows only the status text without action buttons; an unpaired
        // device sees the connect button on any page.
        if (!paired || !"form".equals(page)) {
            LinearLayout actions = row();
            if (paired) { fill(actions, btn("同步数据", "cloud-refresh", false), WRAP); gap(actions, 6); }
            fill(actions, btn(paired ? "连接设置" : "连接服务器", "cloud-pair", false), WRAP);
            add(p, actions, MATCH, WRAP);
        }
        add(body, p, MATCH, WRAP);
        gap(body, 10);
    }

    private void bar(String text, String tag) {
        // Pinned primary button under the scroll area, used by detail for refresh.
        LinearLayout wrap = col(); pad(wrap, 16, 8, 16, 10); wrap.setBackgroundColor(BG); add(wrap, btn(text, tag, true), MATCH, WRAP); add(root, wrap, MATCH, WRAP);
    }

    private void nav(String cur) {
        LinearLayout n = row(); n.setBackgroundColor(PAPER); pad(n, 4, 4, 4, 4);
        // Each tag equals a page name, so onClick can assign it to page directly.
        String[] labels = {"首页", "订单", "我的"}; String[] tags = {"home", "list", "profile"}; String[] icons = {"home", "orders", "user"};
        for (int i = 0; i < 3; i++) {
            LinearLayout item = col(); item.setGravity(Gravity.CENTER); boolean on = tags[i].equals(cur);
            touch(item, tags[i], on ? MINT : PAPER, 12); pad(item, 3, 4, 3, 4); item.setMinimumHeight(dp(51));
            add(item, new Icon(icons[i], on ? GREEN : MUTED), 23, 23);
            TextView label = tx(labels[i], 14, on ? GREEN : MUTED, on); label.setGravity(Gravity.CENTER); add(item, label, MATCH, WRAP); fill(n, item, WRAP);
        }
        add(root, n, MATCH, WRAP);
    }

    private void render() {
        // Any unknown page value falls through to home.
        if ("form".equals(page)) form();
        else if ("detail".equals(page)) detail();
        else if ("list".equals(page)) list();
        else if ("profile".equals(page)) profile();
        else home();
    }

    private void home() {
        shell("依靠养老", false);
        // Looks up the hero drawable by name; 0 means it is not packaged, so a text banner is
        // shown instead.
        int id = getResources().getIdentifier("yk_hero", "drawable", getPackageName());
        if (id != 0) {
            ImageView hero = new ImageView(this); hero.setImageResource(id); hero.setAdjustViewBounds(true); hero.setScaleType(ImageView.ScaleType.FIT_CENTER); surface(hero, MINT, 18); hero.setClipToOutline(true); hero.setContentDescription("安心照护，随时预约"); add(body, hero, MATCH, WRAP);
        } else {
            TextView hero = tx("安心照护，随时预约", 26, GREEN, true); surface(hero, MINT, 18); pad(hero, 18, 26, 18, 26); add(body, hero, MATCH, WRAP);
        }
        gap(body, 14);
        LinearLayout c = card(); add(body, c, MATCH, WRAP);
        add(c, tx("居家服务", 22, DARK, true), MATCH, WRAP); gap(c, 10);
        List<Catalog.Service> active = activeServices();
        if (active.isEmpty()) add(c, tx(Net.online() ? "暂无已同步的服务，可连接服务器或同步数据。" : "服务暂未开放，请稍后再看。", 16, MUTED, false), MATCH, WRAP);
        // Two tiles per row: with three services, the first row holds indexes 0 and 1, the second
        // holds 2 plus a weighted empty View so that tile keeps half width.
        for (int i = 0; i < active.size(); i += 2) {
            if (i > 0) gap(c, 8);
            LinearLayout r = row(); r.setGravity(Gravity.TOP); add(c, r, MATCH, WRAP);
            for (int j = 0; j < 2; j++) {
                if (j == 1) gap(r, 8);
                if (i + j >= active.size()) { fill(r, new View(this), 1); continue; }
                Catalog.Service s = active.get(i + j);
                // Tile tag new:<id> starts a fresh booking for that service.
                LinearLayout b = row(); touch(b, "new:" + s.id, MINT, 13); pad(b, 8, 8, 8, 8); b.setMinimumHeight(dp(65));
                add(b, new Icon(serviceIcon(s.id), GREEN), 24, 24); gap(b, 5);
                LinearLayout copy = col(); add(copy, tx(s.name, 16, DARK, true), MATCH, WRAP); add(copy, tx(Catalog.money(s.cents), 15, GREEN, true), MATCH, WRAP); fill(b, copy, WRAP); fill(r, b, WRAP);
            }
        }
        gap(body, 16);
        // The main button books the first active service; with none, the disabled label takes its
        // place.
        add(body, active.isEmpty() ? unavailable() : btn("预约服务", "new:" + active.get(0).id, true), MATCH, WRAP);
        gap(body, 6); mark(body, Net.online() ? "联网演示  ·  请使用虚构信息" : "本机演示  ·  请使用虚构信息");
        nav("home");
    }

    private void field(LinearLayout p, String icon, String label, String value, String tag) {
        // Rows with a null tag are plain display rows without ripple or chevron.
        LinearLayout r = row(); if (tag != null) touch(r, tag, PAPER, 9); pad(r, 0, 9, 0, 9); r.setMinimumHeight(dp(54));
        add(r, new Icon(icon, GREEN), 22, 22); gap(r, 8); add(r, tx(label, 16, TEXT, true), WRAP, WRAP); gap(r, 5);
        TextView v = tx(value, 16, TEXT, false); v.setGravity(Gravity.CENTER_VERTICAL | Gravity.RIGHT); fill(r, v, WRAP);
        if (tag != null) { gap(r, 5); add(r, tx("›", 21, MUTED, false), WRAP, WRAP); }
        add(p, r, MATCH, WRAP);
    }
    /**
     * Formats when in 24-hour form; this string is both displayed and sent as the order's time.
     */
    private String tstamp() { return new SimpleDateFormat("yyyy-MM-dd HH:mm", Locale.CHINA).format(when.getTime()); }
    final void form() {
        List<Catalog.Service> active = activeServices();
        Catalog.Service selected = find(active, serviceId);
        catalogAvailable = !active.isEmpty();
        // A remembered id with no active match gets the removal notice, or a connect prompt when
        // online but unpaired; once that service is active again (shownCents still -1), the
        // notice is cleared.
        if (selected == null && !serviceId.isEmpty()) {
            catalogNotice = Net.online() && !Net.paired(this) ? "请连接服务器后重新查看服务。" : "该项目已下架或不再可预约，请重新选择服务。";
        } else if (selected != null && shownCents >= 0 && shownCents != selected.cents) {
            catalogNotice = "服务价格已更新，请确认新价格后再提交。";
        } else if (selected != null && shownCents < 0) {
            catalogNotice = "";
        }
        // Record what this build shows; updateFromCache compares against these values and submit
        // sends shownCents as the price.
        shownCents = selected == null ? -1 : selected.cents;
        shownName = selected == null ? "" : selected.name;
        // shell clears noteBox, so the box built below is the one stash reads next.
        shell("预约服务", true);
        if (!catalogNotice.isEmpty()) { TextView notice = tx(catalogNotice, 15, AMBER, true); surface(notice, PALE, 12); pad(notice, 12, 8, 12, 8); add(body, notice, MATCH, WRAP); gap(body, 8); }
        LinearLayout c = card(); add(body, c, MATCH, WRAP);
        // The service row is tappable only when something can be picked.
        field(c, selected == null ? "orders" : serviceIcon(selected.id), "服务项目", selected == null ? (catalogAvailable ? "请选择" : "暂无可预约") : selected.name, catalogAvailable ? "service" : null); line(c);
        field(c, "cal", "服务时间", tstamp(), "time"); line(c);
        field(c, "user", "服务对象", person, "person"); line(c);
        field(c, "pin", "服务地址", area, "area"); line(c);
        gap(c, 12); add(c, tx("服务备注", 17, DARK, true), MATCH, WRAP); gap(c, 7);
        noteBox = new EditText(this);
        // Note input is capped at 90 characters and 2 to 4 visible lines; it starts from notes so
        // a rebuild keeps typed text.
        noteBox.setTextColor(TEXT); noteBox.setHintTextColor(MUTED); noteBox.setTextSize(16); noteBox.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_MULTI_LINE); noteBox.setSingleLine(false); noteBox.setMaxLines(4); noteBox.setMinLines(2); noteBox.setGravity(Gravity.TOP); noteBox.setFilters(new InputFilter[]{new InputFilter.LengthFilter(90)}); noteBox.setHint("填写服务需求（演示信息）"); noteBox.setText(notes); surface(noteBox, MINT, 12); pad(noteBox, 12, 9, 12, 9); c.setFocusableInTouchMode(true); add(c, noteBox, MATCH, WRAP);
        gap(body, 8); mark(body, Net.online() ? "演示单会同步到服务器；仅同步预设备注。请勿填写真实资料，不收费、不派出实际服务。" : "演示单仅保存在本机，不收费，不会派出真实服务。");
        // Price and submit are pinned under the scroll area; without a selection the same slot
        // offers the service picker or the disabled label.
        LinearLayout submitBox = col();
        pad(submitBox, 16, 0, 16, 10);
        submitBox.setBackgroundColor(BG);
        if (selected != null) {
            field(submitBox, "price", "预约金额", Catalog.money(selected.cents), null);
            // The label follows posting so a rebuild during a submit still shows the pending text.
            add(submitBox, btn(posting ? "提交中…" : "提交订单", "submit", true), MATCH, WRAP);
        } else {
            add(submitBox, catalogAvailable ? btn("选择服务", "service", true) : unavailable(), MATCH, WRAP);
        }
        add(root, submitBox, MATCH, WRAP);
    }
    /**
     * Any status other than DONE or ACCEPTED, including null, shows as waiting.
     */
    private String status(Orders.Order order) { return Orders.DONE.equals(order.status) ? "服务完成" : Orders.ACCEPTED.equals(order.status) ? "已接单" : "等待接单"; }

    private void detail() {
        // An order id that local data no longer has sends the user back to the list and updates
        // page to match.
        Orders.Order d = orders.get(selId); if (d == null) { page = "list"; list(); return; }
        shell("订单进度", true);
        // started covers both ACCEPTED and DONE, so the second timeline step stays ticked once the
        // order is accepted.
        boolean done = Orders.DONE.equals(d.status), started = done || Orders.ACCEPTED.equals(d.status);
        LinearLayout active = row(); surface(active, MINT, 17); pad(active, 17, 16, 17, 16);
        add(active, new Icon(done ? "tick" : "clock", GREEN), 34, 34); gap(active, 11); add(active, tx(status(d), 25, DARK, true), WRAP, WRAP); add(body, active, MATCH, WRAP);
        gap(body, 12);
        LinearLayout c = card(); add(body, c, MATCH, WRAP);
        field(c, "home", "服务项目", d.service, null); line(c);
        field(c, "cal", "预约时间", d.time, null); line(c);
        field(c, "pin", "服务地址", d.area, null); line(c);
        // A negative priceCents marks an order without a recorded price.
        field(c, "price", "下单时价格", d.priceCents < 0 ? "未记录" : Catalog.money(d.priceCents), null);
        gap(body, 12);
        LinearLayout timeline = card(); add(body, timeline, MATCH, WRAP);
        add(timeline, tx("服务进度", 18, DARK, true), MATCH, WRAP);
        step(timeline, true, "已提交");
        step(timeline, started, started ? "已接单" : "待接单");
        step(timeline, done, "服务完成");
        gap(body, 8); mark(body, Net.online() ? "切回应用会同步进度，也可手动刷新。" : "切回本页会自动更新进度");
        bar("刷新进度", "refresh");
    }
    private void step(LinearLayout p, boolean on, String text) {
        // One timeline row: filled green tick when reached, hollow grey circle otherwise.
        LinearLayout r = row(); r.setMinimumHeight(dp(45)); TextView mark = tx(on ? "✓" : "○", 16, on ? PAPER : MUTED, true); mark.setGravity(Gravity.CENTER); surface(mark, on ? GREEN : BG, 14); add(r, mark, 25, 25); gap(r, 12); add(r, tx(text, 17, on ? DARK : MUTED, on), WRAP, WRAP); add(p, r, MATCH, WRAP);
    }

    private void list() {
        shell("我的订单", false);
        List<Orders.Order> all = orders.list();
        // Null is handled the same as an empty list.
        if (all == null || all.isEmpty()) {
            LinearLayout empty = card(); add(body, empty, MATCH, WRAP);
            add(empty, tx(Net.online() ? "暂无已同步订单" : "还没有服务订单", 22, DARK, true), MATCH, WRAP); gap(empty, 5); add(empty, tx("预约后，可以在这里查看接单进度。", 16, MUTED, false), MATCH, WRAP); gap(empty, 16);
            List<Catalog.Service> active = activeServices();
            add(empty, active.isEmpty() ? unavailable() : btn("去预约", "new:" + active.get(0).id, true), MATCH, WRAP);
        } else {
            for (Orders.Order d : all) {
                // Each card routes to detail:<id>; the status pill is amber only for WAITING.
                LinearLayout c = card(); touch(c, "detail:" + d.id, PAPER, 18); pad(c, 16, 14, 16, 14);
                LinearLayout head = row(); fill(head, tx(d.service, 20, DARK, true), WRAP);
                TextView pill = tx(status(d), 13, Orders.WAITING.equals(d.status) ? AMBER : GREEN, true); surface(pill, Orders.WAITING.equals(d.status) ? PALE : MINT, 20); pad(pill, 9, 4, 9, 4); add(head, pill, WRAP, WRAP); add(c, head, MATCH, WRAP); gap(c, 8);
                add(c, tx(d.time + "  ·  " + d.area, 16, MUTED, false), MATCH, WRAP); gap(c, 8);
                // The price is omitted for orders without a recorded one.
                LinearLayout foot = row(); fill(foot, tx("查看进度  ›", 15, GREEN, true), WRAP); if (d.priceCents >= 0) add(foot, tx(Catalog.money(d.priceCents), 16, DARK, true), WRAP, WRAP); add(c, foot, MATCH, WRAP);
                add(body, c, MATCH, WRAP); gap(body, 10);
            }
        }
        nav("list");
    }
    private void profile() {
        shell("我的", false);
        LinearLayout c = card(); add(body, c, MATCH, WRAP);
        add(c, tx("演示家庭", 25, DARK, true), MATCH, WRAP); gap(c, 6);
        add(c, tx("依靠养老  ·  老人端", 17, MUTED, false), MATCH, WRAP); gap(c, 16);
        // Row tag list switches to the orders page through onClick.
        line(c); field(c, "orders", "我的订单", "查看", "list");
        gap(body, 14); LinearLayout about = card(); add(body, about, MATCH, WRAP);
        add(about, tx(Net.online() ? "关于联网演示" : "关于本机演示", 18, DARK, true), MATCH, WRAP); gap(about, 8);
        add(about, tx(Net.online() ? "各端连接同一服务器，使用各自的角色配对码。这里下单后，可用其他手机接单，再同步查看进度。演示不收费，也不会安排真实上门。" : "在同一台手机安装两个演示应用。此端提交预约后，切换到服务人员端接单，再回来查看进度。演示不收费，也不会安排真实上门。", 16, MUTED, false), MATCH, WRAP);
        nav("profile");
    }

    private void choose(String kind, String[] values, String current) {
        // indexOf gives -1 when current is not among values, so no row is checked; picking one
        // stashes the note and redraws.
        new AlertDialog.Builder(this).setTitle("选择" + ("person".equals(kind) ? "演示对象" : "演示社区")).setSingleChoiceItems(values, Arrays.asList(values).indexOf(current), (d, w) -> { stash(); if (kind.equals("person")) person = values[w]; else area = values[w]; d.dismiss(); render(); }).setNegativeButton("取消", null).show();
    }
    private void chooseService() {
        // With no active services the form is rebuilt instead, so it shows the unavailable state.
        List<Catalog.Service> active = activeServices(); if (active.isEmpty()) { form(); return; }
        String[] names = new String[active.size()]; int selected = -1;
        for (int i = 0; i < active.size(); i++) { Catalog.Service s = active.get(i); names[i] = s.name + "  ·  " + Catalog.money(s.cents); if (s.id.equals(serviceId)) selected = i; }
        // An untouched preset note follows the new service, e.g. care's preset becomes bath's when
        // switching, while an edited note stays. Clearing catalogNotice and recording name and
        // price makes the new choice the baseline for later change checks.
        new AlertDialog.Builder(this).setTitle("选择服务项目").setSingleChoiceItems(names, selected, (d, w) -> { stash(); Catalog.Service s = active.get(w); if (notes.equals(defaultNote(serviceId))) notes = defaultNote(s.id); serviceId = s.id; shownName = s.name; shownCents = s.cents; catalogNotice = ""; d.dismiss(); form(); }).setNegativeButton("取消", null).show();
    }
    /**
     * Applies the picked time to a copy; when is replaced only if the result is in the future, so
     * a past pick leaves the booking unchanged.
     */
    private class TimeSetListener implements TimePickerDialog.OnTimeSetListener { private final Calendar picked; private TimeSetListener(Calendar picked) { this.picked = picked; }
        @Override public void onTimeSet(TimePicker view, int hour, int minute) { picked.set(Calendar.HOUR_OF_DAY, hour); picked.set(Calendar.MINUTE, minute); if (picked.getTimeInMillis() < System.currentTimeMillis()) say("请选择未来的服务时间"); else { stash(); when = picked; render(); } } }
    private void pickTime() {
        // Works on a clone so a cancelled date or time dialog leaves when untouched.
        Calendar picked = (Calendar) when.clone();
        DatePickerDialog d = new DatePickerDialog(this, new DatePickerDialog.OnDateSetListener() { @Override public void onDateSet(DatePicker view, int year, int month, int day) {
            picked.set(year, month, day); new TimePickerDialog(ElderActivity.this, new TimeSetListener(picked), picked.get(Calendar.HOUR_OF_DAY), picked.get(Calendar.MINUTE), true).show();
        } }, when.get(Calendar.YEAR), when.get(Calendar.MONTH), when.get(Calendar.DATE));
        // A minimum date one minute before now keeps today selectable; past times on today are
        // rejected later in TimeSetListener.
        d.getDatePicker().setMinDate(System.currentTimeMillis() - 60000); d.show();
    }
    private void say(String s) { Toast.makeText(this, s, Toast.LENGTH_SHORT).show(); }

    @Override public void onClick(View v) {
        // Untagged views are ignored and all taps are blocked while a submit is pending; stash
        // runs first so each branch below sees the current note.
        String tag = (String) v.getTag(); if (tag == null || posting) return; stash();
        if ("cloud-pair".equals(tag)) { pair(); return; }
        if ("cloud-refresh".equals(tag)) { refresh(true); return; }
        // new:<id> resets the whole form: substring(4) of new:bath gives bath, with default person
        // and area, the preset note and tomorrow at 10:00.
        if (tag.startsWith("new:")) { serviceId = tag.substring(4); person = PEOPLE[0]; area = AREAS[0]; notes = defaultNote(serviceId); shownName = ""; shownCents = -1; catalogNotice = ""; when = Calendar.getInstance(); when.add(Calendar.DATE, 1); when.set(Calendar.HOUR_OF_DAY, 10); when.set(Calendar.MINUTE, 0); page = "form"; render(); return; }
        // substring(7) strips the detail: prefix, and back from that page returns to the list.
        if (tag.startsWith("detail:")) { selId = tag.substring(7); origin = "list"; page = "detail"; render(); return; }
        if ("back".equals(tag)) { onBackPressed(); return; }
        if ("service".equals(tag)) chooseService();
        else if ("person".equals(tag)) choose(tag, PEOPLE, person);
        else if ("area".equals(tag)) choose(tag, AREAS, area);
        else if ("time".equals(tag)) pickTime();
        else if ("submit".equals(tag)) submit(v);
        else if ("refresh".equals(tag)) refresh(true);
        else if ("home".equals(tag) || "list".equals(tag) || "profile".equals(tag)) { page = tag; render(); }
    }

    private void submit(View button) {
        // Submit needs the form page, no pending submit and a selected service, i.e. shownCents
        // set by form or chooseService.
        if (!"form".equals(page) || posting || shownCents < 0) return;
        if (refreshing) { say("正在同步，请稍等"); return; }
        // Online without pairing, submit opens pairing instead.
        if (Net.online() && !Net.paired(this)) { pair(); return; }
        // The default or picked time may have passed while the form was open, so it is checked
        // again here.
        if (when.getTimeInMillis() <= System.currentTimeMillis()) { say("请选择未来的服务时间"); return; }
        // Values are copied into finals so changes made before the callback cannot alter the order
        // being sent; the trimmed note and the price the user saw are submitted.
        final String sid = serviceId, stamp = tstamp(), who = person, place = area, text = notes.trim();
        final int price = shownCents;
        // The button and note box are disabled here until the callback restores them.
        posting = true; button.setEnabled(false); ((TextView) button).setText("提交中…");
        if (noteBox != null) noteBox.setEnabled(false);
        Net.run(this, () -> orders.add(sid, stamp, who, place, text, price), (saved, failure) -> {
            posting = false; if (noteBox != null) noteBox.setEnabled(true); button.setEnabled(true); ((TextView) button).setText("提交订单");
            // On a failure or a null result, online mode shows the error and resyncs silently;
            // offline mode rebuilds the form with a notice to recheck service and price.
            if (failure != null || saved == null) { if (Net.online()) { showNetworkError("未能确认提交", failure); refresh(false); } else { catalogNotice = "项目或价格可能已更新，请核对后再试。"; stash(); form(); } return; }
            // On success the new order's progress page opens, with back leading to the list.
            selId = saved.id; origin = "list"; page = "detail"; if (Net.online()) syncNotice = "已同步"; render(); say("订单已提交");
        });
    }

    @Override public void onBackPressed() {
        // Back is refused while a submit is pending.
        if (posting) { say("正在提交，请稍等"); return; }
        // Only home leaves the activity; detail returns to origin and any other page returns home.
        if ("home".equals(page)) super.onBackPressed();
        else { page = "detail".equals(page) ? origin : "home"; render(); }
    }

    /**
     * Line icons drawn on a 24-unit grid; an unknown name draws nothing.
     */
    private class Icon extends View {
        private final Paint p = new Paint(Paint.ANTI_ALIAS_FLAG); private final String name;
        /**
         * Decorative only, so it is hidden from accessibility services.
         */
        Icon(String name, int color) { super(ElderActivity.this); this.name = name; p.setColor(color); p.setStyle(Paint.Style.STROKE); p.setStrokeWidth(1.7f); p.setStrokeCap(Paint.Cap.ROUND); p.setStrokeJoin(Paint.Join.ROUND); setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_NO); }
        /**
         * Draws an open polyline from x,y pairs, e.g. 2,11 12,3 22,11 gives the roof of the home
         * icon.
         */
        private void path(Canvas c, float... xy) { Path pa = new Path(); pa.moveTo(xy[0], xy[1]); for (int i = 2; i < xy.length; i += 2) pa.lineTo(xy[i], xy[i + 1]); c.drawPath(pa, p); }
        @Override protected void onDraw(Canvas c) {
            // Fits the 24-unit grid into the smaller side, centred: a 24 by 30 px view gives s =
            // 24, a 3 px downward shift and scale 1.
            float s = Math.min(getWidth(), getHeight()); c.save(); c.translate((getWidth() - s) / 2f, (getHeight() - s) / 2f); c.scale(s / 24f, s / 24f);
            if (name.equals("home")) { path(c, 2, 11, 12, 3, 22, 11); path(c, 5, 10, 5, 21, 19, 21, 19, 10); path(c, 9, 13, 12, 16, 15, 13); }
            else if (name.equals("cal") || name.equals("orders")) { c.drawRoundRect(4, 5, 20, 21, 2, 2, p); if (name.equals("cal")) { path(c, 5, 10, 19, 10); path(c, 8, 3, 8, 7); path(c, 16, 3, 16, 7); } else { path(c, 9, 5, 9, 3, 15, 3, 15, 5); path(c, 8, 11, 16, 11); path(c, 8, 15, 14, 15); } }
            else if (name.equals("user")) { c.drawCircle(12, 7, 3.5f, p); c.drawArc(4, 13, 20, 25, 180, 180, false, p); path(c, 4, 19, 20, 19); }
            else if (name.equals("pin") || name.equals("drop")) { Path pa = new Path(); if (name.equals("pin")) { pa.moveTo(12, 21); pa.cubicTo(6, 15, 3, 11, 6, 6); pa.cubicTo(9, 1, 18, 2, 19, 9); pa.cubicTo(19, 13, 16, 17, 12, 21); c.drawCircle(12, 9, 2, p); } else { pa.moveTo(12, 2); pa.cubicTo(9, 8, 4, 11, 5, 15); pa.cubicTo(6, 23, 18, 23, 19, 15); pa.cubicTo(20, 11, 15, 7, 12, 2); } c.drawPath(pa, p); }
            else if (name.equals("clock")) { c.drawCircle(12, 12, 9, p); path(c, 12, 6, 12, 12, 17, 15); }
            else if (name.equals("price")) { c.drawCircle(12, 12, 9, p); path(c, 8, 7, 12, 12, 16, 7); path(c, 9, 12, 15, 12); path(c, 9, 15, 15, 15); path(c, 12, 12, 12, 18); }
            else if (name.equals("bag")) { c.drawRoundRect(3, 7, 21, 20, 2, 2, p); path(c, 9, 7, 9, 4, 15, 4, 15, 7); path(c, 12, 11, 12, 17); path(c, 9, 14, 15, 14); }
            else if (name.equals("spark")) { path(c, 16, 2, 12, 11); path(c, 9, 10, 16, 13, 13, 21, 3, 17, 9, 10); path(c, 8, 15, 6, 18); path(c, 19, 6, 23, 6); path(c, 21, 4, 21, 8); }
            else if (name.equals("tick")) { c.drawCircle(12, 12, 9, p); path(c, 7, 12, 11, 16, 17, 8); }
            // Undoes the translate and scale from the save above.
            c.restore();
        }
    }
}
