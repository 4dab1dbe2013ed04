/*
 * Builds the whole staff-side screen in code. Every call to render throws away the current view
 * tree and rebuilds it from tab, detailId, the writing and refreshing flags, syncNotice and
 * whatever Orders returns at that moment. Lifecycle callbacks, back presses and taps only change
 * that state and then call render again, so root, body, scroll and syncView are reassigned on each
 * pass. Status changes go through transition and server pulls go through refresh. Each sets a busy
 * flag, hands its work to Net.run, and in the callback clears the flag, updates syncNotice and
 * re-renders. The tab and the open order are kept in the saved instance state, so they survive
 * recreation.
 */
package cn.meldano.demo;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.res.ColorStateList;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.RippleDrawable;
import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import java.util.List;
import java.util.Locale;

public class StaffActivity extends Activity {
    /**
     * Page constants. Their values double as the bottom navigation indexes 0 to 2 in nav, which
     * compares the loop index directly with tab, so the order must stay in step with nav's icons
     * and labels.
     */
    private static final int HOME = 0;
    private static final int MINE = 1;
    private static final int PROFILE = 2;

    private static final int PAPER = 0xFFF5F7F2;
    private static final int WHITE = 0xFFFFFFFF;
    private static final int INK = 0xFF173A2D;
    private static final int GREEN = 0xFF21654C;
    private static final int PALE = 0xFFFFEAD2;
    private static final int MINT = 0xFFE6F2E9;
    private static final int AMBER = 0xFF90500C;
    private static final int MUTED = 0xFF50675A;
    private static final int RULE = 0xFFDCE5DE;
    /**
     * lp passes negative values through without dp conversion, so both must stay negative.
     */
    private static final int MATCH = ViewGroup.LayoutParams.MATCH_PARENT;
    private static final int WRAP = ViewGroup.LayoutParams.WRAP_CONTENT;

    private Orders orders;
    private LinearLayout root;
    private LinearLayout body;
    private TextView syncView;
    private ScrollView scroll;
    private int tab = HOME;
    /**
     * Id of the order shown on the detail page, or null on list pages. When it is set it wins over
     * tab in render, header and onBackPressed.
     */
    private String detailId = null;
    /**
     * Last sync or write outcome shown in the connection panel. Empty means nothing has happened
     * yet, and syncText then shows the generic paired message.
     */
    private String syncNotice = "";
    /**
     * writing is true while an order status change is in flight, and refreshing while a fetch is.
     * Both block pairing and each other; writing also blocks navigation and back.
     */
    private boolean writing, refreshing;

    @Override public void onCreate(Bundle saved) {
        super.onCreate(saved);
        if (getActionBar() != null) getActionBar().hide();
        getWindow().setStatusBarColor(PAPER);
        getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR);
        getWindow().setNavigationBarColor(GREEN);
        orders = new Orders(this);
        // A restored detailId may name an order that no longer exists. render detects this and
        // falls back to the list.
        if (saved != null) {
            tab = saved.getInt("staffTab", HOME);
            detailId = saved.getString("staffOrder");
        }
    }

    @Override protected void onResume() {
        super.onResume();
        // onCreate builds no views, so the first onResume does the first render. During an
        // in-flight write the rebuild is skipped and the write callback renders instead.
        if (!writing) render();
        // Quiet refresh on every resume. It is dropped inside refresh if a write or another
        // refresh is already running.
        if (Net.online() && Net.paired(this)) refresh(false);
    }

    @Override protected void onSaveInstanceState(Bundle out) {
        super.onSaveInstanceState(out);
        out.putInt("staffTab", tab);
        out.putString("staffOrder", detailId);
    }

    /**
     * Back steps out in order: close the detail page, then return to HOME, and only from HOME
     * leave the activity. Nothing happens while a write is in flight.
     */
    @Override public void onBackPressed() {
        if (writing) { toast("正在保存，请稍等"); return; }
        if (detailId != null) detailId = null;
        else if (tab != HOME) tab = HOME;
        else { super.onBackPressed(); return; }
        render();
    }

    /**
     * Tab switches are ignored while a write is pending. Any open detail page is closed.
     */
    final void flip(int value) {
        if (writing) return;
        tab = value; detailId = null; render();
    }

    /**
     * Converts dp to whole pixels. For example, at density 2.75, dp(48) = round(132.0) = 132.
     */
    final int dp(float value) {
        return Math.round(value * getResources().getDisplayMetrics().density);
    }

    private LinearLayout box(boolean horizontal) {
        LinearLayout value = new LinearLayout(this);
        value.setOrientation(horizontal ? LinearLayout.HORIZONTAL : LinearLayout.VERTICAL);
        if (horizontal) value.setGravity(Gravity.CENTER_VERTICAL);
        return value;
    }

    /**
     * Non-negative sizes are dp and are converted; MATCH and WRAP pass through. For example,
     * lp(MATCH, 48) becomes width -1 and height dp(48).
     */
    private LinearLayout.LayoutParams lp(int width, int height) {
        return new LinearLayout.LayoutParams(width >= 0 ? dp(width) : width, height >= 0 ? dp(height) : height);
    }

    /**
     * Zero width with weight 1, so every view added this way splits the row's leftover width
     * equally.
     */
    private LinearLayout.LayoutParams fillW() { return new LinearLayout.LayoutParams(0, WRAP, 1f); }

    private void pad(View view, int h, int t, int r, int b) {
        view.setPadding(dp(h), dp(t), dp(r), dp(b));
    }

    private GradientDrawable bg(int color, int radius) {
        GradientDrawable value = new GradientDrawable();
        value.setColor(color);
        value.setCornerRadius(dp(radius));
        return value;
    }

    /**
     * The ripple tint depends on the background. It is translucent white over the dark green fill and
     * translucent green over any other colour, so the press stays visible either way.
     */
    private void selectable(View view, int color, int radius) {
        view.setBackground(new RippleDrawable(ColorStateList.valueOf(color == GREEN ? 0x33FFFFFF : 0x2021654C),
                bg(color, radius), null));
    }

    private TextView label(String text, int size, int color, boolean bold) {
        TextView value = new TextView(this);
        value.setText(text);
        value.setTextSize(size);
        value.setTextColor(color);
        value.setIncludeFontPadding(false);
        if (bold) value.setTypeface(Typeface.DEFAULT, Typeface.BOLD);
        value.setGravity(Gravity.CENTER_VERTICAL);
        return value;
    }

    /**
     * Vertical spacer made of an empty 1dp-wide view; space is the horizontal counterpart.
     */
    private void gap(LinearLayout layout, int height) {
        layout.addView(new View(this), lp(1, height));
    }

    private void space(LinearLayout layout, int width) {
        layout.addView(new View(this), lp(width, 1));
    }

    private void line(LinearLayout layout) {
        View value = new View(this);
        value.setBackgroundColor(RULE);
        layout.addView(value, new LinearLayout.LayoutParams(MATCH, dp(1)));
    }

    /**
     * Drops the state-list animator and the minimum widths so buttons sit flat and can shrink
     * inside weighted rows, while keeping at least 50dp of height as a touch target.
     */
    private Button button(String text, boolean primary, View.OnClickListener listener) {
        Button value = new Button(this);
        value.setStateListAnimator(null);
        value.setAllCaps(false);
        value.setText(text);
        value.setTextSize(18);
        value.setTextColor(primary ? WHITE : GREEN);
        value.setTypeface(Typeface.DEFAULT, Typeface.BOLD);
        value.setGravity(Gravity.CENTER);
        value.setMinimumWidth(0);
        value.setMinWidth(0);
        value.setMinimumHeight(dp(50));
        value.setMinHeight(dp(50));
        selectable(value, primary ? GREEN : MINT, 12);
        pad(value, 12, 8, 12, 8);
        value.setOnClickListener(listener);
        return value;
    }

    /**
     * Order of assembly: header, a scrolling body, the connection panel when online, then either
     * the detail page or tab content. Bottom navigation is added after the scroll only on
     * non-detail pages.
     */
    private void render() {
        root = box(false);
        root.setBackgroundColor(PAPER);
        setContentView(root);
        // Cleared first so syncText does nothing on passes where no connection panel is built,
        // such as offline mode.
        syncView = null;
        Orders.Order selected = detailId == null ? null : orders.get(detailId);
        // The lookup and the clearing happen before header is called, so a vanished order already
        // shows the list title and no back button.
        if (detailId != null && selected == null) {
            detailId = null;
            toast("订单已更新，请重新选择");
        }
        header();
        scroll = new ScrollView(this);
        scroll.setFillViewport(false);
        scroll.setVerticalScrollBarEnabled(false);
        root.addView(scroll, new LinearLayout.LayoutParams(MATCH, 0, 1f));
        body = box(false);
        pad(body, 16, 8, 16, 16);
        scroll.addView(body);
        if (Net.online()) connectionPanel();
        // The detail page has its own action bar instead of the bottom navigation.
        if (detailId != null) { details(selected); return; }
        else if (tab == PROFILE) profile();
        else inbox();
        nav();
    }

    /**
     * The back icon only appears on the detail page. Its tap goes through onBackPressed, so it
     * gets the same write guard as the hardware back button.
     */
    private void header() {
        LinearLayout value = box(true);
        pad(value, detailId == null ? 18 : 8, 7, 16, 7);
        value.setMinimumHeight(dp(60));
        root.addView(value, lp(MATCH, WRAP));
        if (detailId != null) {
            Icon back = new Icon("back", GREEN);
            back.setContentDescription("返回");
            selectable(back, PAPER, 18);
            back.setOnClickListener(v -> onBackPressed());
            value.addView(back, lp(48, 48));
            space(value, 6);
        }
        String title = detailId != null ? "订单详情"
                : tab == PROFILE ? "我的" : tab == MINE ? "我的订单" : "服务工作台";
        value.addView(label(title, 24, INK, true), fillW());
        TextView badge = label(Net.online() ? "联网演示" : "离线演示", 12, GREEN, true);
        badge.setBackground(bg(MINT, 20));
        pad(badge, 10, 5, 10, 5);
        value.addView(badge);
    }

    /**
     * Shown only when online. The sync button appears only once paired; the second button either
     * starts pairing or reopens the connection settings through pair.
     */
    private void connectionPanel() {
        boolean paired = Net.paired(this);
        LinearLayout panel = card();
        panel.setBackground(bg(MINT, 14));
        pad(panel, 12, 8, 12, 8);
        syncView = label("", 14, GREEN, true);
        syncView.setAccessibilityLiveRegion(View.ACCESSIBILITY_LIVE_REGION_POLITE);
        panel.addView(syncView, lp(MATCH, WRAP));
        syncText();
        LinearLayout row = box(true);
        if (paired) {
            row.addView(button("同步数据", false, v -> refresh(true)), fillW());
            space(row, 8);
        }
        row.addView(button(paired ? "连接设置" : "连接服务器", false, v -> pair()), fillW());
        panel.addView(row, lp(MATCH, WRAP));
        body.addView(panel, lp(MATCH, WRAP));
        gap(body, 10);
    }

    /**
     * Priority: a pending write, then a pending refresh, then the unpaired hint, and only then
     * syncNotice. It is called right after a flag changes so the panel updates without a full
     * render.
     */
    private void syncText() {
        if (syncView == null) return;
        if (writing) syncView.setText("正在保存…");
        else if (refreshing) syncView.setText("正在同步…");
        else if (!Net.paired(this)) syncView.setText("请先连接服务器");
        else syncView.setText(syncNotice.isEmpty() ? "已配置服务器" : syncNotice);
    }

    /**
     * Ignored offline or while busy. After setup succeeds, the callback clears the old notice,
     * closes any open order because it may belong to the previous server, rebuilds, and pulls data
     * quietly.
     */
    private void pair() {
        if (!Net.online() || writing || refreshing) return;
        Net.setup(this, () -> {
            syncNotice = "";
            detailId = null;
            render();
            refresh(false);
        });
    }

    /**
     * manual is true only for user-initiated taps; only then do toasts, the error dialog and
     * pairing prompts appear. Offline, refreshing just re-renders from local Orders data.
     */
    private void refresh(boolean manual) {
        if (!Net.online()) {
            render();
            if (manual) toast("订单已刷新");
            return;
        }
        if (writing || refreshing) return;
        // When unpaired, a manual tap turns into the pairing flow; an automatic refresh quietly
        // does nothing.
        if (!Net.paired(this)) { if (manual) pair(); return; }
        refreshing = true;
        syncText();
        // The task's return value is ignored; success or failure is judged only by whether the
        // callback receives an exception.
        Net.run(this, () -> { Net.fetchAll(this); return null; }, (ignored, ex) -> {
            refreshing = false;
            // On failure render still runs and shows whatever Orders already holds, which is why
            // the notice says older data is shown.
            syncNotice = ex == null ? "已同步" : "同步失败 · 显示上次数据";
            render();
            if (ex != null && manual) showError("同步失败", ex);
            else if (ex == null && manual) toast("已同步");
        });
    }

    /**
     * Falls back to a fixed hint when there is no exception or its message is null or blank.
     */
    private void showError(String title, Exception ex) {
        String text = ex == null ? null : ex.getMessage();
        if (text == null || text.trim().isEmpty()) text = "未收到服务器确认，请检查网络或连接设置后重试。";
        new AlertDialog.Builder(this).setTitle(title).setMessage(text).setPositiveButton("知道了", null).show();
    }

    private LinearLayout card() {
        LinearLayout value = box(false);
        value.setBackground(bg(WHITE, 17));
        pad(value, 16, 16, 16, 16);
        return value;
    }

    private void hero() {
        LinearLayout value = box(true);
        value.setBackground(bg(MINT, 18));
        value.setClipToOutline(true);
        pad(value, 16, 0, 0, 0);
        value.setMinimumHeight(dp(80));
        value.addView(label("今日待办", 25, INK, true), fillW());
        // Looks up the banner by name at runtime, so the screen still builds without it.
        // getIdentifier returns 0 when the resource is missing, and a home Icon is drawn instead.
        int resource = getResources().getIdentifier("staff_banner", "drawable", getPackageName());
        if (resource != 0) {
            ImageView image = new ImageView(this);
            image.setImageResource(resource);
            image.setScaleType(ImageView.ScaleType.FIT_END);
            value.addView(image, lp(145, 79));
        } else value.addView(new Icon("home", GREEN), lp(75, 60));
        body.addView(value, lp(MATCH, WRAP));
        gap(body, 14);
    }

    /**
     * HOME and MINE share this page; the two-item segment at the top switches between them through
     * flip.
     */
    private void inbox() {
        if (tab == HOME) hero();
        LinearLayout segment = box(true);
        segment.setBackground(bg(WHITE, 14));
        pad(segment, 3, 3, 3, 3);
        for (int index = 0; index < 2; index++) {
            int target = index == 0 ? HOME : MINE;
            boolean active = tab == target;
            TextView item = label(index == 0 ? "待接单" : "我的订单", 17,
                    active ? WHITE : GREEN, true);
            item.setGravity(Gravity.CENTER);
            selectable(item, active ? GREEN : WHITE, 11);
            item.setMinimumHeight(dp(48));
            item.setSelected(active);
            // target is a fresh local on each loop pass, so each segment captures its own tab
            // value.
            item.setOnClickListener(new View.OnClickListener() {
                @Override public void onClick(View view) { flip(target); }
            });
            segment.addView(item, fillW());
        }
        body.addView(segment, lp(MATCH, WRAP));
        gap(body, 12);

        List<Orders.Order> list = orders.list();
        // The earnings card appears only on MINE, above the order cards, and uses the same
        // unfiltered list.
        if (tab == MINE) earningsSummary(list);
        int shown = 0;
        if (list != null) {
            for (Orders.Order order : list) {
                if (order == null) continue;
                boolean waiting = Orders.WAITING.equals(order.status);
                // HOME shows only WAITING orders. MINE shows every other order, including
                // ACCEPTED, DONE and any order whose status is null or unknown.
                if ((tab == HOME && waiting) || (tab == MINE && !waiting)) {
                    orderCard(order);
                    shown++;
                }
            }
        }
        // The empty-state card also appears when the list is null or contains only null entries.
        if (shown == 0) {
            LinearLayout empty = card();
            empty.addView(label(tab == HOME ? "暂无待接订单" : "还没有已接订单", 20, INK, true));
            gap(empty, 7);
            empty.addView(label(tab == HOME
                    ? Net.online() ? "老人端发单后，点「同步数据」查看订单。" : "老人在本机发单后，订单会出现在这里。"
                    : "接下服务单后，可以在这里查看进度。", 16, MUTED, false));
            body.addView(empty, lp(MATCH, WRAP));
        }
        gap(body, 3);
        TextView refreshButton = label("刷新订单", 15, GREEN, true);
        refreshButton.setGravity(Gravity.CENTER);
        refreshButton.setMinHeight(dp(48));
        selectable(refreshButton, PAPER, 12);
        refreshButton.setOnClickListener(v -> refresh(true));
        body.addView(refreshButton, lp(MATCH, WRAP));
    }

    private void orderCard(Orders.Order order) {
        LinearLayout card = card();
        titleRow(card, order);
        gap(card, 10);
        info(card, "calendar", safe(order.time, "待约定"));
        info(card, "pin", area(order.area));
        gap(card, 9);
        payoutStrip(card, order, false);
        gap(card, 12);
        // Opening an order only stores its id and rebuilds; render looks the order up again by id,
        // so later changes to the store are picked up.
        card.addView(button("查看订单", true, new View.OnClickListener() {
            @Override public void onClick(View v) {
                detailId = order.id;
                render();
            }
        }), lp(MATCH, WRAP));
        body.addView(card, lp(MATCH, WRAP));
        gap(body, 11);
    }

    /**
     * Unrecognised statuses fall through to the estimated-payout label, just like WAITING.
     */
    private String payoutLabel(Orders.Order order) {
        if (Orders.DONE.equals(order.status)) return order.settled ? "已结算" : "待结算";
        if (Orders.ACCEPTED.equals(order.status)) return "报酬已锁定";
        return "预计到手";
    }

    private String payoutText(Orders.Order order) {
        // A negative payoutCents means no amount was recorded. Zero is shown as a real amount.
        return order.payoutCents < 0 ? "未记录报酬" : Catalog.money(order.payoutCents);
    }

    private void payoutStrip(LinearLayout layout, Orders.Order order, boolean detail) {
        boolean missing = order.payoutCents < 0;
        boolean pending = Orders.DONE.equals(order.status) && !order.settled;
        // A missing amount wins over a pending one: a DONE, unsettled order without a recorded
        // amount is drawn muted, yet still gets the pale background because that only checks
        // pending.
        int color = missing ? MUTED : pending ? AMBER : GREEN;
        LinearLayout strip = box(false);
        strip.setBackground(bg(pending ? PALE : MINT, 12));
        pad(strip, 12, 10, 12, 10);
        LinearLayout row = box(true);
        row.addView(label(payoutLabel(order), detail ? 17 : 15, color, true), fillW());
        space(row, 8);
        TextView amount = label(payoutText(order), detail ? 23 : 18, color, true);
        amount.setGravity(Gravity.END | Gravity.CENTER_VERTICAL);
        row.addView(amount, lp(WRAP, WRAP));
        strip.addView(row, lp(MATCH, WRAP));
        // Only the detail page adds the explanatory note. Its cases are checked in the same order
        // as the colour: missing amount, then status, then settlement.
        if (detail) {
            String note = missing ? "这笔订单没有可显示的报酬金额。"
                    : Orders.WAITING.equals(order.status) ? "确认接单后，以锁定金额为准。"
                    : Orders.ACCEPTED.equals(order.status) ? "这笔订单按接单时确认的报酬计算。"
                    : order.settled ? "管理员已登记结算。演示不执行转账。"
                    : "服务已完成，等待管理员登记结算。";
            gap(strip, 7);
            strip.addView(label(note, 14, MUTED, false), lp(MATCH, WRAP));
        }
        layout.addView(strip, lp(MATCH, WRAP));
    }

    /**
     * Only DONE orders count. Unrecorded amounts are tallied separately and left out of both sums.
     * For example, DONE orders of 3000 settled, 1500 unsettled and -1 give settled 1 × 3000,
     * pending 1 × 1500 and missing 1.
     */
    private void earningsSummary(List<Orders.Order> list) {
        // Sums are kept as long because many int payouts together can exceed the int range.
        long pendingCents = 0, settledCents = 0;
        int pendingCount = 0, settledCount = 0, missing = 0;
        if (list != null) for (Orders.Order order : list) {
            if (order == null || !Orders.DONE.equals(order.status)) continue;
            if (order.payoutCents < 0) missing++;
            else if (order.settled) { settledCents += order.payoutCents; settledCount++; }
            else { pendingCents += order.payoutCents; pendingCount++; }
        }
        LinearLayout card = card();
        pad(card, 14, 13, 14, 13);
        card.addView(label("完工报酬", 18, INK, true), lp(MATCH, WRAP));
        gap(card, 9);
        LinearLayout row = box(true);
        row.addView(total("待结算", pendingCount, pendingCents, AMBER), fillW());
        space(row, 14);
        row.addView(total("已结算", settledCount, settledCents, GREEN), fillW());
        card.addView(row, lp(MATCH, WRAP));
        if (missing > 0) {
            gap(card, 8);
            card.addView(label(missing + " 笔完工单未记录报酬，未计入合计。", 13, MUTED, false), lp(MATCH, WRAP));
        }
        body.addView(card, lp(MATCH, WRAP));
        gap(body, 12);
    }

    private LinearLayout total(String title, int count, long cents, int color) {
        LinearLayout column = box(false);
        column.addView(label(title, 14, MUTED, false), lp(MATCH, WRAP));
        gap(column, 4);
        // A count of zero shows a placeholder rather than a zero amount. Sums that fit in an int
        // go through Catalog.money; larger ones are formatted here. For example, 300000000005
        // cents becomes ¥3000000000.05. Only non-negative amounts are ever added, so the remainder
        // is never negative.
        String amount = count == 0 ? "暂无"
                : (cents <= Integer.MAX_VALUE ? Catalog.money((int) cents)
                : String.format(Locale.ROOT, "¥%d.%02d", cents / 100, cents % 100));
        column.addView(label(amount, 18, color, true), lp(MATCH, WRAP));
        return column;
    }

    /**
     * Returns the trimmed value, or the fallback when the value is null or only whitespace.
     */
    private static String safe(String value, String fallback) {
        return value == null || value.trim().length() == 0 ? fallback : value.trim();
    }

    /**
     * Only the three listed area names are shown as given. Any other value, including null, is
     * replaced by a generic phrase, so free-typed areas are never displayed.
     */
    private static String area(String raw) {
        return "锦和社区".equals(raw) || "春和社区".equals(raw) || "青禾社区".equals(raw)
                ? raw : "已填写服务区域";
    }

    /**
     * Any status other than DONE or ACCEPTED, including null, is labelled as waiting.
     */
    private String status(Orders.Order order) {
        return Orders.DONE.equals(order.status) ? "已完成" : Orders.ACCEPTED.equals(order.status) ? "已接单" : "待接单";
    }

    private void titleRow(LinearLayout layout, Orders.Order order) {
        LinearLayout row = box(true);
        Icon mark = new Icon("home", GREEN);
        mark.setBackground(bg(MINT, 10));
        row.addView(mark, lp(42, 42));
        space(row, 9);
        row.addView(label(safe(order.service, "居家服务"), 22, INK, true), fillW());
        boolean waiting = Orders.WAITING.equals(order.status);
        TextView badge = label(status(order), 14, waiting ? AMBER : GREEN, true);
        badge.setBackground(bg(waiting ? PALE : MINT, 18));
        pad(badge, 10, 5, 10, 5);
        row.addView(badge);
        layout.addView(row, lp(MATCH, WRAP));
    }

    private void info(LinearLayout layout, String kind, String text) {
        LinearLayout row = box(true);
        row.setMinimumHeight(dp(32));
        row.addView(new Icon(kind, GREEN), lp(24, 24));
        space(row, 9);
        row.addView(label(text, 16, INK, false), fillW());
        layout.addView(row, lp(MATCH, WRAP));
    }

    /**
     * The key sits in a fixed 76dp column and the value fills the rest, right-aligned, so values
     * line up across rows.
     */
    private void kv(LinearLayout layout, String kind, String key, String value) {
        LinearLayout row = box(true);
        row.setMinimumHeight(dp(56));
        row.addView(new Icon(kind, GREEN), lp(24, 24));
        space(row, 7);
        row.addView(label(key, 16, INK, false), lp(76, WRAP));
        TextView valueView = label(value, 17, INK, true);
        valueView.setGravity(Gravity.RIGHT | Gravity.CENTER_VERTICAL);
        row.addView(valueView, fillW());
        layout.addView(row, lp(MATCH, WRAP));
    }

    private void details(Orders.Order order) {
        // render only reaches this with a non-null order; the check keeps a null from crashing the
        // page.
        if (order == null) return;
        LinearLayout card = card();
        titleRow(card, order);
        gap(card, 14);
        line(card);
        kv(card, "calendar", "服务时间", safe(order.time, "待约定"));
        line(card);
        kv(card, "pin", "服务区域", area(order.area));
        gap(card, 10);
        payoutStrip(card, order, true);
        body.addView(card, lp(MATCH, WRAP));
        gap(body, 13);

        LinearLayout care = card();
        care.addView(label("服务内容", 20, INK, true));
        gap(care, 12);
        String[] presets = {"协助备餐与整理", "协助洗浴与更衣", "陪同就诊与取号", "协助清洁常用空间", "简单清洁起居区"};
        // Blank notes get a generic line. Non-blank notes get a placeholder that hides the user's
        // text, unless the note exactly matches one of the presets, which is then shown as is.
        // Free text is never displayed.
        String text = order.notes == null || order.notes.trim().length() == 0 ? "按预约项目提供上门服务" : "已填写服务备注（演示版不展示自填内容）";
        for (String preset : presets) {
            if (preset.equals(order.notes)) {
                text = preset;
                break;
            }
        }
        TextView content = label(text, 18, INK, false);
        content.setBackground(bg(MINT, 10));
        pad(content, 13, 14, 13, 14);
        care.addView(content, lp(MATCH, WRAP));
        body.addView(care, lp(MATCH, WRAP));
        gap(body, 14);
        TextView writeState = label(Orders.WAITING.equals(order.status) ? "请先核对上门时间，再确认接单。"
                : Orders.ACCEPTED.equals(order.status) ? "本单已由你接下。服务完成后，请确认完工。"
                : "本单服务已完成。", 15, MUTED, false);
        body.addView(writeState, lp(MATCH, WRAP));

        // Added to root after the scroll view, so the actions stay pinned at the bottom in place
        // of the navigation bar.
        LinearLayout actions = box(false);
        actions.setBackgroundColor(PAPER);
        pad(actions, 16, 10, 16, 14);
        root.addView(actions, lp(MATCH, WRAP));
        // WAITING orders can be accepted with one tap. ACCEPTED orders need a confirmation dialog
        // before moving to DONE. Every other status only offers a way back to MINE.
        if (Orders.WAITING.equals(order.status)) {
            actions.addView(button("确认接单", true, view -> transition(order.id, Orders.WAITING, Orders.ACCEPTED)), lp(MATCH, WRAP));
        } else if (Orders.ACCEPTED.equals(order.status)) {
            actions.addView(button("确认完工", true, new View.OnClickListener() {
                @Override public void onClick(View view) {
                    // Checked again at click time because a write may have started after this page
                    // was built.
                    if (writing) return;
                    new AlertDialog.Builder(StaffActivity.this).setTitle("确认服务完成？")
                            .setMessage("确认后，老人端" + (Net.online() ? "同步时会" : "会")
                                    + "显示这笔服务已完成。")
                            .setNegativeButton("再等等", null)
                            .setPositiveButton("确认完工", new DialogInterface.OnClickListener() {
                                @Override public void onClick(DialogInterface d, int which) {
                                    transition(order.id, Orders.ACCEPTED, Orders.DONE);
                                }
                            }).show();
                }
            }), lp(MATCH, WRAP));
        } else {
            actions.addView(button("返回我的订单", true, new View.OnClickListener() {
                @Override public void onClick(View view) { flip(MINE); }
            }), lp(MATCH, WRAP));
        }
    }

    /**
     * Both from and to go to orders.change. The callback treats anything but Boolean.TRUE as the
     * order no longer being in the expected state.
     */
    final void transition(String id, String from, String to) {
        if (writing) return;
        if (refreshing) { toast("正在同步，请稍等"); return; }
        // Online but unpaired, the tap opens pairing and nothing is written.
        if (Net.online() && !Net.paired(this)) { pair(); return; }
        writing = true;
        syncText();
        // writing is set before the call and cleared first thing in the callback, so every outcome
        // below runs with the guard released.
        Net.run(this, () -> orders.change(id, from, to), (won, ex) -> {
            writing = false;
            // On failure the screen is not rebuilt and keeps the old status. Online, the notice
            // and an error dialog tell the user to sync; offline, only a toast appears.
            if (ex != null) {
                if (Net.online()) {
                    syncNotice = "操作未确认，请同步后再试";
                    syncText();
                    showError("未能确认订单状态", ex);
                } else toast("未能更新订单，请稍后重试");
                return;
            }
            if (Boolean.TRUE.equals(won)) {
                if (Net.online()) syncNotice = "已同步";
                // detailId is left set, so render reopens the same order with its new status.
                // Pressing back from there then lands on MINE.
                tab = MINE;
                toast(Orders.DONE.equals(to) ? "服务已完成" : "接单成功");
                render();
            } else if (Net.online()) {
                toast("状态可能已变化，正在同步");
                refresh(false);
            } else {
                toast("订单状态已变化，已刷新");
                render();
            }
        });
    }

    private void toast(String text) { Toast.makeText(this, text, Toast.LENGTH_SHORT).show(); }

    /**
     * The mode text is chosen in order: online first, then whether Orders reports shared local
     * data, otherwise standalone.
     */
    private void profile() {
        LinearLayout card = card();
        card.addView(label("服务人员端", 23, INK, true));
        gap(card, 10);
        card.addView(label("依靠 · 居家养老服务", 17, GREEN, false));
        gap(card, 12);
        line(card);
        gap(card, 12);
        card.addView(label(Net.online() ? "联网演示" : "离线演示", 18, INK, true));
        gap(card, 7);
        card.addView(label(Net.online()
                ? "连接同一服务器的老人端可跨手机发单。请在本端使用服务人员的配对码，联网接单及完工。"
                : orders.usingShared()
                ? "两端已在本机联动。使用老人端提交的服务单，可以在这里接单和完工。"
                : "当前为独立演示。在同一部手机安装并打开老人端后，可体验两端联动。", 16, MUTED, false));
        gap(card, 12);
        card.addView(label(Net.online()
                ? "请勿使用真实个人资料。报酬与结算状态只用于演示，不涉及转账。"
                : "演示数据仅保存在本机。报酬与结算状态只用于演示，不涉及转账。", 15, MUTED, false));
        body.addView(card, lp(MATCH, WRAP));
    }

    private void nav() {
        LinearLayout bar = box(true);
        bar.setBackgroundColor(WHITE);
        pad(bar, 8, 5, 8, 4);
        // Indexes 0 to 2 map to HOME, MINE and PROFILE, so a tap passes the index straight to
        // flip.
        for (int index = 0; index < 3; index++) {
            boolean active = tab == index;
            int color = active ? GREEN : MUTED;
            LinearLayout item = box(false);
            item.setGravity(Gravity.CENTER);
            item.setMinimumHeight(dp(53));
            selectable(item, WHITE, 12);
            item.addView(new Icon(index == 0 ? "home" : index == 1 ? "list" : "person", color), lp(25, 25));
            gap(item, 3);
            item.addView(label(index == 0 ? "工作台" : index == 1 ? "订单" : "我的", 13, color, active));
            item.setSelected(active);
            // The loop index is copied into a final local because the listener must capture a
            // value that does not change.
            final int value = index;
            item.setOnClickListener(new View.OnClickListener() {
                @Override public void onClick(View view) { flip(value); }
            });
            bar.addView(item, fillW());
        }
        root.addView(bar, lp(MATCH, WRAP));
    }

    /**
     * Stroke-only vector icon drawn on a 24-unit grid and chosen by kind. Any kind not matched
     * below, including "list", uses the final branch.
     */
    private class Icon extends View {
        private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        private final String kind;

        Icon(String kind, int color) {
            super(StaffActivity.this);
            this.kind = kind;
            paint.setColor(color);
            paint.setStyle(Paint.Style.STROKE);
            // The stroke width is in grid units, so it grows and shrinks with the canvas scale.
            paint.setStrokeWidth(1.75f);
            paint.setStrokeJoin(Paint.Join.ROUND);
            paint.setStrokeCap(Paint.Cap.ROUND);
        }

        /**
         * Takes x,y pairs: the first is the start point and each later pair adds a line segment.
         * An odd count would read past the end of the array, so callers always pass pairs.
         */
        private void path(Canvas canvas, float... values) {
            Path value = new Path();
            value.moveTo(values[0], values[1]);
            for (int index = 2; index < values.length; index += 2) value.lineTo(values[index], values[index + 1]);
            canvas.drawPath(value, paint);
        }

        @Override protected void onDraw(Canvas canvas) {
            super.onDraw(canvas);
            // The divisor sets how much of the smaller side the 24-unit grid fills: 24/29 for most
            // icons, and only 24/43 for the back arrow so it stays small inside its 48dp touch
            // target.
            float size = kind.equals("back") ? 43f : 29f;
            float scale = Math.min(getWidth(), getHeight()) / size;
            // Puts grid point 12,12 at the view centre. For example, a 48px square gives scale =
            // 48 / 29 ≈ 1.655 and offset = 24 - 12 × 1.655 ≈ 4.14.
            float offsetX = getWidth() / 2f - 12f * scale;
            float offsetY = getHeight() / 2f - 12f * scale;
            // save and restore keep the translate and scale from leaking into later drawing on the
            // shared canvas.
            canvas.save();
            canvas.translate(offsetX, offsetY);
            canvas.scale(scale, scale);
            if (kind.equals("home")) {
                path(canvas, 2, 11, 12, 3, 22, 11);
                path(canvas, 4, 10, 4, 21, 20, 21, 20, 10);
                Path heart = new Path();
                heart.moveTo(12, 17);
                heart.cubicTo(7, 14, 7, 11, 10, 11);
                heart.quadTo(11, 11, 12, 12);
                heart.quadTo(13, 11, 14, 11);
                heart.cubicTo(17, 11, 17, 14, 12, 17);
                canvas.drawPath(heart, paint);
            } else if (kind.equals("calendar")) {
                canvas.drawRoundRect(3, 5, 21, 21, 3, 3, paint);
                path(canvas, 3, 10, 21, 10);
                path(canvas, 8, 3, 8, 7);
                path(canvas, 16, 3, 16, 7);
            } else if (kind.equals("pin")) {
                Path drop = new Path();
                drop.moveTo(12, 22);
                drop.cubicTo(3, 13, 3, 4, 12, 3);
                drop.cubicTo(21, 4, 21, 13, 12, 22);
                canvas.drawPath(drop, paint);
                canvas.drawCircle(12, 10, 2.5f, paint);
            } else if (kind.equals("person")) {
                canvas.drawCircle(12, 7, 4, paint);
                Path shoulders = new Path();
                shoulders.moveTo(3, 21);
                shoulders.cubicTo(3, 10, 21, 10, 21, 21);
                shoulders.close();
                canvas.drawPath(shoulders, paint);
            } else if (kind.equals("back")) {
                path(canvas, 16, 3, 7, 12, 16, 21);
            } else {
                canvas.drawRoundRect(5, 4, 19, 22, 2, 2, paint);
                canvas.drawRoundRect(9, 2, 15, 6, 1, 1, paint);
                path(canvas, 8, 11, 16, 11);
                path(canvas, 8, 15, 14, 15);
            }
            canvas.restore();
        }
    }
}
