package com.Evdenia;

import android.Manifest;
import android.animation.ValueAnimator;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.ColorStateList;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.drawable.RippleDrawable;
import android.graphics.drawable.StateListDrawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.ScrollView;
import android.widget.TextView;

import java.lang.ref.WeakReference;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import app.saf.AccessMode;
import app.saf.ActionRunnable;
import app.saf.AppCaches;
import app.saf.BackgroundView;
import app.saf.BitmapCache;
import core.BitmapDecodeTask;
import app.saf.ClickDispatcher;
import app.saf.CopyTask;
import app.saf.DialogActionListener;
import app.saf.DialogClickListener;
import app.saf.DirectoryAccess;
import app.saf.GameDirUtil;
import app.saf.GameInitTask;
import core.GameResource;
import app.saf.IconView;
import app.saf.ImportResultRunnable;
import app.saf.ImportTask;
import app.saf.InsetsListener;
import app.saf.LifecycleCallback;
import app.saf.MainActivityTask;
import app.saf.MainClickListener;
import app.saf.PermissionMonitor;
import app.saf.PickerClickListener;
import app.saf.PressFeedbackListener;
import app.saf.PrefsChangeListener;
import app.saf.RefreshRunnable;
import app.saf.SafAccess;
import app.saf.ShizukuException;
import app.saf.StatusInfo;
import app.saf.TextUtil;
import app.saf.TrackedAlertDialogBuilder;
import app.saf.ViewUtils;

/**
 * 主页面 Activity：首页选择区服与进入授权中心，详情页执行导入、删除注入与目录授权。
 *
 * 两页共用同一个内容层 FrameLayout，切换页面时整体替换其中的 ScrollView。
 * 目录检查、实例读取、SAF 授权和图片解码均在后台线程执行。
 */
public final class MainActivity extends Activity {

    /**
     * Finds the first "<digits>%" in a status text. For example, "导入 37%" gives group 1 = "37".
     * refreshUi caps the value at 100.
     */
    public static final Pattern PROGRESS_PATTERN = Pattern.compile("(\\d+)%");
    public int region;
    public boolean detailMode;
    public boolean busy;
    public boolean importPending;
    public boolean accessSetup;
    // 等待 SAF 目录选择结果的目标
    public GameResource pendingSafTarget;
    public boolean safDelete;
    // 跟踪 Activity 是否已 resume
    public boolean resumed;
    // Activity 销毁后置为 false，之后不再刷新 UI
    public boolean active = true;
    public FrameLayout rootLayout;
    public FrameLayout contentLayout;
    public ScrollView scrollView;
    public TextView statusText;
    public TextView accountText;
    public TextView actionText;
    public TextView authModeText;
    public Button primaryButton;
    public Button deleteButton;
    public ProgressBar progressBar;
    public long retryDeadline;

    // 主线程 Handler，用于 UI 回调
    public final Handler handler = new Handler(Looper.getMainLooper());
    public final MainActivityTask importRetryAction = new MainActivityTask(this, 4);
    public final PrefsChangeListener prefsListener = new PrefsChangeListener(this);
    public final RefreshRunnable refreshRunnable = new RefreshRunnable(this, 2);
    public final LifecycleCallback lifecycleCallback = new LifecycleCallback(this, 1);
    // 上次写入进度条的进度，无变化时跳过
    public int lastProgress = -1;

    @Override public final void onCreate(Bundle state) {
        super.onCreate(state);
        getSharedPreferences("state", MODE_PRIVATE).registerOnSharedPreferenceChangeListener(prefsListener);
        PermissionMonitor.addListener(lifecycleCallback);
        ViewUtils.setupWindow(this);

        rootLayout = new FrameLayout(this);
        rootLayout.addView(new BackgroundView(this), new FrameLayout.LayoutParams(-1, -1));
        contentLayout = new FrameLayout(this);
        rootLayout.addView(contentLayout, new FrameLayout.LayoutParams(-1, -1));
        setContentView(rootLayout);
        rootLayout.setOnApplyWindowInsetsListener(new InsetsListener(this, 2));
        rootLayout.requestApplyInsets();

        if (state != null) {
            // Clamp to 0..2 because region indexes three-element arrays:
            // GameResource.knownPackages, regionNames and regionIcons. A restored 5 becomes 2, and
            // -1 becomes 0.
            region = Math.max(0, Math.min(2, state.getInt("region")));
            accessSetup = state.getBoolean("accessSetup");
            detailMode = state.getBoolean("detail");
            // SAF 临时字段仅当 Bundle 含 pkg 键时恢复，否则 pendingSafTarget 为 null
            if (state.containsKey("saf_pkg")) {
                // If GameResource rejects the saved values, pendingSafTarget stays null. A later
                // picker result is then dropped in onActivityResult.
                try {
                    pendingSafTarget = new GameResource(
                        state.getString("saf_pkg"), state.getInt("saf_user"));
                    safDelete = state.getBoolean("saf_restore");
                } catch (Exception ignored) {}
            }
        }
        // The launch extra overrides the restored state and forces the home page. It is removed
        // once applied, so later reads of getIntent() do not re-enter setup mode.
        if (getIntent().getBooleanExtra("access_setup", false)) {
            accessSetup = true;
            detailMode = false;
            getIntent().removeExtra("access_setup");
        }
        if (detailMode) buildDetailPage(); else buildHomePage();
    }

    @Override public final void onSaveInstanceState(Bundle out) {
        super.onSaveInstanceState(out);
        out.putInt("region", region);
        out.putBoolean("detail", detailMode);
        out.putBoolean("accessSetup", accessSetup);
        // The saf_* keys are written only while a picker result is pending. onCreate uses the
        // presence of saf_pkg to decide whether to restore them.
        if (pendingSafTarget != null) {
            out.putString("saf_pkg", pendingSafTarget.packageName);
            out.putInt("saf_user", pendingSafTarget.userId);
            out.putBoolean("saf_restore", safDelete);
        }
    }

    @Override public final void onResume() {
        super.onResume();
        resumed = true;
        // Remove before posting, so repeated resumes leave at most one queued refresh.
        handler.removeCallbacks(refreshRunnable);
        handler.post(refreshRunnable);
    }

    @Override public final void onPause() {
        resumed = false;
        // A queued import retry must not run while the page is not in the foreground.
        handler.removeCallbacks(importRetryAction);
        handler.removeCallbacks(refreshRunnable);
        super.onPause();
    }

    @Override public final void onDestroy() {
        // Cleared first, so callbacks from background threads that check active stop touching
        // views during teardown.
        active = false;
        getSharedPreferences("state", MODE_PRIVATE).unregisterOnSharedPreferenceChangeListener(prefsListener);
        handler.removeCallbacksAndMessages(null);
        if (scrollView != null) scrollView.animate().cancel();
        PermissionMonitor.removeListener(lifecycleCallback);
        super.onDestroy();
    }

    @Override public final void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        setIntent(intent);
        // While busy or importing, the extra is left on the intent and the current page is kept.
        if (intent.getBooleanExtra("access_setup", false) && !busy && !ImportService.running) {
            accessSetup = true;
            intent.removeExtra("access_setup");
            buildHomePage();
        }
    }

    @Override public final void onBackPressed() {
        // Back is ignored while a local task runs. During an import, leaving requires confirming
        // the cancel dialog.
        if (busy) return;
        if (ImportService.running) {
            new TrackedAlertDialogBuilder(this)
                .setTitle("取消本次导入？")
                .setMessage("完成前请保持应用运行。已导入文件可通过“删除注入”清理。")
                .setNegativeButton("继续", null)
                .setPositiveButton("取消导入", new DialogClickListener(this, 2)).show();
        } else if (detailMode) buildHomePage(); else super.onBackPressed();
    }

    public final void handleAccessError(Exception e) {
        if (!active) return;
        // Any access failure releases the busy lock and clears the saved "verified" flag. A null
        // message falls back to a fixed text.
        busy = false;
        getSharedPreferences("state", MODE_PRIVATE).edit().putBoolean("verified", false).apply();
        showStatus(e.getMessage() == null ? "连接未完成" : e.getMessage());
        refreshUi();
        // The connect dialog is shown only for ShizukuException, and never while finishing.
        if (e instanceof ShizukuException && !isFinishing()) {
            new TrackedAlertDialogBuilder(this).setTitle("连接未就绪")
                .setMessage(e.getMessage() + "\n\n完成授权后，请再次点击所需操作。")
                .setNegativeButton("稍后", null)
                .setPositiveButton("连接中心", new DialogClickListener(this, 1)).show();
        }
    }

    public final void openAccessCenter() {
        // No-op while busy or while a delete is running.
        if (!busy && !AccessMode.running.get()) {
            startActivity(new Intent(this, AccessActivity.class));
            ViewUtils.applyTransition(this);
        }
    }

    // 重置页面引用并替换内容层，返回新页面的内容列
    public final LinearLayout createPage(boolean detail) {
        detailMode = detail;
        // Null the previous page's widget fields, so refreshUi's null checks skip widgets that are
        // no longer shown. The home page never sets them.
        statusText = null;
        primaryButton = null;
        deleteButton = null;
        progressBar = null;
        actionText = null;
        authModeText = null;
        // -1 never equals a real progress value, so the next refreshUi always writes the bar.
        lastProgress = -1;
        ScrollView view = new ScrollView(this);
        view.setFillViewport(true);
        view.setVerticalScrollBarEnabled(false);
        view.setOverScrollMode(View.OVER_SCROLL_NEVER);
        ViewGroup frame = new FrameLayout(this);
        view.addView(frame, new FrameLayout.LayoutParams(-1, -1));
        LinearLayout content = newColumnLayout();
        content.setPadding(ViewUtils.dp(this, 22.0F), ViewUtils.dp(this, 14.0F), ViewUtils.dp(this, 22.0F), ViewUtils.dp(this, 28.0F));
        // Content is capped at 760dp and centered. For example, at density 3.0, 760dp is 2280px,
        // so a 1080px-wide screen uses 1080.
        int width = Math.min(ViewUtils.dp(this, 760.0F), getResources().getDisplayMetrics().widthPixels);
        frame.addView(content, new FrameLayout.LayoutParams(width, -2, Gravity.TOP | Gravity.CENTER_HORIZONTAL));
        LinearLayout topBar = newRowLayout();
        topBar.setMinimumHeight(ViewUtils.dp(this, 46.0F));
        if (detail) {
            LinearLayout back = newRowLayout();
            back.addView(createIconView("back", -14341853, 20));
            TextView backText = ViewUtils.createText(this, "返回", 14, -14341853, true);
            backText.setPadding(ViewUtils.dp(this, 8.0F), ViewUtils.dp(this, 12.0F), ViewUtils.dp(this, 12.0F), ViewUtils.dp(this, 12.0F));
            back.addView(backText);
            topBar.addView(back, new LinearLayout.LayoutParams(0, -2, 1.0F));
            MainActivityTask goBack = new MainActivityTask(this, 0);
            back.setOnTouchListener(new PressFeedbackListener());
            back.setOnClickListener(new ClickDispatcher(this, goBack, 1));
        } else {
            TextView title = ViewUtils.createText(this, "晨光工坊美化", 12, -14341853, true);
            title.setLetterSpacing(0.12F);
            topBar.addView(title, new LinearLayout.LayoutParams(0, -2, 1.0F));
        }
        topBar.addView(createBadge("V 1.0", -2103603, -14341853));
        content.addView(topBar);
        // The old ScrollView is discarded. Only the new one is kept in scrollView, which onDestroy
        // cancels.
        contentLayout.removeAllViews();
        scrollView = view;
        contentLayout.addView(view, new FrameLayout.LayoutParams(-1, -1));
        // Fade-in only when animators are enabled. Otherwise the view stays at alpha 1 with no
        // offset.
        if (ValueAnimator.areAnimatorsEnabled()) {
            view.setAlpha(0.0F);
            view.setTranslationY(ViewUtils.dp(this, 7.0F));
            view.animate().alpha(1.0F).translationY(0.0F).setDuration(170L).setInterpolator(ViewUtils.interpolator).start();
        }
        return content;
    }

    public final void buildHomePage() {
        LinearLayout page = createPage(false);
        LinearLayout banner = newRowLayout();
        banner.setPadding(ViewUtils.dp(this, 20.0F), ViewUtils.dp(this, 24.0F), ViewUtils.dp(this, 18.0F), ViewUtils.dp(this, 24.0F));
        ViewUtils.applyBackground(banner, -14341853, 14, false);
        LinearLayout bannerText = newColumnLayout();
        banner.addView(bannerText, new LinearLayout.LayoutParams(0, -2, 1.0F));
        addWithMargins(bannerText, ViewUtils.createText(this, "晨光工坊", 27, -592147, true), 13, 0);
        addWithMargins(bannerText, ViewUtils.createText(this, "三角洲美化", 18, -592147, true), 7, 0);
        ImageView avatar = createImageView("avatar", 86, 12);
        LinearLayout.LayoutParams avatarParams = new LinearLayout.LayoutParams(ViewUtils.dp(this, 86.0F), ViewUtils.dp(this, 86.0F));
        avatarParams.leftMargin = ViewUtils.dp(this, 12.0F);
        banner.addView(avatar, avatarParams);
        addWithMargins(page, banner, 20, 0);
        ViewGroup sectionHeader = newRowLayout();
        sectionHeader.addView(ViewUtils.createText(this, accessSetup ? "选择授权区服" : "选择游戏区服",
                19, -14341853, true), new LinearLayout.LayoutParams(0, -2, 1.0F));
        addWithMargins(page, sectionHeader, 28, 12);
        String[] codes = {"CN", "TW", "GL"};
        String[] publishers = {"中国大陆 · 腾讯", "台湾地区 · Garena", "全球版本 · Level Infinite"};
        // Exactly three cards. codes, publishers and the GameResource arrays must all have at
        // least three entries, matching the 0..2 clamp in onCreate.
        for (int index = 0; index < 3; index++) {
            LinearLayout card = newRowLayout();
            card.setPadding(ViewUtils.dp(this, 16.0F), ViewUtils.dp(this, 17.0F), ViewUtils.dp(this, 16.0F), ViewUtils.dp(this, 17.0F));
            ViewUtils.applyCard(card, 14, true);
            card.addView(createImageView(GameResource.regionIcons[index], 52, 10));
            LinearLayout column = newColumnLayout();
            LinearLayout.LayoutParams columnParams = new LinearLayout.LayoutParams(0, -2, 1.0F);
            columnParams.leftMargin = ViewUtils.dp(this, 14.0F);
            card.addView(column, columnParams);
            ViewGroup titleRow = newRowLayout();
            titleRow.addView(ViewUtils.createText(this, GameResource.regionNames[index], 19, -14341853, true));
            titleRow.addView(ViewUtils.createText(this, " / " + codes[index], 11, -9209747, true));
            column.addView(titleRow);
            addWithMargins(column, ViewUtils.createText(this, publishers[index], 11, -9209747, false), 8, 0);
            card.addView(createIconView("arrow", -12688052, 20));
            addWithMargins(page, card, 0, 10);
            ActionRunnable select = new ActionRunnable(this, index, 1);
            card.setOnTouchListener(new PressFeedbackListener());
            card.setOnClickListener(new ClickDispatcher(this, select, 1));
        }
        LinearLayout accessCard = newRowLayout();
        accessCard.setPadding(ViewUtils.dp(this, 18.0F), ViewUtils.dp(this, 17.0F), ViewUtils.dp(this, 18.0F), ViewUtils.dp(this, 17.0F));
        ViewUtils.applyBackground(accessCard, -1775144, 14, true);
        accessCard.addView(createIconView("shield", -12688052, 24));
        LinearLayout accessColumn = newColumnLayout();
        LinearLayout.LayoutParams accessParams = new LinearLayout.LayoutParams(0, -2, 1.0F);
        accessParams.leftMargin = ViewUtils.dp(this, 13.0F);
        accessCard.addView(accessColumn, accessParams);
        accessColumn.addView(ViewUtils.createText(this, "授权中心", 16, -14341853, true));
        accountText = ViewUtils.createText(this, DirectoryAccess.statusText(this), 12, -9209747, false);
        addWithMargins(accessColumn, accountText, 7, 0);
        accessCard.addView(createIconView("arrow", -14341853, 20));
        addWithMargins(page, accessCard, 18, 0);
        MainActivityTask openAccess = new MainActivityTask(this, 1);
        accessCard.setOnTouchListener(new PressFeedbackListener());
        accessCard.setOnClickListener(new ClickDispatcher(this, openAccess, 1));
        if (accessSetup) {
            addButton(page, "完成授权，返回首页", true)
                .setOnClickListener(new MainClickListener(this, 3));
        }
        addFooter(page);
        refreshUi();
    }

    public final void buildDetailPage() {
        LinearLayout page = createPage(true);
        // Evaluated once at build time. The badge and info rows do not change until the page is
        // rebuilt; refreshUi recomputes readiness only for buttons and status.
        boolean ready = GameDirUtil.isKnownRegion(currentRegionId());
        LinearLayout header = newRowLayout();
        header.setPadding(0, ViewUtils.dp(this, 25.0F), 0, ViewUtils.dp(this, 22.0F));
        LinearLayout titleColumn = newColumnLayout();
        header.addView(titleColumn, new LinearLayout.LayoutParams(0, -2, 1.0F));
        String[] names = GameResource.regionNames;
        addWithMargins(titleColumn, ViewUtils.createText(this, names[region], 36, -14341853, true), 12, 8);
        titleColumn.addView(ViewUtils.createText(this, "三角洲行动", 13, -9209747, false));
        header.addView(createImageView(GameResource.regionIcons[region], 76, 14));
        page.addView(header);
        LinearLayout infoCard = newColumnLayout();
        float infoPadding = 20;
        infoCard.setPadding(ViewUtils.dp(this, infoPadding), ViewUtils.dp(this, infoPadding), ViewUtils.dp(this, infoPadding), ViewUtils.dp(this, infoPadding));
        ViewUtils.applyCard(infoCard, 14, false);
        infoCard.addView(createBadge(ready ? "可导入" : "等待资源", ready ? -2102835 : -1250340, -12688052));
        addInfoRow(infoCard, "当前区服", names[region]);
        addInfoRow(infoCard, "资源文件",
                ready ? TextUtil.appendInt(new StringBuilder(), GameDirUtil.listResources(currentRegionId())[0].length, " 个") : "尚未接入");
        addInfoRow(infoCard, "授权方式", AccessMode.getLabel(AccessMode.getMode(this)));
        addInfoRow(infoCard, "导入完成", "自动启动游戏");
        page.addView(infoCard);
        primaryButton = addButton(page,
                accessSetup ? "授权 / 检查目录" : ready ? "导入并启动" : "等待资源文件", true);
        primaryButton.setOnClickListener(new MainClickListener(this, 0));
        Button button = addButton(page, "删除注入", false);
        deleteButton = button;
        Context context = button.getContext();
        // The disabled state is listed before the empty state set, because the first matching
        // entry wins. The empty set matches every state, so it must stay last.
        button.setTextColor(new ColorStateList(new int[][]{{-android.R.attr.state_enabled}, new int[0]},
                new int[]{-7630716, -4965560}));
        StateListDrawable drawable = new StateListDrawable();
        // Same ordering rule as the text colors: the empty-state ripple is the fallback and must
        // be added after the disabled state.
        drawable.addState(new int[]{-android.R.attr.state_enabled}, ViewUtils.roundRect(context, -1907239, 18));
        drawable.addState(new int[0],
                new RippleDrawable(ColorStateList.valueOf(313801544), ViewUtils.roundRect(context, -266512, 18), ViewUtils.roundRect(context, -1, 18)));
        button.setBackground(drawable);
        button.setContentDescription("删除注入，只删除对应导入文件，保留文件夹");
        deleteButton.setOnClickListener(new MainClickListener(this, 1));
        // Hidden but still assigned, so refreshUi keeps updating its enabled state and text.
        if (accessSetup) {
            deleteButton.setVisibility(View.GONE);
        }
        LinearLayout statusCard = newColumnLayout();
        float statusPadding = 18;
        statusCard.setPadding(ViewUtils.dp(this, statusPadding), ViewUtils.dp(this, statusPadding), ViewUtils.dp(this, statusPadding), ViewUtils.dp(this, statusPadding));
        ViewUtils.applyCard(statusCard, 14, false);
        actionText = ViewUtils.createText(this, "", 14, -14341853, true);
        statusCard.addView(actionText);
        statusText = ViewUtils.createText(this, "", 12, -9209747, false);
        addWithMargins(statusCard, statusText, 9, 0);
        // Max 100 matches the cap applied to the parsed percentage in refreshUi.
        progressBar = new ProgressBar(this, null, android.R.attr.progressBarStyleHorizontal);
        progressBar.setProgressTintList(ColorStateList.valueOf(-12688052));
        progressBar.setProgressBackgroundTintList(ColorStateList.valueOf(-2038570));
        progressBar.setMax(100);
        addWithMargins(statusCard, progressBar, 12, 0);
        addWithMargins(page, statusCard, 16, 0);
        addButton(page, accessSetup ? "完成授权，返回首页" : "管理授权方式", false)
                .setOnClickListener(new MainClickListener(this, 2));
        addFooter(page);
        refreshUi();
    }

    public final void addFooter(LinearLayout parent) {
        TextView channel = ViewUtils.createText(this, "官方频道 @example_channel", 12, -9209747, false);
        channel.setGravity(Gravity.CENTER);
        channel.setPadding(0, ViewUtils.dp(this, 12.0F), 0, ViewUtils.dp(this, 12.0F));
        addWithMargins(parent, channel, 18, 0);
        MainActivityTask openChannel = new MainActivityTask(this, 7);
        channel.setOnTouchListener(new PressFeedbackListener());
        channel.setOnClickListener(new ClickDispatcher(this, openChannel, 1));
    }

    public final LinearLayout newColumnLayout() {
        LinearLayout content = new LinearLayout(this);
        content.setOrientation(LinearLayout.VERTICAL);
        return content;
    }

    public final LinearLayout newRowLayout() {
        LinearLayout row = new LinearLayout(this);
        row.setGravity(Gravity.CENTER_VERTICAL);
        return row;
    }

    public final TextView createBadge(String str, int bg, int fg) {
        TextView badge = ViewUtils.createText(this, str, 11, fg, true);
        badge.setGravity(Gravity.CENTER);
        badge.setPadding(ViewUtils.dp(this, 10), ViewUtils.dp(this, 7), ViewUtils.dp(this, 10), ViewUtils.dp(this, 7));
        ViewUtils.applyBackground(badge, bg, 8, false);
        return badge;
    }

    public final IconView createIconView(String type, int color, int dp) {
        IconView v = new IconView(this, type, color);
        v.setLayoutParams(new LinearLayout.LayoutParams(ViewUtils.dp(this, dp), ViewUtils.dp(this, dp)));
        return v;
    }

    // 缓存未命中时在后台解码，解码任务只持有 ImageView 的 WeakReference
    public final ImageView createImageView(String name, int dp, int radius) {
        ImageView iv = new ImageView(this);
        iv.setScaleType(ImageView.ScaleType.CENTER_CROP);
        int sizePx = ViewUtils.dp(this, dp);
        BitmapCache cache = AppCaches.bitmapCache;
        Resources resources = iv.getResources();
        // getIdentifier returns 0 when no drawable has that name. The view is then left without an
        // image but is still sized and clipped.
        int resId = resources.getIdentifier(name, "drawable", iv.getContext().getPackageName());
        if (resId != 0) {
            // The key includes the pixel size, so one drawable at two sizes is cached separately.
            // For example, 86dp at density 3.0 gives "<id>:258".
            String tag = resId + ":" + sizePx;
            iv.setTag(tag);
            Bitmap bitmap = cache.get(tag);
            if (bitmap != null) {
                iv.setImageBitmap(bitmap);
            } else {
                WeakReference<ImageView> reference = new WeakReference<>(iv);
                BitmapDecodeTask task = new BitmapDecodeTask(tag, resources, resId, sizePx, reference, 0);
                AppCaches.decodeExecutor.execute(task);
            }
        }
        iv.setLayoutParams(new LinearLayout.LayoutParams(ViewUtils.dp(this, dp), ViewUtils.dp(this, dp)));
        ViewUtils.applyCard(iv, radius, false);
        iv.setClipToOutline(true);
        return iv;
    }

    public final void addInfoRow(LinearLayout parent, String label, String value) {
        LinearLayout row = newRowLayout();
        row.setPadding(0, ViewUtils.dp(this, 12.0F), 0, ViewUtils.dp(this, 12.0F));
        row.addView(ViewUtils.createText(this, label, 13, -9209747, false), new LinearLayout.LayoutParams(0, -2, 1f));
        TextView v = ViewUtils.createText(this, value, 13, -14341853, true);
        row.addView(v);
        // authModeText is captured by matching this label. refreshUi updates it, so renaming the
        // label leaves the value stale.
        if (label.equals("授权方式")) authModeText = v;
        parent.addView(row);
    }

    public final Button addButton(LinearLayout parent, String text, boolean primary) {
        Button button = ViewUtils.createButton(this, text, primary);
        LinearLayout.LayoutParams layout = new LinearLayout.LayoutParams(-1, ViewUtils.dp(this, 54.0F));
        layout.topMargin = ViewUtils.dp(this, 12.0F);
        parent.addView(button, layout);
        return button;
    }

    public final void addWithMargins(LinearLayout parent, View child, int top, int bottom) {
        LinearLayout.LayoutParams layout = new LinearLayout.LayoutParams(-1, -2);
        layout.topMargin = ViewUtils.dp(this, top);
        layout.bottomMargin = ViewUtils.dp(this, bottom);
        parent.addView(child, layout);
    }

    public final void requestNotificationPermission() {
        // Skipped in setup mode and below API 33, where POST_NOTIFICATIONS is not a runtime
        // permission.
        if (accessSetup || Build.VERSION.SDK_INT < 33) return;
        if (checkSelfPermission(Manifest.permission.POST_NOTIFICATIONS)
                == PackageManager.PERMISSION_GRANTED) return;
        // 只弹一次，被拒绝后不再重试
        if (getSharedPreferences("access", MODE_PRIVATE).getBoolean("notification_asked", false))
            return;
        // The flag is saved before the request, so a denial or dismissal is never asked again.
        getSharedPreferences("access", MODE_PRIVATE).edit().putBoolean("notification_asked", true).apply();
        requestPermissions(new String[]{Manifest.permission.POST_NOTIFICATIONS}, 1);
    }

    public static void setTextIfChanged(TextView view, String text) {
        // Skips setText when the text is unchanged. A null view is ignored.
        if (view != null && !text.contentEquals(view.getText())) view.setText(text);
    }

    @Override public final void onActivityResult(int request, int result, Intent data) {
        super.onActivityResult(request, result, data);
        // Only request code 70 is handled here.
        if (request != 70) return;
        GameResource target = pendingSafTarget;
        boolean delete = safDelete;
        // The pending target is consumed before any check, so a cancelled or failed pick does not
        // leave it behind.
        pendingSafTarget = null;
        if (result != RESULT_OK || data == null || data.getData() == null || target == null) return;
        // If the access mode changed away from 2 while the picker was open, the result is
        // discarded.
        if (AccessMode.getMode(this) != 2) {
            showStatus("访问方式已变化，请重新选择导入");
            return;
        }
        // Set before the thread starts, so a second tap is rejected at once.
        busy = true;
        new Thread(new CopyTask(this, target, data.getData(), data.getFlags(), delete), "saf-authorize").start();
    }

    /**
     * Maps the selected region index to an id through its package name.
     */
    public final int currentRegionId() { return GameDirUtil.regionForPackage(GameResource.knownPackages[region]); }

    public final void startImportFlow(boolean delete) {
        // In setup mode the resource check is skipped, because that flow only verifies
        // directories.
        if (!accessSetup && !GameDirUtil.isKnownRegion(currentRegionId())) { showStatus("资源文件尚未接入"); return; }
        if (busy || AccessMode.isBusy()) return;
        try {
            int mode = AccessMode.getMode(this);
            // A missing storage permission is requested first. The user must tap again afterwards;
            // no retry is queued.
            if (AccessMode.needsStoragePermission(mode) && !GameDirUtil.hasStoragePermission(this)) {
                GameDirUtil.requestStoragePermission(this);
                showStatus("请允许文件访问，返回后再次点击导入。");
                return;
            }
            if (mode != 0) {
                requestNotificationPermission();
            } else {
                StatusInfo desc = DirectoryAccess.currentStatus(this);
                if (desc.code == 2) {
                    // 等待授权，最长 30 秒
                    if (!importPending) {
                        importPending = true;
                        retryDeadline = SystemClock.elapsedRealtime() + 30000L;
                        new Thread(new MainActivityTask(this, 2), "import-permission").start();
                    }
                    return;
                }
                if (desc.code == 6) {
                    showStatus(desc.title + "，请稍后再试。");
                    return;
                }
                // Only status codes 4 and 5 continue to the import. Every code other than 2, 4, 5
                // and 6 shows the connect dialog and stops.
                if (desc.code == 5 || desc.code == 4) {
                    requestNotificationPermission();
                } else {
                    new TrackedAlertDialogBuilder(this).setTitle(desc.title).setMessage(desc.detail)
                        .setPositiveButton("连接中心", new DialogClickListener(this, 1))
                        .setNegativeButton("取消", null).show();
                    return;
                }
            }
        } catch (Exception e) {
            // Any failure in the checks above stops the import and shows the current mode's label
            // with a hint.
            showStatus(AccessMode.getLabel(AccessMode.getMode(this)).concat(" 授权检查未完成，请进入连接与权限。"));
            return;
        }
        busy = true;
        // Dereferences detail-page widgets, so this method may only be called while the detail
        // page is shown.
        primaryButton.setEnabled(false);
        deleteButton.setEnabled(false);
        statusText.setText("读取游戏实例…");
        new Thread(new ImportResultRunnable(this, GameResource.knownPackages[region], delete, 1), "instances").start();
    }

    public final void startDirectoryCheck(GameResource target, boolean delete) {
        if (busy || AccessMode.isBusy()) return;
        int mode = AccessMode.getMode(this);
        // This local shadows the field. The region id is fixed before the background thread
        // starts.
        int region = currentRegionId();
        Context app = getApplicationContext();
        busy = true;
        refreshUi();
        setTextIfChanged(statusText, "检查游戏目录权限…");
        new Thread(new ImportTask(this, app, target, mode, region, delete), "game-directory-check").start();
    }

    public final void showDirectoryDialog(GameResource target, boolean delete) {
        new TrackedAlertDialogBuilder(this).setTitle("授权游戏文件目录")
            .setMessage("请选择：" + target.getDataRoot() + "\n\n请选择此目录并允许读写。无法选择时请改用 Shizuku 或 Root。")
            .setNegativeButton("取消", null)
            .setPositiveButton("选择目录", new PickerClickListener(this, target, delete, 0)).show();
    }

    public final void tryImport(GameResource resource, boolean delete) {
        if (busy || ImportService.running || AccessMode.running.get()) return;
        // When the package check holds, import continues only in mode 1, or in mode 0 when
        // PermissionMonitor.getUid() is 0. Any other combination shows the dialog.
        boolean needsRoot = resource.isLenovoPackage()
            && AccessMode.getMode(this) != 1
            && (AccessMode.getMode(this) != 0
                || PermissionMonitor.getUid() != 0);
        if (needsRoot) {
            new TrackedAlertDialogBuilder(this).setTitle("需要 Root 权限")
                .setMessage("斗地主导入到应用私有目录，请选择 Root，或使用以 Root 启动的 Shizuku。")
                .setPositiveButton("连接与权限", new DialogClickListener(this, 0))
                .setNegativeButton("取消", null).show();
            return;
        }
        if (accessSetup) {
            // Setup mode only runs a directory check, and only in mode 2. It never imports.
            if (AccessMode.getMode(this) != 2) {
                showStatus("请在连接与权限中选择 SAF 目录授权后再授权");
                return;
            }
            busy = true;
            new Thread(new GameInitTask(this, resource, 0), "saf-check").start();
            return;
        }
        // SAF 模式下若已保存的目录授权不可用，先弹出目录选择
        if (AccessMode.getMode(this) == 2) {
            boolean saf = false;
            // Any failure, or no saved URI for this instance key, leaves saf false and opens the
            // directory picker.
            try {
                SafAccess.assertDataAccessible(resource);
                SharedPreferences sp = SafAccess.getContext()
                    .getSharedPreferences("saf_directories", MODE_PRIVATE);
                String uri = sp.getString(resource.getInstanceKey(), null);
                if (uri != null) {
                    Uri u = Uri.parse(uri);
                    SafAccess.verifyTreeUri(resource, u);
                    saf = SafAccess.hasPersistedReadWrite(u);
                }
            } catch (Exception e) {
                saf = false;
            }
            if (!saf) { showDirectoryDialog(resource, delete); return; }
        }
        // A delete skips the close-game prompt: its own confirm dialog asks to quit the game.
        if (AccessMode.requiresGameClosed(AccessMode.getMode(this)) && !delete) {
            new TrackedAlertDialogBuilder(this).setTitle(AccessMode.getLabel(AccessMode.getMode(this)).concat("导入"))
                .setMessage("请先退出游戏。导入完成后自动启动。")
                .setNegativeButton("取消", null)
                .setPositiveButton("继续导入", new DialogActionListener(this, resource, 0)).show();
            return;
        }
        startDirectoryCheck(resource, delete);
    }

    public final void showStatus(String message) {
        // Persisted under "last" so refreshUi can show it again after a rebuild. It is shown only
        // while busy or when "brand" matches the current region.
        getSharedPreferences("state", MODE_PRIVATE).edit().putString("last", message).putInt("brand", currentRegionId()).apply();
        setTextIfChanged(statusText, message);
    }

    public final void refreshUi() {
        if (!active) return;
        if (importPending) {
            StatusInfo desc = DirectoryAccess.currentStatus(this);
            // importPending is cleared here, not by the waiter thread, so the primary button
            // re-enables on the next refresh.
            if (AccessMode.getMode(this) != 0
                || !PermissionMonitor.isBinderAlive()) {
                importPending = false;
            } else if (desc.code == 5 || desc.code == 4
                || SystemClock.elapsedRealtime() >= retryDeadline) {
                importPending = false;
            }
        }
        setTextIfChanged(accountText, DirectoryAccess.statusText(this));
        setTextIfChanged(authModeText, AccessMode.getLabel(AccessMode.getMode(this)));
        boolean ready = GameDirUtil.isKnownRegion(currentRegionId());
        boolean deleting = AccessMode.running.get();
        boolean busyNow = busy || ImportService.running || deleting;
        // 仅当 "last" 属于当前区服或正在处理时显示保存的状态，否则显示默认提示
        int brand = getSharedPreferences("state", MODE_PRIVATE).getInt("brand", -1);
        boolean matchesCurrent = brand == currentRegionId();
        String status = busyNow || matchesCurrent ? getSharedPreferences("state", MODE_PRIVATE).getString("last", "导入前请退出游戏，完成后自动启动。") : "导入前请退出游戏，完成后自动启动。";
        // Setup mode and missing resources replace any saved status. The progress bar then shows
        // 0.
        if (accessSetup) status = "请选择游戏目录进行授权。";
        else if (!ready) status = "该区服暂无资源。";
        setTextIfChanged(statusText, status);
        if (primaryButton != null) {
            // Disabled while anything runs, while waiting for authorization, or when the region
            // has no resources outside setup mode.
            primaryButton.setEnabled((ready || accessSetup) && !busyNow && !AccessMode.isBusy() && !importPending);
            setTextIfChanged(primaryButton, importPending ? "等待授权…" : busyNow ? "正在处理…" : accessSetup ? "授权 / 检查目录" : ready ? "导入并启动" : "等待资源文件");
        }
        if (deleteButton != null) {
            // Delete needs ready resources even though the button is hidden in setup mode.
            deleteButton.setEnabled(ready && !busyNow);
            setTextIfChanged(deleteButton, deleting ? "正在删除…" : "删除注入");
        }
        setTextIfChanged(actionText, busyNow ? "正在处理" : accessSetup ? "目录授权" : ready ? "操作状态" : "资源准备中");
        // 进度条仅在导入时显示，进度取自状态文本中的百分比
        if (progressBar != null) {
            progressBar.setVisibility(ImportService.running ? View.VISIBLE : View.GONE);
            Matcher matcher = PROGRESS_PATTERN.matcher(status);
            // For example, "正在导入 37%" gives 37, "150%" gives 100, and no match gives 0.
            int progress = matcher.find() ? Math.min(100, Integer.parseInt(matcher.group(1))) : 0;
            // setProgress is called only on change, so repeated refreshes do not restart the
            // animation.
            if (progress != lastProgress) {
                progressBar.setProgress(progress, ValueAnimator.areAnimatorsEnabled());
                lastProgress = progress;
            }
        }
    }
}
