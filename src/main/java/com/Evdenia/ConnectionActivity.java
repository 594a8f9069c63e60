/*
 * Builds a single scrolling screen that walks the user through installing, pairing and connecting
 * Shizuku, and shows the state that PairingService, ImportService, AccessMode and DirectoryAccess
 * expose through static fields. onCreate builds every view once and restores the flags from the
 * saved Bundle. updateUi then recomputes each label, button state and visibility from those shared
 * values. It runs from showMessage, from the end of onCreate and, presumably, from the
 * RefreshRunnable that onResume posts. Action methods such as tryAutoConnect, installManager and
 * openManager refuse to act while a game-file task is running, and otherwise hand work to
 * PairingService as a foreground service keyed by an action string. The waiting/departed pair in
 * managerState records a trip out to the Shizuku manager, so onResume can continue connecting when
 * the user comes back.
 */
package com.Evdenia;

import android.animation.ValueAnimator;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.res.ColorStateList;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.StateListDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.inputmethod.EditorInfo;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.ScrollView;
import android.widget.TextView;

import java.io.File;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import app.saf.AccessMode;
import app.saf.ActivityClickListener;
import app.saf.BackgroundView;
import app.saf.ClickAction;
import app.saf.ConnectionActionTask;
import app.saf.DirectoryAccess;
import app.saf.IconView;
import app.saf.InsetsListener;
import app.saf.LifecycleCallback;
import app.saf.ManagerState;
import app.saf.PermissionMonitor;
import app.saf.PressFeedbackListener;
import app.saf.RefreshRunnable;
import app.saf.ShizukuBridge;
import app.saf.StatusInfo;
import app.saf.ViewUtils;

/**
 * Deprecation warnings are suppressed for the whole class. The boolean flags below survive
 * activity recreation through onSaveInstanceState and the restore branch in onCreate.
 */
@SuppressWarnings("deprecation")
public final class ConnectionActivity extends Activity {
    /**
     * Main-thread handler that carries refreshRunnable. onDestroy clears every callback and
     * message on it, so nothing posted here runs after destruction.
     */
    public final Handler handler = new Handler(Looper.getMainLooper());
    /**
     * A single worker thread, so queued tasks run one at a time in submission order. onDestroy
     * calls shutdownNow on it.
     */
    public final ExecutorService executor = Executors.newSingleThreadExecutor();
    /**
     * Holds the waiting/departed flags for a visit to the Shizuku manager. waiting is set by
     * openManager, departed by onPause, and both are consumed together in onResume.
     */
    public final ManagerState managerState = new ManagerState();
    /**
     * Posted on every onResume, after removing any pending copy so it is never queued twice, and
     * removed again in onPause.
     */
    public final RefreshRunnable refreshRunnable = new RefreshRunnable(this, 0x1);
    /**
     * Registered with PermissionMonitor at the start of onCreate and removed in onDestroy; the two
     * calls must stay paired.
     */
    public final LifecycleCallback permissionCallback = new LifecycleCallback(this, 0);
    /**
     * Set when installManager has to download the APK first. Once PairingService is idle at stage
     * 0xa, updateUi clears this flag and calls installManager again to open the installer.
     */
    public boolean autoInstall;
    /**
     * Set while the user is sent to the unknown-sources settings screen. onResume retries the
     * install once the package manager reports that installs are allowed.
     */
    public boolean installPending;
    /**
     * Read only in onRequestPermissionsResult. A result for request code 0x5 clears it and starts
     * discovery, whatever the grant result was.
     */
    public boolean notificationPair;
    /**
     * Set by tryAutoConnect before it queues task 0x1, which stops duplicate requests. It is
     * cleared on every onResume and by updateUi once the service is no longer running. While set,
     * it disables the connect button and blocks openManager.
     */
    public boolean permissionAsked;
    /**
     * These views are assigned only in onCreate; updateUi checks pairingStatusText for null so it
     * does nothing before they exist.
     */
    public TextView titleText, statusText, pairingStatusText;
    public Button connectButton, pairButton, cancelButton, pairAndStartButton, usePortButton;
    public ProgressBar progressBar;
    public LinearLayout pairDetailsLayout, connectionDetailsLayout;
    public EditText pairingPortInput, pairingCodeInput, connectionPortInput;

    /**
     * The permission listener is registered before any view is built, so callbacks can arrive
     * while the views are still null; updateUi's null guard covers that case.
     */
    @Override public final void onCreate(Bundle savedInstanceState) { super.onCreate(savedInstanceState); PermissionMonitor.addListener(permissionCallback);
        // ADJUST_RESIZE shrinks the window when the keyboard opens, so the ScrollView can bring
        // the numeric fields into view.
        ViewUtils.setupWindow(this); ViewUtils.applyTransition(this); getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE |
            WindowManager.LayoutParams.SOFT_INPUT_STATE_UNSPECIFIED);
        // The background view goes first so that it draws underneath the scrolling content.
        FrameLayout root = new FrameLayout(this); root.addView(new BackgroundView(this), new FrameLayout.LayoutParams(
            ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        // fillViewport stretches short content to the full height, and clipToPadding false lets
        // content scroll under the inset padding set later.
        ScrollView scroll = new ScrollView(this); scroll.setFillViewport(true); scroll.setVerticalScrollBarEnabled(false);
        scroll.setOverScrollMode(View.OVER_SCROLL_NEVER); scroll.setClipToPadding(false); scroll.setFocusableInTouchMode(true);
        // Giving the ScrollView focus ahead of its children, together with scroll.requestFocus()
        // after setup, keeps the EditTexts from taking focus and opening the keyboard at launch.
        scroll.setDescendantFocusability(ViewGroup.FOCUS_BEFORE_DESCENDANTS); FrameLayout scrollContent = new FrameLayout(this);
        // Content width is min(700dp, screen width), centred. For example, a phone 1080px wide at
        // density 2.625 gives 700dp = 1837px, so the content fills all 1080px; only wider screens
        // get side margins.
        scroll.addView(scrollContent); root.addView(scroll); LinearLayout content = new LinearLayout(this); content.setOrientation(
            LinearLayout.VERTICAL); content.setPadding(ViewUtils.dp(this, 24), ViewUtils.dp(this, 18), ViewUtils.dp(this, 24),
            ViewUtils.dp(this, 24)); scrollContent.addView(content, new FrameLayout.LayoutParams(Math.min(ViewUtils.dp(this, 700),
            getResources().getDisplayMetrics().widthPixels), ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.TOP | Gravity.CENTER_HORIZONTAL));
        // requestApplyInsets forces a first inset dispatch, so the listener pads the ScrollView
        // before the first frame.
        setContentView(root); root.setOnApplyWindowInsetsListener(new InsetsListener(scroll, 0x1)); root.requestApplyInsets();

        LinearLayout topBar = new LinearLayout(this); topBar.setGravity(Gravity.CENTER_VERTICAL); topBar.setMinimumHeight(
            ViewUtils.dp(this, 48)); LinearLayout back = new LinearLayout(this); back.setGravity(Gravity.CENTER_VERTICAL);
        // The back control has no left padding, so its icon lines up with the 24dp content edge
        // while still offering a 12dp touch margin on the other sides.
        back.setPadding(0, ViewUtils.dp(this, 12), ViewUtils.dp(this, 12), ViewUtils.dp(this, 12));
        back.addView(new IconView(this, "back", 0xff3e654c), new LinearLayout.LayoutParams(ViewUtils.dp(this, 22),
            ViewUtils.dp(this, 22))); TextView backText = ViewUtils.createText(this, "返回", 16, 0xff3e654c, true);
        backText.setPadding(ViewUtils.dp(this, 6), 0, 0, 0); back.addView(backText);
        // Weight 1 lets the back control take the free width, which pushes the version badge to
        // the right end of the bar.
        topBar.addView(back, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
        back.setOnTouchListener(new PressFeedbackListener());
        back.setOnClickListener(new ActivityClickListener(this, 0x1));
        TextView version = ViewUtils.createText(this, "示例DFM美化 1.0", 11, 0xff73786d, true);
        version.setPadding(ViewUtils.dp(this, 12), ViewUtils.dp(this, 7), ViewUtils.dp(this, 12), ViewUtils.dp(this, 7)); ViewUtils.applyBackground(
            version, 0xffe8eadf, 20, false); topBar.addView(version); content.addView(topBar);

        TextView title = ViewUtils.createText(this, "Shizuku 连接", 35, 0xff252923, true);
        title.setLetterSpacing(-0.035f); addWithTopMargin(content, title, 18);
        addWithTopMargin(content, ViewUtils.createText(this, "首次使用请先配对，已启动可直接连接", 14, 0xff73786d, false), 8);
        // The status card stacks the manager row, a status pill and the connect and pair buttons;
        // updateUi rewrites all of their texts.
        LinearLayout statusSection = newSectionLayout(); LinearLayout managerRow = new LinearLayout(this);
        managerRow.setGravity(Gravity.CENTER_VERTICAL); FrameLayout icon = new FrameLayout(this);
        ViewUtils.applyBackground(icon, 0xffe7ebdf, 15, false); icon.addView(new IconView(this, "link", 0xff3e654c),
            new FrameLayout.LayoutParams(ViewUtils.dp(this, 24), ViewUtils.dp(this, 24), Gravity.CENTER));
        managerRow.addView(icon, new LinearLayout.LayoutParams(ViewUtils.dp(this, 44), ViewUtils.dp(this, 44)));
        titleText = ViewUtils.createText(this, "Shizuku", 21, 0xff252923, true); LinearLayout.LayoutParams titleParams =
            new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1); titleParams.leftMargin = ViewUtils.dp(this,
            14); managerRow.addView(titleText, titleParams); statusSection.addView(managerRow); statusText = ViewUtils.createText(this, "",
            13, 0xff3e654c, true); statusText.setPadding(ViewUtils.dp(this, 12), ViewUtils.dp(this, 9), ViewUtils.dp(this, 12),
            ViewUtils.dp(this, 9)); ViewUtils.applyBackground(statusText, 0x99e8f2ff, 15, false); addWithTopMargin(statusSection, statusText, 16);
        // The labels given here are only initial values; updateUi relabels, enables or hides these
        // buttons on every refresh.
        connectButton = addButton(statusSection, "连接 Shizuku", true, new ConnectionActionTask(this, 0x4));
        pairButton = addButton(statusSection, "首次配对", false, new ConnectionActionTask(this, 0x5));
        addWithTopMargin(content, statusSection, 24); LinearLayout progressSection = newSectionLayout();
        pairingStatusText = ViewUtils.createText(this, "", 14, 0xff73786d, false); progressSection.addView(pairingStatusText);
        // The horizontal style is needed for determinate progress. updateUi switches the bar to
        // indeterminate whenever PairingService.progress is negative.
        progressBar = new ProgressBar(this, null, android.R.attr.progressBarStyleHorizontal); progressBar.setProgressTintList(
            ColorStateList.valueOf(0xff3e654c)); progressBar.setIndeterminateTintList(ColorStateList.valueOf(0xff3e654c));
        progressBar.setProgressBackgroundTintList(ColorStateList.valueOf(0xffdfe8f5)); LinearLayout.LayoutParams progressParams =
            new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewUtils.dp(this, 4));
        // The cancel button and progress bar are visible only while PairingService.running is
        // true.
        progressParams.topMargin = ViewUtils.dp(this, 14); progressSection.addView(progressBar, progressParams); cancelButton =
            addButton(progressSection, "取消操作", false, new ConnectionActionTask(this, 0x6)); addWithTopMargin(content,
            progressSection, 16); LinearLayout toolsSection = newSectionLayout(); addInfoRow(toolsSection, "连接帮助", "shield");
        addButton(toolsSection, "无线调试设置", false, new ConnectionActionTask(this, 0x7));
        addButton(toolsSection, "唤醒 Shizuku 管理器并连接", false, new ConnectionActionTask(this, 0x8));
        addWithTopMargin(toolsSection, ViewUtils.createText(this, "连接失败时，先打开 Shizuku 再重试。ZUI 等系统需允许 Shizuku 自启动和后台运行。",
            12, 0xff73786d, false), 12); addButton(toolsSection, "复制连接诊断", false, new ConnectionActionTask(this, 0x9));
        addButton(toolsSection, "手动输入配对信息", false, new ConnectionActionTask(this, 0xa));
        addButton(toolsSection, "找不到设备？备用连接", false, new ConnectionActionTask(this, 0xb)); addWithTopMargin(content,
            toolsSection, 16);

        // Starts hidden. Its visibility is saved in onSaveInstanceState and restored in onCreate.
        pairDetailsLayout = newSectionLayout(); pairDetailsLayout.setVisibility(View.GONE); addInfoRow(pairDetailsLayout, "首次配对信息",
            "link"); addWithTopMargin(pairDetailsLayout, ViewUtils.createText(this, "1. 开启系统无线调试。\n2. 点“使用配对码配对设备”，保持窗口打开。\n3. 在通知栏输入六位配对码，或填写下方信息。\n\n重新配对时请使用新窗口里的端口和配对码。",
            13, 0xff73786d, false), 8);
        // Fixed view ids let the framework save and restore typed text across recreation. Length
        // caps are 5 digits for ports (up to 65535) and 6 for the pairing code.
        pairingPortInput = addInputField(pairDetailsLayout, "配对窗口里的配对端口", 0x1020101, 5); pairingCodeInput = addInputField(
            pairDetailsLayout, "六位配对码", 0x1020102, 6); pairAndStartButton = addButton(pairDetailsLayout, "配对并启动", true,
            new ConnectionActionTask(this, 0)); addWithTopMargin(content, pairDetailsLayout, 16);

        // Same pattern as the pairing card: hidden at first, visibility kept in the Bundle, and
        // the port field has its own fixed id.
        connectionDetailsLayout = newSectionLayout(); connectionDetailsLayout.setVisibility(View.GONE); addInfoRow(
            connectionDetailsLayout, "手动连接端口", "layers"); addWithTopMargin(connectionDetailsLayout, ViewUtils.createText(this,
            "适用于自动发现失败且已完成配对。打开无线调试首页，在“IP 地址和端口”中找到冒号后的连接端口，填入下方。\n\n连接端口与六位配对码窗口的端口不同；关闭无线调试或重启后，请重新查看当前端口。",
            13, 0xff73786d, false), 8); connectionPortInput = addInputField(connectionDetailsLayout, "无线调试首页的连接端口",
            0x1020103, 5); usePortButton = addButton(connectionDetailsLayout, "使用当前端口连接", true,
            new ConnectionActionTask(this, 0x3)); addWithTopMargin(content, connectionDetailsLayout, 16); addWithTopMargin(
            content, ViewUtils.createText(this, "安装、首次配对及授权需在系统中确认。Root 或 ADB 启动的 Shizuku 已运行时，可直接连接。",
            12, 0xff73786d, false), 22); if (savedInstanceState != null) { installPending = savedInstanceState.getBoolean("install");
            // Restore runs before updateUi, so the first refresh already reflects the saved flags.
            autoInstall = savedInstanceState.getBoolean("autoInstall"); permissionAsked = savedInstanceState.getBoolean("asked");
            notificationPair = savedInstanceState.getBoolean("notificationPair"); boolean waiting = savedInstanceState.getBoolean(
                "managerWaiting"); boolean departed = savedInstanceState.getBoolean("managerDeparted"); managerState.waiting = waiting;
            // departed is restored only together with waiting. For example, saved waiting=false
            // and departed=true gives departed=false, so onResume cannot act on a stale return.
            managerState.departed = waiting && departed; pairDetailsLayout.setVisibility(savedInstanceState.getBoolean(
                "pairDetails") ? View.VISIBLE : View.GONE); connectionDetailsLayout.setVisibility(savedInstanceState.getBoolean(
                "connectionDetails") ? View.VISIBLE : View.GONE); } scroll.requestFocus(); updateUi();
        // The fade-and-rise entrance (14dp over 400ms) plays only on a fresh start, and is skipped
        // when the system has animations disabled.
        if (savedInstanceState == null && ValueAnimator.areAnimatorsEnabled()) { content.setAlpha(0f);
            content.setTranslationY(ViewUtils.dp(this, 14)); content.animate().alpha(1f).translationY(0f).setDuration(400)
                .setInterpolator(ViewUtils.interpolator).start(); }
    }
    /**
     * Clearing permissionAsked on each resume unlocks the connect button after the user returns
     * from a system prompt.
     */
    @Override public final void onResume() { super.onResume(); permissionAsked = false; handler.removeCallbacks(refreshRunnable);
        // Finishes a deferred install once the user has granted install permission in settings;
        // the flag is cleared first so this happens only once.
        handler.post(refreshRunnable); if (installPending && getPackageManager().canRequestPackageInstalls()) {
            installPending = false; installManager(); }
        // Back from the Shizuku manager: continue connecting unless another task is busy.
        if (managerState.waiting && managerState.departed) { managerState.waiting = false; managerState.departed = false;
            // The lifecycle check avoids starting work from an activity that is going away. The
            // message then tells apart a running file task from a running pairing task.
            if (isDestroyed() || isFinishing()) return; if (!ImportService.running && !AccessMode.running.get() &&
                !PairingService.running) { tryAutoConnect(false); return; } showMessage(ImportService.running ||
                AccessMode.running.get() ? "游戏文件任务正在进行；完成后点击连接，不会自动调整连接。" : "连接任务正在进行，请稍候。"); }
    }
    /**
     * Any pause while waiting counts as having left for the manager, which makes the next onResume
     * try to connect.
     */
    @Override public final void onPause() { if (managerState.waiting) managerState.departed = true; handler.removeCallbacks(
        refreshRunnable); super.onPause(); }
    @Override public final void onDestroy() { handler.removeCallbacksAndMessages(null); executor.shutdownNow();
        PermissionMonitor.removeListener(permissionCallback); super.onDestroy(); }
    /**
     * Only request code 0x5 with notificationPair set reaches discovery. The flag is cleared
     * first, so a repeated result does not start discovery again.
     */
    @Override public final void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults); if (requestCode == 0x5 && notificationPair) {
            notificationPair = false; startDiscovery(); } }
    /**
     * Saves every flag restored in onCreate plus the visibility of the two optional cards; the key
     * names must match the ones read there.
     */
    @Override public final void onSaveInstanceState(Bundle outState) { super.onSaveInstanceState(outState); outState.putBoolean(
        "install", installPending); outState.putBoolean("autoInstall", autoInstall); outState.putBoolean("asked",
        permissionAsked); outState.putBoolean("notificationPair", notificationPair); outState.putBoolean("managerWaiting",
        managerState.waiting); outState.putBoolean("managerDeparted", managerState.departed); outState.putBoolean("pairDetails",
        pairDetailsLayout.getVisibility() == View.VISIBLE); outState.putBoolean("connectionDetails", connectionDetailsLayout
        .getVisibility() == View.VISIBLE); }
    /**
     * The transition is applied after super.finish() so that it replaces the default exit
     * animation.
     */
    @Override public final void finish() { super.finish(); ViewUtils.applyTransition(this); }

    /**
     * Checks run in priority order: a pending manager trip, an already-working connection (which
     * just closes the screen), a missing install, a busy file task, a busy pairing task, a
     * sleeping manager when allowOpen is true, and a running service that needs authorization.
     * Only if none applies does it send "connect" to PairingService.
     */
    public final void tryAutoConnect(boolean allowOpen) {
        if (managerState.waiting) return; if (isManagerRunning()) { finish(); return; }
        if (!isManagerInstalled()) { installManager(); return; } if (ImportService.running || AccessMode.running.get()) { showMessage("游戏文件任务正在进行，请完成后再调整连接。");
            return; } if (PairingService.running) return; if (allowOpen && PairingService.managerSleeping) { openManager();
            // An exception from the service check is treated as the service not running.
            return; } boolean running = false; try { running = PermissionMonitor.isServiceRunning(); } catch (Exception ignored) { }
        // With the service up and status code 0x2, task 0x1 is queued on the executor at most once
        // until permissionAsked is reset.
        if (running && DirectoryAccess.currentStatus(this).code == 0x2) { if (permissionAsked) return; permissionAsked = true;
            executor.execute(new ConnectionActionTask(this, 0x1)); return; } startPairingService(new Intent(this, PairingService.class)
            .setAction("connect"));
    }
    /**
     * getApplicationInfo throws when the package is absent, which returns false; an installed but
     * disabled package also counts as not installed.
     */
    public final boolean isManagerInstalled() { try { return getPackageManager().getApplicationInfo("moe.shizuku.privileged.api",
        0).enabled; } catch (Exception e) { return false; } }
    /**
     * Needs both a status code of 0x4 or 0x5 and a live ShizukuBridge connection; any exception
     * counts as not running.
     */
    public final boolean isManagerRunning() { try { int code = DirectoryAccess.currentStatus(this).code; return (code == 0x4 || code == 0x5) &&
        ShizukuBridge.isConnected(); } catch (Exception e) { return false; } }
    /**
     * Works in three stages. With no downloaded APK it starts the "download" action and sets
     * autoInstall. Without install permission it opens the per-app unknown-sources screen and sets
     * installPending. Otherwise it opens the system installer.
     */
    public final void installManager() { if (!new File(getFilesDir(), "shizuku.apk").isFile()) { autoInstall = true;
            startPairingService(new Intent(this, PairingService.class).setAction("download")); return; } if (!getPackageManager()
            .canRequestPackageInstalls()) { installPending = true; try { startActivity(new Intent(
                android.provider.Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES, android.net.Uri.parse("package:" + getPackageName())));
            } catch (Exception e) { installPending = false; showMessage("请在系统设置允许 示例DFM美化 安装应用，再点击安装。"); } return; }
        // The APK is passed through this app's content URI with a read grant, so the installer can
        // open it without direct file access.
        installPending = false; try { startActivity(new Intent(Intent.ACTION_VIEW).setDataAndType(android.net.Uri.parse(
            "content://" + getPackageName() + ".download/shizuku.apk"), "application/vnd.android.package-archive")
            .addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)); } catch (Exception e) { showMessage(
            "无法打开系统安装器，请重新下载或从官方渠道安装 Shizuku。"); } }
    /**
     * Busy file tasks produce a message; a running pairing, a pending permission request or an
     * existing manager trip return silently.
     */
    public final void openManager() { if (ImportService.running || AccessMode.running.get()) { showMessage(
            "游戏文件任务正在进行，请完成后再调整连接。"); return; } if (PairingService.running || permissionAsked || managerState
            .waiting) return; try { android.content.Intent intent = getPackageManager().getLaunchIntentForPackage(
            "moe.shizuku.privileged.api"); if (intent == null) throw new android.content.ActivityNotFoundException();
            // waiting is set before startActivity so that the following onPause marks departed. If
            // launching fails, the catch clears both flags, so no false return is detected.
            if (managerState.waiting) return; managerState.waiting = true; managerState.departed = false;
            startActivity(intent); showMessage("已打开 Shizuku 管理器。返回 示例DFM美化 后会继续连接；ZUI 等系统请允许 Shizuku 自启动和后台运行。"); }
        catch (Exception e) { managerState.waiting = false; managerState.departed = false; showMessage(
            "无法打开 Shizuku 管理器。请从桌面打开，确认服务正在运行，再返回 示例DFM美化 连接。"); } }
    /**
     * While pairing is already running, only a "pair" intent gets through, and only when
     * PairingService.canRetry() allows it. Every other action is dropped without a message.
     */
    public final void startPairingService(Intent intent) { if (ImportService.running || AccessMode.running.get()) { showMessage(
            "游戏文件任务正在进行，请完成后再调整连接。"); return; } if (PairingService.running && (!"pair".equals(intent.getAction()) ||
            !PairingService.canRetry())) return; try { startForegroundService(intent); } catch (Exception e) { showMessage(
            "无法启动连接任务，请保持 示例DFM美化 在前台后重试。"); } }
    /**
     * Both fields are cleared so an old port or code is not reused. Discovery is started before
     * the settings screen opens.
     */
    public final void startDiscovery() { pairingPortInput.setText(""); pairingCodeInput.setText(""); startPairingService(new Intent(this,
        PairingService.class).setAction("discover")); openWirelessDebugSettings(); }
    /**
     * Reads the status, install state, service state and the saved "paired" preference fresh on
     * every call, then derives all texts from them.
     */
    public final void updateUi() { if (pairingStatusText == null) return; StatusInfo status = DirectoryAccess.currentStatus(this);
        boolean installed = isManagerInstalled(); boolean serviceRunning = false;
        try { serviceRunning = PermissionMonitor.isServiceRunning(); } catch (Exception ignored) { } boolean managerRunning = isManagerRunning();
        boolean running = PairingService.running; boolean initializing = status.code == 0x6; boolean needsAuthorization = status.code ==
            0x2; boolean paired = getSharedPreferences("wireless", Context.MODE_PRIVATE).getBoolean("paired", false);
        // The nested conditionals put install first, then a live connection, then the service
        // states by status code (0x6, 0x2, 0x3), then a saved pairing. For example, installed, not
        // connected, service running and code 0x2 selects the authorization step.
        setTextIfChanged(titleText, !installed ? "安装 Shizuku 后即可连接" : "Shizuku 连接"); String state = !installed ? "第 1 步 · 安装" :
            managerRunning ? "已连接 · 可以导入" : serviceRunning && initializing ? "正在检查服务与授权" : serviceRunning && needsAuthorization ?
            "第 3 步 · 需要授权" : serviceRunning && status.code == 0x3 ? status.title : serviceRunning ? "服务已运行 · 等待后台连接" :
            paired ? "已保存配对 · 服务未启动" : "第 2 步 · 首次配对"; String stateText = running ? PairingService.stage == 0x2 ?
            "等待输入配对码" : PairingService.stage == 0x1 ? "正在查找配对窗口" : "正在处理连接" : state;
        // PairingService.message wins unless the connection is live and idle, or an idle stage 0x6
        // swaps in a stopped-service hint. Only an empty result falls back to the status-based
        // guidance.
        setTextIfChanged(statusText, stateText); String guideText = PairingService.message; if (managerRunning && !running)
            guideText = "已连接。返回选择游戏即可导入，下次会优先使用当前连接。"; else if (!running && PairingService.stage == 0x6)
            guideText = serviceRunning ? "Shizuku 服务仍在运行，请点击“连接 Shizuku”恢复后台连接。" :
            "Shizuku 已停止。开启无线调试后点击连接，已保存的配对通常无需重复。"; if (guideText.isEmpty()) guideText = !installed ?
            "先安装官方 Shizuku；安装完成后，按这里显示的下一步操作。" : serviceRunning && initializing ? status.detail :
            serviceRunning && needsAuthorization ? "点击“授权并连接”，在系统弹窗中允许 示例DFM美化。" : serviceRunning && status.code == 0x3 ? status.detail :
            serviceRunning ? "检测到已运行的 Shizuku，点击连接即可，Root 或 ADB 启动均可。" : paired ?
            "配对已保存。保持 Wi-Fi 和无线调试开启，点击连接；重启或关闭无线调试后端口可能改变，会重新发现。" :
            "首次使用先完成一次系统配对；已有运行的 Shizuku 可以直接连接。";
        // Label priority: busy pairing, a pending manager trip, a pending permission, a missing
        // install (download or install depending on whether the APK file exists), a live
        // connection, a sleeping manager, and then the service states.
        setTextIfChanged(pairingStatusText, guideText); setTextIfChanged(connectButton, running ? "正在处理…" : managerState.waiting ?
            "等待从 Shizuku 返回…" : permissionAsked ? "等待系统授权…" : !installed ? new File(getFilesDir(), "shizuku.apk").isFile() ?
            "安装 Shizuku" : "下载并安装 Shizuku" : managerRunning ? "返回并继续" : PairingService.managerSleeping ?
            "唤醒 Shizuku 管理器并连接" : serviceRunning && initializing ? "检查并连接" : serviceRunning && needsAuthorization ? "授权并连接" : "连接 Shizuku");
        // A running file task disables connecting unless the connection is already live, in which
        // case the button only leads back.
        connectButton.setEnabled(!running && !permissionAsked && !managerState.waiting && (!AccessMode.running.get() &&
            !ImportService.running || managerRunning)); setTextIfChanged(pairButton, PairingService.canRetry() && running ?
            "打开配对窗口" : paired ? "重新配对" : "首次配对"); pairButton.setVisibility(installed && !managerRunning ?
            View.VISIBLE : View.GONE); pairButton.setEnabled(!ImportService.running && (!running || PairingService.canRetry()));
        // The progress bar shows a value only when PairingService.progress is zero or more; a
        // negative value makes it spin instead.
        cancelButton.setVisibility(running ? View.VISIBLE : View.GONE); progressBar.setVisibility(running ? View.VISIBLE : View.GONE);
        // The saved port is prefilled only into an empty field when it is positive, so text the
        // user typed is never overwritten.
        progressBar.setIndeterminate(PairingService.progress < 0); if (PairingService.progress >= 0) progressBar.setProgress(
            PairingService.progress); pairAndStartButton.setEnabled(installed && !ImportService.running && (!running ||
            PairingService.canRetry())); usePortButton.setEnabled(installed && !running && !ImportService.running); int port =
            PairingService.savedPort(); if (pairingPortInput.getText().length() == 0 && port > 0) pairingPortInput.setText(
            String.valueOf(port)); if (autoInstall && !running && PairingService.stage == 0xa) { autoInstall = false;
            // Running installManager here completes the download-then-install chain.
            // permissionAsked is also dropped once the service stops, so the button does not stay
            // locked.
            installManager(); } if (permissionAsked && !serviceRunning) permissionAsked = false; }
    /**
     * Skips setText when the text is unchanged, which avoids needless relayouts on every periodic
     * refresh.
     */
    public static void setTextIfChanged(TextView view, String text) { if (!text.contentEquals(view.getText()))
        view.setText(text); }

    /**
     * Opens the wireless-debugging page by its action string, and falls back to developer options
     * when that page is missing.
     */
    public final void openWirelessDebugSettings() {
        // Only ActivityNotFoundException leads to the fallback; if the fallback also fails, a
        // message names the settings path.
        try { startActivity(new Intent("android.settings.WIRELESS_DEBUGGING_SETTINGS")); } catch (
            android.content.ActivityNotFoundException e) { try { startActivity(new Intent(
            android.provider.Settings.ACTION_APPLICATION_DEVELOPMENT_SETTINGS)); } catch (Exception ignored) {
                showMessage("无法直接打开设置，请到系统“开发者选项 → 无线调试”。"); } }
    }
    /**
     * Adds a label carrying the hint text, then a single-line numeric field capped at maxLength
     * characters, with a focused and a default background.
     */
    public final EditText addInputField(LinearLayout parent, String hint, int id, int maxLength) {
        TextView label = ViewUtils.createText(this, hint, 12, 0xff73786d, true); addWithTopMargin(parent, label, 15); EditText input =
            new EditText(this); input.setId(id); input.setHint(hint); input.setSingleLine(true);
        input.setInputType(android.text.InputType.TYPE_CLASS_NUMBER); input.setFilters(new android.text.InputFilter[]{ new
            android.text.InputFilter.LengthFilter(maxLength) }); input.setTextSize(17); input.setTextColor(0xff252923);
        input.setHintTextColor(0xff93a1b4); input.setTypeface(Typeface.create("sans-serif", Typeface.NORMAL)); input.setPadding(
            ViewUtils.dp(this, 16), ViewUtils.dp(this, 15), ViewUtils.dp(this, 16), ViewUtils.dp(this, 15));
        // A StateListDrawable uses the first state that matches, so the focused entry must be
        // added before the empty default state, which matches everything.
        input.setSelectAllOnFocus(true); input.setMinHeight(ViewUtils.dp(this, 54)); input.setImeOptions(
            EditorInfo.IME_ACTION_NEXT); StateListDrawable fieldBackground = new StateListDrawable(); GradientDrawable focused =
            ViewUtils.roundRect(this, 0xf8ffffff, 17); focused.setStroke(ViewUtils.dp(this, 1), 0x7d0879f9); fieldBackground.addState(
            new int[]{ android.R.attr.state_focused }, focused); GradientDrawable normal = ViewUtils.roundRect(this, 0xadebf2fc, 17);
        normal.setStroke(ViewUtils.dp(this, 1), 0xc5ffffff); fieldBackground.addState(new int[0], normal); input.setBackground(
            fieldBackground); addWithTopMargin(parent, input, 7); return input;
    }
    /**
     * Wireless debugging runs only over Wi-Fi, so pairing needs a connected Wi-Fi network (it need
     * not reach the internet).
     */
    public final boolean canStartPairing() { android.net.ConnectivityManager manager = getSystemService(
        android.net.ConnectivityManager.class); android.net.NetworkCapabilities caps = manager.getNetworkCapabilities(
        manager.getActiveNetwork()); return caps != null && caps.hasTransport(android.net.NetworkCapabilities.TRANSPORT_WIFI); }
    /**
     * Puts the Wi-Fi and wireless-debugging requirement into the shared message and refreshes the
     * screen.
     */
    public final void explainPairingRequirements() { showMessage(
        "无线调试需要连接 Wi-Fi（无需能上网）。请连接 Wi-Fi 并在开发者选项中开启无线调试，再点击配对。"); }
    // A new message ends the stopped hint of an idle stage 0x6, which would otherwise hide it.
    public final void showMessage(String message) { PairingService.message = message; if (!PairingService.running &&
        PairingService.stage == 0x6) PairingService.stage = 0; updateUi(); }
    /**
     * Each section is a vertical card with 22dp padding and a 28 corner radius.
     */
    public final LinearLayout newSectionLayout() { LinearLayout section = new LinearLayout(this); section.setOrientation(
        LinearLayout.VERTICAL); section.setPadding(ViewUtils.dp(this, 22), ViewUtils.dp(this, 22), ViewUtils.dp(this, 22),
        ViewUtils.dp(this, 22)); ViewUtils.applyCard(section, 28, false); return section;
    }
    /**
     * A heading row: a 44dp tinted tile holding a 24dp icon, followed by the title, which takes
     * the remaining width with a 14dp gap.
     */
    public final void addInfoRow(LinearLayout parent, String title, String icon) { LinearLayout row = new LinearLayout(this);
        row.setGravity(Gravity.CENTER_VERTICAL); FrameLayout mark = new FrameLayout(this); ViewUtils.applyBackground(mark, 0xffe7ebdf, 15,
            false); mark.addView(new IconView(this, icon, 0xff3e654c), new FrameLayout.LayoutParams(ViewUtils.dp(
            this, 24), ViewUtils.dp(this, 24), Gravity.CENTER)); row.addView(mark, new LinearLayout.LayoutParams(ViewUtils.dp(
            this, 44), ViewUtils.dp(this, 44))); TextView text = ViewUtils.createText(this, title, 20, 0xff252923, true);
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1);
        params.leftMargin = ViewUtils.dp(this, 14); row.addView(text, params); parent.addView(row);
    }
    /**
     * Buttons are full width, 54dp high and spaced 12dp from the view above. The click is routed
     * through ClickAction with mode 0x1 rather than running the action directly.
     */
    public final Button addButton(LinearLayout parent, String text, boolean primary, Runnable action) {
        Button button = ViewUtils.createButton(this, text, primary); LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
            ViewGroup.LayoutParams.MATCH_PARENT, ViewUtils.dp(this, 54)); params.topMargin = ViewUtils.dp(this, 12);
        parent.addView(button, params); button.setOnClickListener(new ClickAction(action, 0x1)); return button;
    }
    /**
     * Adds the child at full width and wrapped height, converting the top margin from dp to
     * pixels.
     */
    public final void addWithTopMargin(LinearLayout parent, View child, int topDp) { LinearLayout.LayoutParams params =
        new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        params.topMargin = ViewUtils.dp(this, topDp); parent.addView(child, params); }
}
