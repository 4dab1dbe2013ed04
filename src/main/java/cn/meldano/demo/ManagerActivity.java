/*
 * Builds a service-management screen entirely in code. It lists bookable services with their price
 * and payout, lets the user add or edit one, switches a service between listed and unlisted, and
 * settles payouts for finished orders. Every state change sets fields and calls draw(), which
 * throws away and rebuilds the whole view tree from those fields, so editor text must first be
 * copied back by stash() or a redraw loses it. Data comes from Catalog and Orders. When
 * Net.online() is true, refresh() and write() run work through Net.run and use the refreshing and
 * saving flags so only one network operation runs at a time. Permission to change anything is
 * decided by canReadAndWrite().
 */
package cn.meldano.demo;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.res.ColorStateList;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.RippleDrawable;
import android.os.Build;
import android.os.Bundle;
import android.text.InputFilter;
import android.text.InputType;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import java.util.List;
import java.util.Locale;
import java.util.concurrent.Callable;

public final class ManagerActivity extends Activity {
    private static final int WRAP = ViewGroup.LayoutParams.WRAP_CONTENT;
    private static final int MATCH = ViewGroup.LayoutParams.MATCH_PARENT;
    /**
     * ARGB colours used directly for every background, text and button, instead of coming from a
     * theme.
     */
    private static final int PAPER = 0xFFF5F7F2;
    private static final int MINT = 0xFFE8F3EA;
    private static final int INK = 0xFF173A2D;
    private static final int WHITE = 0xFFFFFFFF;
    private static final int MUTED = 0xFF50675A;
    private static final int PALE = 0xFFF0F1ED;
    private static final int RULE = 0xFFDCE5DE;
    private static final int GREEN = 0xFF21654C;
    private static final int AMBER = 0xFF884B0A;
    private static final int AMBER_LIGHT = 0xFFFFEFDA;

    private Catalog catalog;
    private Orders orders;
    private LinearLayout root;
    private LinearLayout body;
    private TextView syncView;
    private EditText nameInput;
    private EditText priceInput;
    private EditText payoutInput;
    /**
     * True while the add/edit form is shown. An editId of null means the form creates a new
     * service rather than changing an existing one.
     */
    private boolean editing;
    private boolean active = true;
    /**
     * Selects the settlement tab instead of the service list when the editor is closed.
     */
    private boolean settlements;
    private String editId;
    /**
     * Last sync outcome shown in the connection panel. An empty notice makes syncText fall back to
     * its default paired message.
     */
    private String syncNotice = "";
    /**
     * Editor drafts kept as raw typed strings, so they survive redraws and, through the saved
     * bundle, activity recreation. They are parsed only at save time.
     */
    private String name = "";
    private String price = "";
    private String payout = "";
    /**
     * Busy flags: refreshing covers a fetch and saving covers a write. Most actions check them and
     * do nothing while either is set.
     */
    private boolean refreshing;
    private boolean saving;

    /**
     * Only restores state; the first draw happens in onResume, which always follows.
     */
    @Override public void onCreate(Bundle saved) {
        super.onCreate(saved);
        if (getActionBar() != null) {
            getActionBar().hide();
        }
        getWindow().setStatusBarColor(PAPER);
        getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR);
        getWindow().setNavigationBarColor(GREEN);
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE
                | WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
        catalog = new Catalog(this);
        orders = new Orders(this);
        // Keys must match those written in onSaveInstanceState; "active" defaults to true, like
        // the field itself.
        if (saved != null) {
            editing = saved.getBoolean("editor");
            editId = saved.getString("entry");
            active = saved.getBoolean("active", true);
            settlements = saved.getBoolean("settlements");
            name = saved.getString("name", "");
            price = saved.getString("price", "");
            payout = saved.getString("payout", "");
        }
    }

    @Override protected void onResume() {
        super.onResume();
        // While a write is pending the current views are kept, because a redraw would create fresh
        // inputs that are enabled and would undo the lock set by write().
        if (!saving) {
            stash();
            draw();
        }
        // Pulls fresh server data on every return to the screen, but only when a server is paired;
        // refresh itself also ignores the call if busy.
        if (Net.online() && Net.paired(this)) {
            refresh(false);
        }
    }

    @Override protected void onSaveInstanceState(Bundle state) {
        // Copies the live input text into the draft fields first, so the bundle holds what is on
        // screen rather than the last stashed value.
        stash();
        super.onSaveInstanceState(state);
        state.putBoolean("editor", editing);
        state.putString("entry", editId);
        state.putString("name", name);
        state.putString("price", price);
        state.putString("payout", payout);
        state.putBoolean("active", active);
        state.putBoolean("settlements", settlements);
    }

    /**
     * Back steps out one level at a time: it is blocked while saving, then closes the editor, then
     * returns from settlements to the service list, and only then leaves the activity.
     */
    @Override public void onBackPressed() {
        if (saving) {
            toast("正在保存，请稍等");
        } else if (editing) {
            closeEditor();
        } else if (settlements) {
            settlements = false;
            draw();
        } else {
            super.onBackPressed();
        }
    }

    /**
     * Hides the keyboard and drops the input references so stash and setFieldsEnabled no longer
     * touch views from the old tree. The draft strings are left as they are; begin overwrites
     * them.
     */
    private void closeEditor() {
        if (saving) {
            return;
        }
        View currentFocus = getCurrentFocus();
        InputMethodManager input = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
        if (currentFocus != null && input != null) {
            input.hideSoftInputFromWindow(currentFocus.getWindowToken(), 0);
        }
        editing = false;
        editId = null;
        nameInput = null;
        priceInput = null;
        payoutInput = null;
        draw();
    }

    /**
     * A null service opens an empty form for a new entry. For example, a service with cents 8900
     * and payoutCents -1 gives price "89.00" and an empty payout, since a negative payout means it
     * was never set.
     */
    private void begin(Catalog.Service service) {
        if (saving || !linked()) {
            return;
        }
        editing = true;
        editId = service == null ? null : service.id;
        active = service == null || service.active;
        name = service == null ? "" : service.name;
        price = service == null ? "" : amount(service.cents);
        payout = service == null || service.payoutCents < 0 ? "" : amount(service.payoutCents);
        draw();
    }

    /**
     * Inputs exist only after editor() has run, hence the null checks. Outside the editor the
     * drafts are left untouched.
     */
    private void stash() {
        if (!editing) {
            return;
        }
        if (nameInput != null) {
            name = nameInput.getText().toString();
        }
        if (priceInput != null) {
            price = priceInput.getText().toString();
        }
        if (payoutInput != null) {
            payout = payoutInput.getText().toString();
        }
    }

    /**
     * Converts dp to pixels; at density 2.75, dp(48) rounds 132.0 to 132 px.
     */
    private int dp(int value) {
        return Math.round(value * getResources().getDisplayMetrics().density);
    }

    private LinearLayout linear(boolean horizontal) {
        LinearLayout view = new LinearLayout(this);
        view.setOrientation(horizontal ? LinearLayout.HORIZONTAL : LinearLayout.VERTICAL);
        if (horizontal) {
            view.setGravity(Gravity.CENTER_VERTICAL);
        }
        return view;
    }

    private LinearLayout.LayoutParams lp(int width, int height) {
        // Negative arguments are the MATCH (-1) and WRAP (-2) constants and pass through
        // unchanged. Everything else is scaled as dp, so lp(46, 48) is a 46×48 dp box.
        int realWidth = width < 0 ? width : dp(width);
        int realHeight = height < 0 ? height : dp(height);
        return new LinearLayout.LayoutParams(realWidth, realHeight);
    }

    private LinearLayout.LayoutParams weight() {
        // Zero width with weight 1 makes every sibling built this way share the row's leftover
        // width equally.
        return new LinearLayout.LayoutParams(0, WRAP, 1f);
    }

    private GradientDrawable surface(int color, int radius) {
        GradientDrawable drawable = new GradientDrawable();
        drawable.setColor(color);
        drawable.setCornerRadius(dp(radius));
        return drawable;
    }

    private void pad(View view, int left, int top, int right, int bottom) {
        view.setPadding(dp(left), dp(top), dp(right), dp(bottom));
    }

    private TextView text(String value, int sp, int color, boolean bold) {
        TextView view = new TextView(this);
        view.setText(value);
        view.setTextColor(color);
        view.setTextSize(sp);
        view.setIncludeFontPadding(false);
        view.setGravity(Gravity.CENTER_VERTICAL);
        if (bold) {
            view.setTypeface(Typeface.DEFAULT, Typeface.BOLD);
        }
        return view;
    }

    private void gap(LinearLayout parent, int height) {
        // Spacer 1 dp wide and height dp tall; hgap below is the horizontal counterpart.
        parent.addView(new View(this), lp(1, height));
    }

    private void hgap(LinearLayout parent, int width) {
        parent.addView(new View(this), lp(width, 1));
    }

    private void divider(LinearLayout parent) {
        View view = new View(this);
        view.setBackgroundColor(RULE);
        parent.addView(view, new LinearLayout.LayoutParams(MATCH, dp(1)));
    }

    /**
     * A primary button is filled green with white text; a secondary one is mint with green text.
     * Both get a ripple over the rounded background.
     */
    private Button button(String textValue, boolean primary, View.OnClickListener click) {
        Button button = new Button(this);
        button.setText(textValue);
        button.setAllCaps(false);
        button.setTextColor(primary ? WHITE : GREEN);
        button.setTextSize(16);
        button.setTypeface(Typeface.DEFAULT, Typeface.BOLD);
        button.setGravity(Gravity.CENTER);
        // Removes the default pressed-elevation animation so the flat rounded background is not
        // lifted or shadowed.
        button.setStateListAnimator(null);
        // Zero minimum width lets two weighted buttons in one row shrink to their half of the
        // width.
        button.setMinWidth(0);
        button.setMinimumWidth(0);
        button.setMinHeight(dp(48));
        button.setMinimumHeight(dp(48));
        button.setBackground(new RippleDrawable(ColorStateList.valueOf(primary ? 0x30FFFFFF : 0x3021654C),
                surface(primary ? GREEN : MINT, 12), null));
        pad(button, 10, 8, 10, 8);
        button.setOnClickListener(click);
        return button;
    }

    private LinearLayout card() {
        LinearLayout view = linear(false);
        view.setBackground(surface(WHITE, 17));
        pad(view, 16, 15, 16, 15);
        return view;
    }

    /**
     * Rebuilds the screen from scratch on each call. syncView is cleared so syncText ignores the
     * old, detached view until connectionPanel creates a new one.
     */
    private void draw() {
        root = linear(false);
        root.setBackgroundColor(PAPER);
        root.setFocusableInTouchMode(true);
        setContentView(root);
        syncView = null;

        LinearLayout top = linear(true);
        pad(top, 16, 8, 16, 8);
        top.setMinimumHeight(dp(62));
        root.addView(top, lp(MATCH, WRAP));
        if (editing) {
            // The back arrow exists only in the editor, which is why the content description can
            // target child 0 of the top bar.
            top.addView(button("‹", false, view -> closeEditor()), lp(46, 48));
            top.getChildAt(0).setContentDescription("返回服务管理");
            hgap(top, 10);
        }
        top.addView(text(editing ? (editId == null ? "新增服务" : "编辑服务")
                : (settlements ? "报酬结算" : "服务管理"), 24, INK, true), weight());
        TextView mode = text(Net.online() ? "联网演示" : "离线演示", 12, GREEN, true);
        pad(mode, 10, 6, 10, 6);
        mode.setBackground(surface(MINT, 18));
        top.addView(mode);

        // Tabs are hidden in the editor. Each tab is styled as primary when selected and is
        // ignored while a save runs.
        if (!editing) {
            LinearLayout tabs = linear(true);
            pad(tabs, 16, 0, 16, 7);
            tabs.addView(button("服务项目", !settlements, view -> {
                if (saving) {
                    return;
                }
                settlements = false;
                draw();
            }), weight());
            hgap(tabs, 8);
            tabs.addView(button("报酬结算", settlements, view -> {
                if (saving) {
                    return;
                }
                settlements = true;
                draw();
            }), weight());
            root.addView(tabs, lp(MATCH, WRAP));
        }

        ScrollView scroll = new ScrollView(this);
        scroll.setFillViewport(false);
        scroll.setVerticalScrollBarEnabled(false);
        // Zero height with weight 1 lets the scroll area take all space left over. A footer added
        // to root later therefore stays pinned below it instead of scrolling.
        root.addView(scroll, new LinearLayout.LayoutParams(MATCH, 0, 1f));
        body = linear(false);
        pad(body, 16, 6, 16, 20);
        scroll.addView(body);

        // The connection panel appears only online and is placed above the page content.
        if (Net.online()) {
            connectionPanel();
        }
        if (editing) {
            editor();
        } else if (settlements) {
            settlementPage();
        } else {
            listing();
        }
    }

    /**
     * Shows the sync status plus actions: "sync" only once paired, and a pairing button whose
     * label depends on whether a server is already set.
     */
    private void connectionPanel() {
        LinearLayout panel = card();
        pad(panel, 12, 8, 12, 8);
        panel.setBackground(surface(MINT, 12));
        syncView = text("", 14, GREEN, true);
        syncView.setAccessibilityLiveRegion(View.ACCESSIBILITY_LIVE_REGION_POLITE);
        panel.addView(syncView, lp(MATCH, WRAP));
        syncText();
        LinearLayout actions = linear(true);
        boolean paired = Net.paired(this);
        if (paired) {
            actions.addView(button("同步数据", false, view -> refresh(true)), weight());
            hgap(actions, 8);
        }
        actions.addView(button(paired ? "连接设置" : "连接服务器", false, view -> pair()), weight());
        panel.addView(actions, lp(MATCH, WRAP));
        body.addView(panel, lp(MATCH, WRAP));
        gap(body, 12);
    }

    /**
     * Shows a single status line chosen in this order: saving, then refreshing, then not paired,
     * then the last notice.
     */
    private void syncText() {
        if (syncView == null) {
            return;
        }
        if (saving) {
            syncView.setText("正在保存…");
        } else if (refreshing) {
            syncView.setText("正在同步…");
        } else if (!Net.paired(this)) {
            syncView.setText("请先连接服务器");
        } else {
            syncView.setText(syncNotice.isEmpty() ? "已配置服务器" : syncNotice);
        }
    }

    /**
     * Does nothing offline or while busy. From the editor it first asks for confirmation, because
     * changing the server closes the form so a draft is not saved to the wrong server.
     */
    private void pair() {
        if (!Net.online() || saving || refreshing) {
            return;
        }
        if (editing) {
            new AlertDialog.Builder(this)
                    .setTitle("更换服务器连接？")
                    .setMessage("更换连接会关闭当前编辑，以免把草稿保存到另一台服务器。")
                    .setNegativeButton("继续编辑", null)
                    .setPositiveButton("更换连接", (dialog, which) -> startPair(true))
                    .show();
            return;
        }
        startPair(false);
    }

    /**
     * After Net.setup reports completion, the old notice is cleared and the screen is rebuilt.
     * closeEditor also redraws. Data is then loaded from the newly set server.
     */
    private void startPair(boolean replacing) {
        Net.setup(this, () -> {
            syncNotice = "";
            if (replacing) {
                closeEditor();
            } else {
                draw();
            }
            refresh(false);
        });
    }

    private void refresh(boolean visible) {
        // Offline there is nothing to fetch, so a refresh just redraws from local data, stashing
        // first so draft text is kept.
        if (!Net.online()) {
            stash();
            draw();
            if (visible) {
                toast("已刷新");
            }
            return;
        }
        if (saving || refreshing) {
            return;
        }
        // When unpaired, a background refresh stays silent and only a user-requested one opens
        // pairing.
        if (!Net.paired(this)) {
            if (visible) {
                pair();
            }
            return;
        }
        refreshing = true;
        syncText();
        // Net.fetchAll runs as the operation. The completion always clears refreshing before
        // updating the notice and the screen.
        Net.run(this, () -> {
            Net.fetchAll(this);
            return null;
        }, (Void value, Exception error) -> {
            refreshing = false;
            syncNotice = error == null ? "已同步" : "同步失败 · 显示上次数据";
            // In the editor only the status text is updated, because a full draw here, without a
            // stash, would reset the inputs to their last stashed text.
            if (editing) {
                syncText();
            } else {
                draw();
            }
            if (error != null && visible) {
                showError("同步失败", error);
            } else if (error == null && visible) {
                toast("已同步");
            }
        });
    }

    /**
     * Falls back to a generic connection message when there is no exception or its message is
     * blank.
     */
    private void showError(String title, Exception exception) {
        String message = exception == null ? null : exception.getMessage();
        if (message == null || message.trim().isEmpty()) {
            message = "未收到服务器确认，请检查网络或连接设置后重试。";
        }
        new AlertDialog.Builder(this)
                .setTitle(title).setMessage(message).setPositiveButton("知道了", null).show();
    }

    /**
     * Shared gate for every mutation. It returns silently if a save is running, stops with a toast
     * from linked() when not allowed, and refuses while a refresh runs. The completion clears
     * saving and re-enables the inputs before calling the caller's completion, so that completion
     * may redraw or close the editor.
     */
    private <T> void write(Callable<T> operation, Net.Done<T> completion) {
        if (saving || !linked()) {
            return;
        }
        if (refreshing) {
            toast("正在同步，请稍等");
            return;
        }
        saving = true;
        syncText();
        setFieldsEnabled(false);
        Net.run(this, operation, (T value, Exception error) -> {
            saving = false;
            setFieldsEnabled(true);
            // The notice is updated only online, since it is shown only in the online connection
            // panel.
            if (Net.online()) {
                syncNotice = error == null ? "已同步" : "保存未确认 · 请同步后检查";
                syncText();
            }
            completion.done(value, error);
        });
    }

    private void setFieldsEnabled(boolean enabled) {
        if (nameInput != null) {
            nameInput.setEnabled(enabled);
        }
        if (priceInput != null) {
            priceInput.setEnabled(enabled);
        }
        if (payoutInput != null) {
            payoutInput.setEnabled(enabled);
        }
    }

    private boolean canReadAndWrite() {
        // Online, writing needs a paired server; offline, it needs catalog.usingShared() to report
        // true.
        return Net.online() ? Net.paired(this) : catalog.usingShared();
    }

    /**
     * If reading the catalog throws, only an error card and a refresh footer are shown.
     */
    private void listing() {
        List<Catalog.Service> services;
        try {
            services = catalog.list();
        } catch (RuntimeException exception) {
            LinearLayout empty = card();
            empty.addView(text("暂时无法读取项目", 20, INK, true));
            body.addView(empty, lp(MATCH, WRAP));
            footer("刷新项目", view -> refresh(true));
            return;
        }
        boolean writable = canReadAndWrite();
        // This local count is separate from the editor's active field. For 3 services with 2
        // listed, the summary reads "共 3 项 · 2 项已上架".
        int active = 0;
        for (Catalog.Service service : services) {
            if (service.active) {
                active++;
            }
        }

        LinearLayout summary = linear(false);
        pad(summary, 16, 16, 16, 16);
        summary.setBackground(surface(MINT, 17));
        summary.addView(text("服务项目、价格与报酬", 23, INK, true), lp(MATCH, WRAP));
        gap(summary, 8);
        summary.addView(text("共 " + services.size() + " 项  ·  " + active + " 项已上架",
                15, GREEN, false), lp(MATCH, WRAP));
        gap(summary, 8);
        summary.addView(text(Net.online()
                        ? (writable ? "项目和价格通过服务器同步。下架后不可新预约。"
                        : "请连接服务器，再管理跨手机可见的服务项目。")
                        : (writable
                        ? "已与本机老人端联动。下架后不可新预约。"
                        : "当前只读。请在同一部手机安装或更新本套件的老人端，才能修改服务。"),
                14, MUTED, false), lp(MATCH, WRAP));
        body.addView(summary, lp(MATCH, WRAP));
        gap(body, 14);

        if (services.isEmpty()) {
            LinearLayout empty = card();
            empty.addView(text("暂无服务", 20, INK, true));
            gap(empty, 8);
            empty.addView(text(writable ? "点下方按钮，添加第一个可预约的项目。"
                    : "连接后可查看已有项目。", 16, MUTED, false));
            body.addView(empty, lp(MATCH, WRAP));
        }

        for (Catalog.Service service : services) {
            LinearLayout panel = card();
            LinearLayout top = linear(true);
            top.addView(text(service.name, 20, INK, true), weight());
            hgap(top, 10);
            TextView status = text(service.active ? "已上架" : "已下架", 13,
                    service.active ? GREEN : MUTED, true);
            status.setBackground(surface(service.active ? MINT : PALE, 18));
            pad(status, 9, 5, 9, 5);
            top.addView(status, lp(WRAP, WRAP));
            panel.addView(top, lp(MATCH, WRAP));
            gap(panel, 9);
            moneyRow(panel, "客户价格", Catalog.money(service.cents));
            moneyRow(panel, "人员报酬", service.payoutCents < 0
                    ? "未设置" : Catalog.money(service.payoutCents));
            // Edit and toggle buttons appear only when writable. begin and toggle still recheck
            // through linked() when tapped.
            if (writable) {
                gap(panel, 12);
                divider(panel);
                gap(panel, 10);
                LinearLayout actions = linear(true);
                actions.addView(button("编辑项目", false, view -> begin(service)), weight());
                hgap(actions, 8);
                actions.addView(button(service.active ? "下架" : "上架", false,
                        view -> toggle(service)), weight());
                panel.addView(actions, lp(MATCH, WRAP));
            }
            body.addView(panel, lp(MATCH, WRAP));
            gap(body, 12);
        }

        // Offline and read-only, the footer just redraws so usingShared() is checked again. Online
        // and unpaired there is no footer; pairing is reached through the connection panel.
        if (writable) {
            footer("+  新增服务项目", view -> begin(null));
        } else if (!Net.online()) {
            footer("检查老人端连接", view -> {
                draw();
                if (!catalog.usingShared()) {
                    toast("请安装或更新本套件的老人端");
                }
            });
        }
    }

    /**
     * Listing a service again happens at once; unlisting asks for confirmation first.
     */
    private void toggle(Catalog.Service service) {
        if (saving || !linked()) {
            return;
        }
        if (!service.active) {
            setActive(service, true);
            return;
        }
        new AlertDialog.Builder(this)
                .setTitle("下架「" + service.name + "」？")
                .setMessage("下架后不再接受新预约。已提交的订单不受影响。")
                .setNegativeButton("取消", null)
                .setPositiveButton("确认下架", (dialog, which) -> setActive(service, false))
                .show();
    }

    /**
     * Online, the catalog is fetched again first so the save uses the server's current name and
     * amounts rather than the card's possibly stale copy. Only the active flag changes.
     */
    private void setActive(Catalog.Service service, boolean active) {
        write(() -> {
            if (Net.online()) {
                Net.fetchAll(this);
            }
            Catalog.Service current = null;
            for (Catalog.Service item : catalog.list()) {
                if (service.id.equals(item.id)) {
                    current = item;
                    break;
                }
            }
            // The service is matched by id; if it has disappeared, the thrown exception reaches
            // the completion as the error.
            if (current == null) {
                throw new IllegalStateException("项目已变更，请刷新后重试");
            }
            return catalog.save(current.id, current.name, current.cents,
                    current.payoutCents, active);
        }, (Catalog.Service value, Exception error) -> {
            if (error == null && value != null) {
                toast(active ? "已上架" : "已下架");
                draw();
            } else if (Net.online()) {
                showError("未能确认更新", error);
            } else {
                toast("未能更新，请稍后重试");
            }
        });
    }

    /**
     * Inputs are rebuilt from the draft strings on every draw. The name is capped at 20 characters
     * and each amount at 10.
     */
    private void editor() {
        LinearLayout panel = card();
        panel.addView(text("服务名称", 17, INK, true), lp(MATCH, WRAP));
        gap(panel, 6);
        nameInput = field(name, "例如：上门助餐", InputType.TYPE_CLASS_TEXT, 20, panel);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            nameInput.setImportantForAutofill(View.IMPORTANT_FOR_AUTOFILL_NO);
        }
        gap(panel, 14);
        panel.addView(text("客户价格（元 / 次）", 17, INK, true), lp(MATCH, WRAP));
        gap(panel, 6);
        priceInput = field(price, "例如：89.00", InputType.TYPE_CLASS_NUMBER
                | InputType.TYPE_NUMBER_FLAG_DECIMAL, 10, panel);
        gap(panel, 14);
        panel.addView(text("人员报酬（元 / 次）", 17, INK, true), lp(MATCH, WRAP));
        gap(panel, 6);
        payoutInput = field(payout, "例如：55.00", InputType.TYPE_CLASS_NUMBER
                | InputType.TYPE_NUMBER_FLAG_DECIMAL, 10, panel);
        gap(panel, 8);
        panel.addView(text("两个金额分别填写，最多两位小数，可填 0 元。旧订单保留下单时的金额。",
                14, MUTED, false));
        body.addView(panel, lp(MATCH, WRAP));
        gap(body, 13);

        LinearLayout status = card();
        status.addView(text("服务状态", 17, INK, true), lp(MATCH, WRAP));
        gap(status, 8);
        LinearLayout choice = linear(true);
        // Both status buttons stash before redrawing, so switching between listed and unlisted
        // keeps the typed text.
        choice.addView(button("上架", active, view -> {
            if (saving) {
                return;
            }
            stash();
            active = true;
            draw();
        }), weight());
        hgap(choice, 8);
        choice.addView(button("下架", !active, view -> {
            if (saving) {
                return;
            }
            stash();
            active = false;
            draw();
        }), weight());
        status.addView(choice, lp(MATCH, WRAP));
        gap(status, 8);
        status.addView(text(active ? "保存后可在老人端预约。" : "保存后不接受新预约。",
                14, MUTED, false));
        body.addView(status, lp(MATCH, WRAP));
        gap(body, 12);
        body.addView(text(Net.online()
                        ? "保存后同步到服务器，不产生真实收费。"
                        : "仅更改本机演示项目，不产生真实收费。",
                14, MUTED, false));
        // Save is offered only when writing is allowed. Offline and read-only, the footer rechecks
        // the link instead.
        if (canReadAndWrite()) {
            footer("保存服务项目", view -> saveEditor());
        } else if (!Net.online()) {
            footer("检查老人端连接", view -> {
                stash();
                draw();
                if (!catalog.usingShared()) {
                    toast("请安装或更新本套件的老人端");
                }
            });
        }
    }

    /**
     * Builds a single-line input with the given type and a length filter, and adds it to parent
     * before returning it, so the caller keeps the reference used by stash.
     */
    private EditText field(String value, String hint, int inputType, final int limit, LinearLayout parent) {
        EditText view = new EditText(this);
        view.setSingleLine(true);
        view.setInputType(inputType);
        view.setTextSize(17);
        view.setTextColor(INK);
        view.setHint(hint);
        view.setHintTextColor(MUTED);
        view.setText(value);
        view.setFilters(new InputFilter[]{new InputFilter.LengthFilter(limit)});
        view.setMinHeight(dp(52));
        view.setBackground(surface(MINT, 10));
        pad(view, 12, 8, 12, 8);
        parent.addView(view, lp(MATCH, WRAP));
        return view;
    }

    /**
     * Added to root rather than body, so the button sits below the scroll view and does not
     * scroll.
     */
    private void footer(String title, View.OnClickListener click) {
        LinearLayout footer = linear(false);
        pad(footer, 16, 8, 16, 12);
        footer.setBackgroundColor(PAPER);
        footer.addView(button(title, true, click), lp(MATCH, WRAP));
        root.addView(footer, lp(MATCH, WRAP));
    }

    /**
     * Checks run in a fixed order: name, then price, then payout, then duplicate names. The first
     * failure marks that input and returns without saving.
     */
    private void saveEditor() {
        if (!editing || saving || !linked()) {
            return;
        }
        stash();
        String value = name.trim();
        if (value.length() == 0) {
            nameInput.setError("请输入服务名称");
            nameInput.requestFocus();
            return;
        }
        Integer cents = parsePrice(price);
        if (cents == null) {
            priceInput.setError("请输入 0 到 999999.99，最多两位小数");
            priceInput.requestFocus();
            return;
        }
        Integer payoutCents = parsePrice(payout);
        if (payoutCents == null) {
            payoutInput.setError("请输入 0 到 999999.99，最多两位小数");
            payoutInput.requestFocus();
            return;
        }
        // Duplicate names are compared case-insensitively against the local list, skipping the
        // service being edited. With editId null every existing entry is compared.
        for (Catalog.Service service : catalog.list()) {
            if (!service.id.equals(editId) && value.equalsIgnoreCase(service.name)) {
                nameInput.setError("已有同名项目");
                nameInput.requestFocus();
                return;
            }
        }
        // The target id and active flag are captured when the user taps, so the operation saves
        // exactly what was confirmed.
        final String target = editId;
        final boolean publish = active;
        write(() -> catalog.save(target, value, cents, payoutCents, publish),
                (Catalog.Service saved, Exception error) -> {
                    if (error == null && saved != null) {
                        toast(target == null ? "已新增服务项目" : "已保存修改");
                        closeEditor();
                    } else if (Net.online()) {
                        showError("未能确认保存", error);
                    } else {
                        // Offline, an IllegalArgumentException from the save gets a message about
                        // a bad name or price; any other failure gets a generic retry message.
                        toast(error instanceof IllegalArgumentException
                                ? "项目名称或价格有误" : "未能保存，请稍后重试");
                    }
                });
    }

    /**
     * One label/value line: the label takes the spare width and the value keeps its natural size
     * on the right.
     */
    private void moneyRow(LinearLayout parent, String label, String value) {
        LinearLayout row = linear(true);
        row.setMinimumHeight(dp(34));
        row.addView(text(label, 15, MUTED, false), weight());
        hgap(row, 8);
        row.addView(text(value, 18, GREEN, true), lp(WRAP, WRAP));
        parent.addView(row, lp(MATCH, WRAP));
    }

    private void settlementPage() {
        LinearLayout intro = linear(false);
        pad(intro, 16, 15, 16, 15);
        intro.setBackground(surface(MINT, 17));
        intro.addView(text("完工订单报酬", 22, INK, true), lp(MATCH, WRAP));
        gap(intro, 8);
        intro.addView(text(Net.online()
                        ? "只显示已完成服务。确认结算会同步演示记录，不转账。"
                        : "只显示已完成服务。确认结算只登记本机演示记录，不转账。",
                15, MUTED, false), lp(MATCH, WRAP));
        body.addView(intro, lp(MATCH, WRAP));
        gap(body, 14);

        // Without read and write access, settlements are not loaded at all; only a read-only card
        // is shown, plus a recheck footer when offline.
        if (!canReadAndWrite()) {
            LinearLayout locked = card();
            locked.addView(text("当前只读", 20, INK, true));
            gap(locked, 7);
            locked.addView(text(Net.online()
                            ? "请连接服务器，再查看和结算完工订单。"
                            : "请在同一部手机安装或更新本套件的老人端，再查看和结算完工订单。",
                    15, MUTED, false));
            body.addView(locked, lp(MATCH, WRAP));
            if (!Net.online()) {
                footer("检查老人端连接", view -> {
                    draw();
                    if (!catalog.usingShared()) {
                        toast("请安装或更新本套件的老人端");
                    }
                });
            }
            return;
        }

        List<Orders.Order> items;
        try {
            items = orders.settlementList();
        } catch (RuntimeException exception) {
            LinearLayout error = card();
            error.addView(text("暂时无法读取结算记录", 20, INK, true));
            body.addView(error, lp(MATCH, WRAP));
            footer("刷新结算记录", view -> refresh(true));
            return;
        }
        int done = 0;
        // Only orders whose status equals "DONE" get a card. The done count drives the empty-state
        // card, and the refresh footer is added in every case.
        if (items != null) for (Orders.Order item : items) {
            if (!Orders.DONE.equals(item.status)) {
                continue;
            }
            done++;
            settlementCard(item);
        }
        if (done == 0) {
            LinearLayout empty = card();
            empty.addView(text("暂无已完成订单", 20, INK, true));
            gap(empty, 7);
            empty.addView(text("服务人员标记完工后，会在这里出现。", 15, MUTED, false));
            body.addView(empty, lp(MATCH, WRAP));
        }
        footer("刷新结算记录", view -> refresh(true));
    }

    /**
     * The reference is the last 8 characters of the id, so "ABCDEFGH1234" shows as "EFGH1234". An
     * id of 8 characters or fewer is shown whole.
     */
    private void settlementCard(final Orders.Order item) {
        LinearLayout panel = card();
        LinearLayout top = linear(true);
        top.addView(text(item.service, 20, INK, true), weight());
        hgap(top, 8);
        TextView status = text(item.settled ? "已结算" : "待结算", 13,
                item.settled ? GREEN : AMBER, true);
        status.setBackground(surface(item.settled ? MINT : AMBER_LIGHT, 16));
        pad(status, 9, 5, 9, 5);
        top.addView(status, lp(WRAP, WRAP));
        panel.addView(top, lp(MATCH, WRAP));
        gap(panel, 8);
        String reference = item.id.length() > 8
                ? item.id.substring(item.id.length() - 8) : item.id;
        panel.addView(text("预约 " + item.time + "  ·  单号 " + reference, 14, MUTED, false),
                lp(MATCH, WRAP));
        gap(panel, 6);
        moneyRow(panel, "应结报酬", item.payoutCents < 0
                ? "旧单未记录" : Catalog.money(item.payoutCents));
        // A settle button appears only for unsettled orders with a recorded payout. A negative
        // payoutCents marks an order placed before payouts were stored.
        if (!item.settled) {
            gap(panel, 7);
            if (item.payoutCents >= 0) {
                panel.addView(button("确认结算", false, view -> askSettlement(item)),
                        lp(MATCH, WRAP));
            } else {
                panel.addView(text("此订单下单时未记录报酬，无法在演示中确认结算。",
                        14, MUTED, false), lp(MATCH, WRAP));
            }
        }
        body.addView(panel, lp(MATCH, WRAP));
        gap(body, 12);
    }

    private void askSettlement(final Orders.Order item) {
        // The order was captured when the card was drawn, so its state is checked again here
        // before confirming.
        if (saving || item.settled || item.payoutCents < 0 || !Orders.DONE.equals(item.status)
                || !linked()) {
            return;
        }
        new AlertDialog.Builder(this)
                .setTitle("确认结算报酬？")
                .setMessage("「" + item.service + "」应结 "
                        + Catalog.money(item.payoutCents) + "。仅登记演示结算，不会转账。")
                .setNegativeButton("取消", null)
                .setPositiveButton("确认结算", (dialog, which) -> write(
                        () -> orders.settle(item.id),
                        (Boolean settled, Exception error) -> {
                            if (error != null) {
                                if (Net.online()) {
                                    showError("未能确认结算", error);
                                } else {
                                    toast("未能登记结算，请刷新后重试");
                                }
                                return;
                            }
                            // A true result means the settlement was recorded. False or null means
                            // the order changed in the meantime, so online the screen syncs and
                            // offline it simply redraws.
                            if (Boolean.TRUE.equals(settled)) {
                                toast("已登记演示结算");
                                draw();
                            } else if (Net.online()) {
                                toast("状态可能已变化，正在同步");
                                refresh(false);
                            } else {
                                toast("状态已变化，请查看最新记录");
                                draw();
                            }
                        }))
                .show();
    }

    /**
     * Returns the amount in cents, or null for anything invalid. Spaces at either end, including
     * full-width ones, are removed first; spaces inside the number stay and fail the pattern.
     */
    static Integer parsePrice(String raw) {
        if (raw == null) {
            return null;
        }
        StringBuilder value = new StringBuilder();
        String text = raw.trim().replace('　', ' ').trim();
        for (int index = 0; index < text.length(); index++) {
            char code = text.charAt(index);
            // Map full-width digits and the full-width dot to ASCII
            if (code >= '０' && code <= '９') {
                code = (char) ('0' + (code - '０'));
            } else if (code == '．') {
                code = '.';
            }
            value.append(code);
        }
        String number = value.toString();
        // The pattern allows 1 to 6 whole digits and optionally 1 or 2 decimals, so "1.234", ".5"
        // and "5." are rejected. The largest value, 999999.99, gives 99999999, which fits in an
        // int.
        if (!number.matches("[0-9]{1,6}(\\.[0-9]{1,2})?")) {
            return null;
        }
        int dot = value.indexOf(".");
        int yuan = Integer.parseInt(dot < 0 ? value.toString() : value.substring(0, dot));
        if (dot < 0) {
            return yuan * 100;
        }
        String fraction = value.substring(dot + 1);
        int fen = Integer.parseInt(fraction);
        // One decimal digit means tenths: "89.5" gives 8900 + 5×10 = 8950, while "89.05" gives
        // 8905.
        if (fraction.length() == 1) {
            fen *= 10;
        }
        return yuan * 100 + fen;
    }

    /**
     * Formats cents as yuan with two decimals, e.g. 8950 becomes "89.50". Locale.ROOT keeps ASCII
     * digits whatever the device language is.
     */
    private static String amount(int cents) {
        return String.format(Locale.ROOT, "%d.%02d", cents / 100, cents % 100);
    }

    /**
     * Same test as canReadAndWrite, but on failure it also shows a toast explaining what link is
     * missing.
     */
    private boolean linked() {
        if (canReadAndWrite()) {
            return true;
        }
        toast(Net.online()
                ? "请先连接服务器"
                : "请在本机安装或更新本套件的老人端");
        return false;
    }

    private void toast(String value) {
        Toast.makeText(this, value, Toast.LENGTH_SHORT).show();
    }
}
