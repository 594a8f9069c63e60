/*
 * Builds, entirely in code, a scrolling screen where the user picks how the app reaches game
 * directories: Shizuku, Root, SAF directory grants, Data direct file access or driver access.
 * onCreate lays out one card per method and stores the status texts and buttons in fields; button
 * clicks go through AccessAction objects. refreshStatus then rewrites those texts and enabled
 * states from AccessMode, DirectoryAccess and this activity's scan flags. startDirectoryScan hands
 * a RootCheckTask to a single-thread executor, guarded by the checking flag and timed by
 * checkDeadline. refreshTask is posted while the activity is resumed, and onDestroy cancels
 * pending callbacks, queued tasks and the worker thread.
 */
package com.Evdenia;

import android.animation.ValueAnimator;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.res.ColorStateList;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.view.Gravity;
import android.view.View;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.ScrollView;
import android.widget.TextView;

import app.saf.AccessAction;
import app.saf.AccessMode;
import app.saf.ActivityClickListener;
import app.saf.BackgroundView;
import app.saf.ClickAction;
import app.saf.ClickDispatcher;
import app.saf.DirectoryAccess;
import app.saf.DirectoryList;
import app.saf.GameDirUtil;
import app.saf.GameEntry;
import app.saf.IconView;
import app.saf.InsetsListener;
import app.saf.PressFeedbackListener;
import app.saf.RefreshRunnable;
import app.saf.RootCheckTask;
import app.saf.StatusInfo;
import app.saf.ViewUtils;

import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public final class AccessActivity extends Activity {
    /**
     * Fixed to 0 by the static initializer below.
     */
    public static final int DEFAULT_MODE;

    /**
     * Main-thread handler that carries refreshTask; onDestroy clears every callback and message on
     * it at once by passing null.
     */
    public final Handler mainHandler = new Handler(Looper.getMainLooper());
    /**
     * A single thread means scans run one at a time, in the order they were submitted; onDestroy
     * shuts it down with shutdownNow.
     */
    public final ExecutorService executor = Executors.newSingleThreadExecutor();
    /**
     * Indexed by mode number: refreshStatus treats index i as the button for AccessMode mode i, so
     * 0 is Shizuku, 1 Root, 2 SAF, 3 Data direct and 4 driver, matching the assignments in
     * onCreate.
     */
    public final Button[] actionButtons = new Button[5];
    /**
     * Cleared in onDestroy; startDirectoryScan checks it so no scan starts after the executor has
     * been shut down.
     */
    public boolean active = true;
    /**
     * When set, refreshStatus replaces the driver status with a retry prompt, unless a re-check is
     * running.
     */
    public boolean driverCheckFailed;
    /**
     * When set, refreshStatus shows a retry prompt for Data direct instead of the directory
     * description.
     */
    public boolean dataCheckFailed;
    /**
     * When set, refreshStatus shows a retry prompt in the SAF status, ahead of any directory
     * count.
     */
    public boolean dirCheckFailed;
    /**
     * Read once into a local in onDestroy and interrupted if it is non-null.
     */
    public Thread workerThread;
    /**
     * Posted to mainHandler in onResume and removed in onPause.
     */
    public final RefreshRunnable refreshTask = new RefreshRunnable(this, 0);
    public TextView modeLabel;
    public TextView modeDescription;
    public TextView hintText;
    public TextView shizukuStatus;
    public TextView shizukuDetail;
    public Button shizukuSettingsButton;
    public ProgressBar rootProgress;
    public TextView rootStatus;
    public TextView rootDetail;
    public TextView safStatus;
    public TextView dataStatus;
    public TextView driverStatus;
    public Button driverRecheckButton;
    public Button refreshButton;
    public Button safPickButton;
    public Button dataEnableButton;
    public Button driverEnableButton;
    public LinearLayout safPanel;
    public LinearLayout dataPanel;
    public LinearLayout driverPanel;
    /**
     * Null until a scan supplies a result; refreshStatus uses null to show the "checking" text and
     * reads count for the SAF status.
     */
    public DirectoryList safDirInfo;
    public DirectoryList driverDirInfo;
    public DirectoryList dataDirInfo;
    /**
     * True from startDirectoryScan onward; it blocks a second scan and disables the refresh and
     * re-check buttons.
     */
    public boolean checking;
    /**
     * Records whether the running scan was started as a re-check, so only the driver texts switch
     * to the re-check wording.
     */
    public boolean rechecking;
    public boolean resumed;
    /**
     * Elapsed-realtime timestamp set 30 seconds after a scan starts; onResume and the permission
     * result reset it to 0.
     */
    public long checkDeadline;

    static {
        DEFAULT_MODE = 0;
    }

    /**
     * Strips a leading "ERROR" line and trims, then picks a message. Any mention of "No such file"
     * or "error=2" means su was not found. Otherwise a timeout, or an empty or "OK" remainder,
     * gets its own retry message, and anything else is returned capped at 240 characters. For
     * example, "ERROR\nPermission denied" becomes "Permission denied".
     */
    public static String describeRootError(String err) {
        String message = err.replaceFirst("^ERROR\\n", "").trim();
        if (!message.contains("No such file") && !message.contains("error=2")) {
            if (message.contains("超时"))
                return "Root 检测超时。请在 Root 管理器允许 示例工具 后重试。";
            if (message.isEmpty() || message.startsWith("OK"))
                return "未确认超级用户 UID 0，请在 Root 管理器允许 示例工具 后重试。";
            return message.length() > 240 ? message.substring(0, 240) : message;
        }
        return "此设备未提供 Root 权限（找不到 su）。请使用其他访问方式。";
    }

    /**
     * contentEquals compares against the text currently shown, so the repeated calls from
     * refreshStatus skip setText when nothing changed.
     */
    public static void setTextIfChanged(TextView view, String text) {
        if (!text.contentEquals(view.getText())) view.setText(text);
    }

    public final void addWithTopMargin(LinearLayout parent, View view, int margin) {
        // -1 and -2 are MATCH_PARENT and WRAP_CONTENT: full parent width, natural height; the
        // margin is given in dp and converted here.
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(-1, -2);
        lp.topMargin = ViewUtils.dp(this, margin);
        parent.addView(view, lp);
    }

    @Override
    public final void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Window setup and the transition run before any view is built; finish runs the same
        // transition call when leaving.
        ViewUtils.setupWindow(this);
        ViewUtils.applyTransition(this);
        FrameLayout root = new FrameLayout(this);
        // BackgroundView fills the root frame and sits under the ScrollView, which is added after
        // it.
        root.addView(new BackgroundView(this), new FrameLayout.LayoutParams(-1, -1));
        ScrollView scrollView = new ScrollView(this);
        scrollView.setFillViewport(true);
        scrollView.setVerticalScrollBarEnabled(false);
        scrollView.setOverScrollMode(View.OVER_SCROLL_NEVER);
        scrollView.setClipToPadding(false);
        FrameLayout scrollContent = new FrameLayout(this);
        scrollView.addView(scrollContent);
        root.addView(scrollView);
        LinearLayout content = new LinearLayout(this);
        content.setOrientation(LinearLayout.VERTICAL);
        content.setPadding(ViewUtils.dp(this, 24), ViewUtils.dp(this, 18), ViewUtils.dp(this, 24), ViewUtils.dp(this, 28));
        // Content width is the smaller of 700 dp and the screen width, centred horizontally. On a
        // 1080 px screen at density 3, 700 dp is 2100 px, so the column is 1080 px wide.
        scrollContent.addView(content, new FrameLayout.LayoutParams(Math.min(ViewUtils.dp(this, 700), getResources().getDisplayMetrics().widthPixels), -2, Gravity.TOP | Gravity.CENTER_HORIZONTAL));
        setContentView(root);
        // Window insets are handed to InsetsListener together with the ScrollView;
        // requestApplyInsets makes them arrive now rather than on the next change.
        root.setOnApplyWindowInsetsListener(new InsetsListener(scrollView, 0));
        root.requestApplyInsets();
        LinearLayout header = new LinearLayout(this);
        header.setGravity(Gravity.CENTER_VERTICAL);
        header.setMinimumHeight(ViewUtils.dp(this, 48));
        LinearLayout back = new LinearLayout(this);
        back.setGravity(Gravity.CENTER_VERTICAL);
        back.setPadding(0, ViewUtils.dp(this, 12), ViewUtils.dp(this, 12), ViewUtils.dp(this, 12));
        back.addView(new IconView(this, "back", -12688052), new LinearLayout.LayoutParams(ViewUtils.dp(this, 22), ViewUtils.dp(this, 22)));
        TextView backLabel = ViewUtils.createText(this, "返回", 16, -12688052, true);
        backLabel.setPadding(ViewUtils.dp(this, 6), 0, 0, 0);
        back.addView(backLabel);
        header.addView(back, new LinearLayout.LayoutParams(0, -2, 1));
        back.setOnTouchListener(new PressFeedbackListener());
        // The back row is the only header control with a click action; PressFeedbackListener
        // supplies the touch feedback.
        back.setOnClickListener(new ActivityClickListener(this, 0));
        TextView logo = ViewUtils.createText(this, "示例工具 1.0", 11, -9209747, true);
        logo.setPadding(ViewUtils.dp(this, 12), ViewUtils.dp(this, 7), ViewUtils.dp(this, 12), ViewUtils.dp(this, 7));
        ViewUtils.applyBackground(logo, -1512737, 20, false);
        header.addView(logo);
        content.addView(header);
        TextView title = ViewUtils.createText(this, "连接与权限", 35, -14341853, true);
        title.setLetterSpacing(-0.035f);
        addWithTopMargin(content, title, 18);
        addWithTopMargin(content, ViewUtils.createText(this, "选择授权方式", 14, -9209747, false), 8);
        // Top card showing the current mode and its description; both texts start empty and are
        // filled by refreshStatus.
        LinearLayout activeStatus = createSectionLayout();
        modeLabel = ViewUtils.createText(this, "", 14, -12688052, true);
        activeStatus.addView(modeLabel);
        modeDescription = ViewUtils.createText(this, "", 13, -9209747, false);
        addWithTopMargin(activeStatus, modeDescription, 9);
        addWithTopMargin(content, activeStatus, 20);
        hintText = ViewUtils.createText(this, "", 13, -12688052, true);
        // Busy hint; refreshStatus shows it only while AccessMode reports a busy state.
        addWithTopMargin(content, hintText, 10);
        LinearLayout shizukuSection = createSectionLayout();
        addStatusRow(shizukuSection, "Shizuku", "link", "无线配对 · 无需 Root");
        shizukuStatus = ViewUtils.createText(this, "", 14, -12688052, true);
        addWithTopMargin(shizukuSection, shizukuStatus, 17);
        shizukuDetail = ViewUtils.createText(this, "", 13, -9209747, false);
        addWithTopMargin(shizukuSection, shizukuDetail, 8);
        // Slot 0 of actionButtons, so the mode loop in refreshStatus relabels and enables it as
        // mode 0.
        actionButtons[0] = addActionButton(shizukuSection, "使用 Shizuku", true, new AccessAction(this, 7));
        shizukuSettingsButton = addActionButton(shizukuSection, "打开 Shizuku 连接设置", false, new AccessAction(this, 8));
        addWithTopMargin(content, shizukuSection, 18);
        LinearLayout rootSection = createSectionLayout();
        addStatusRow(rootSection, "Root", "shield", "适用于已 Root 的设备");
        rootStatus = ViewUtils.createText(this, "", 14, -12688052, true);
        addWithTopMargin(rootSection, rootStatus, 17);
        rootDetail = ViewUtils.createText(this, "", 13, -9209747, false);
        addWithTopMargin(rootSection, rootDetail, 8);
        // Indeterminate horizontal bar tinted like the status text; refreshStatus shows it only
        // while a Root check is running.
        rootProgress = new ProgressBar(this, null, android.R.attr.progressBarStyleHorizontal);
        rootProgress.setIndeterminate(true);
        rootProgress.setIndeterminateTintList(ColorStateList.valueOf(-12688052));
        LinearLayout.LayoutParams progressLp = new LinearLayout.LayoutParams(-1, ViewUtils.dp(this, 4));
        progressLp.topMargin = ViewUtils.dp(this, 12);
        rootSection.addView(rootProgress, progressLp);
        // Slot 1 is the Root button, which refreshStatus labels differently because it also serves
        // as the re-check trigger.
        actionButtons[1] = addActionButton(rootSection, "检测并使用 Root", true, new AccessAction(this, 9));
        addWithTopMargin(content, rootSection, 16);
        LinearLayout dataSection = createSectionLayout();
        addStatusRow(dataSection, "Data 直读", "layers", "普通文件访问 · 无需 Root 或 Shizuku");
        dataStatus = ViewUtils.createText(this, "正在核对实际游戏目录…", 14, -12688052, true);
        addWithTopMargin(dataSection, dataStatus, 17);
        addWithTopMargin(dataSection, ViewUtils.createText(this, "先开启存储权限，再检测游戏目录。", 13, -9209747, false), 8);
        actionButtons[3] = addActionButton(dataSection, "使用 Data 直读", true, new AccessAction(this, 10));
        dataEnableButton = addActionButton(dataSection, "开启基础存储权限", false, new AccessAction(this, 11));
        // Data direct's per-game panel sits above the SAF block, because the SAF block is added to
        // this section afterwards.
        dataPanel = addExpandablePanel(dataSection);
        // SAF has no card of its own: it is a padded block nested inside the Data direct section,
        // with its own per-game panel.
        LinearLayout safSection = new LinearLayout(this);
        safSection.setOrientation(LinearLayout.VERTICAL);
        safSection.setPadding(ViewUtils.dp(this, 16), ViewUtils.dp(this, 16), ViewUtils.dp(this, 16), ViewUtils.dp(this, 16));
        ViewUtils.applyBackground(safSection, -2064780292, 18, false);
        addWithTopMargin(dataSection, safSection, 18);
        safSection.addView(ViewUtils.createText(this, "系统目录授权（SAF）", 16, -14341853, true));
        addWithTopMargin(safSection, ViewUtils.createText(this, "每个区服需单独选择目录，不支持其他用户的分身。", 12, -9209747, false), 7);
        safStatus = ViewUtils.createText(this, "正在核对目录授权…", 13, -12688052, true);
        addWithTopMargin(safSection, safStatus, 12);
        actionButtons[2] = addActionButton(safSection, "使用 SAF 目录授权", false, new AccessAction(this, 0));
        safPickButton = addActionButton(safSection, "选择游戏并授权目录", false, new AccessAction(this, 1));
        safPanel = addExpandablePanel(safSection);
        addWithTopMargin(content, dataSection, 16);
        // Driver section with three buttons: use the mode, grant storage permission, and re-run
        // the compatibility check.
        LinearLayout driverSection = createSectionLayout();
        addStatusRow(driverSection, "驱动授权", "shield", "设备兼容访问 · 无需 Root 或 Shizuku");
        driverStatus = ViewUtils.createText(this, "正在检测设备兼容访问…", 14, -12688052, true);
        addWithTopMargin(driverSection, driverStatus, 17);
        addWithTopMargin(driverSection, ViewUtils.createText(this, "仅部分设备支持，请先检测。", 13, -9209747, false), 8);
        actionButtons[4] = addActionButton(driverSection, "使用驱动授权", true, new AccessAction(this, 2));
        driverEnableButton = addActionButton(driverSection, "开启基础存储权限", false, new AccessAction(this, 3));
        driverRecheckButton = addActionButton(driverSection, "重新检测兼容访问", false, new AccessAction(this, 5));
        driverPanel = addExpandablePanel(driverSection);
        addWithTopMargin(content, driverSection, 16);
        refreshButton = addActionButton(content, "刷新可用状态", false, new AccessAction(this, 6));
        addWithTopMargin(content, ViewUtils.createText(this, "导入前请退出游戏。删除注入时，请使用导入时的授权方式。", 12, -9209747, false), 18);
        // First fill of every text and button state; it must come after all view fields are
        // assigned, since refreshStatus dereferences them.
        refreshStatus();
        // The fade-and-slide entrance runs only on a fresh start, not when state is restored, and
        // only when system animations are enabled.
        if (savedInstanceState == null && ValueAnimator.areAnimatorsEnabled()) {
            content.setAlpha(0f);
            content.setTranslationY(ViewUtils.dp(this, 14));
            content.animate().alpha(1f).translationY(0f).setDuration(400).setInterpolator(ViewUtils.interpolator).start();
        }
    }

    @Override
    public final void onResume() {
        super.onResume();
        resumed = true;
        // Clearing the deadline on each resume means any earlier scan timing no longer applies.
        checkDeadline = 0L;
        mainHandler.post(refreshTask);
    }

    @Override
    public final void onPause() {
        resumed = false;
        // Only pending posts are removed; refreshTask is queued again on the next resume.
        mainHandler.removeCallbacks(refreshTask);
        super.onPause();
    }

    @Override
    public final void onDestroy() {
        // Clearing active makes startDirectoryScan refuse new work. The pending callbacks, queued
        // tasks and any worker thread are then cancelled or interrupted.
        active = false;
        mainHandler.removeCallbacksAndMessages(null);
        executor.shutdownNow();
        Thread thread = workerThread;
        // Reading the field once into a local ensures the null check and interrupt act on the same
        // thread object.
        if (thread != null) thread.interrupt();
        super.onDestroy();
    }

    @Override
    public final void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Only request code 71 is handled here; for it the texts are refreshed and a normal,
        // non-recheck scan starts, which is skipped if one is already running.
        if (requestCode == 71) {
            checkDeadline = 0L;
            refreshStatus();
            startDirectoryScan(false);
        }
    }

    @Override
    public final void finish() {
        super.finish();
        // The transition is applied after super.finish(), as in onCreate.
        ViewUtils.applyTransition(this);
    }

    public final void refreshStatus() {
        // modeLabel is the first view assigned in onCreate, so a null value means the views do not
        // exist yet and there is nothing to update.
        if (modeLabel == null) return;
        int currentMode = AccessMode.getMode(this);
        boolean busy = AccessMode.isBusy();
        StatusInfo status = DirectoryAccess.currentStatus(this);
        setTextIfChanged(modeLabel, "当前方式：" + DirectoryAccess.statusText(this));
        // Local copy of safDirInfo used in the mode-description choice below.
        DirectoryList safDirs = safDirInfo;
        int selectedMode = AccessMode.getMode(this);
        // Priority: the storage-permission modes first (3 is Data direct, otherwise driver). Then
        // SAF mode 2, then a Shizuku status code of 5, then a passed root check. Last come
        // existing directories in safDirInfo.
        setTextIfChanged(modeDescription, AccessMode.needsStoragePermission(selectedMode)
                ? selectedMode == 3
                ? "Data 直读按当前应用权限访问文件。基础存储权限不等于游戏目录权限，请查看下方各游戏结果；导入前先退出游戏。"
                : "驱动授权适用于部分设备，会核对兼容路径与实际游戏文件。选择方式不会自动获得权限；导入前先退出游戏。"
                : selectedMode == 2
                ? "SAF 记住系统文件选择器授予的目录权限。系统禁止选择时，可改用其他访问方式。"
                : status.code == 5
                ? "Shizuku 已连接。游戏子目录权限可能不同，导入前会检查；受限时可检测 Root 或授权 SAF 目录。"
                : DirectoryAccess.rootCheckState(this) == 1
                ? "此设备上次 Root 检测通过，可使用 Root；导入时会复核权限。"
                : safDirs != null && safDirs.count > 0
                ? "已有游戏目录授权，可对这些游戏使用 SAF 目录授权。"
                : "未 Root 的设备可先检测 Data 直读或驱动授权；实际目录受限时，使用 Shizuku 或系统目录授权。");
        // Only one busy reason is shown, checked in this order: Root check, then injection
        // removal, then import, then pairing.
        setTextIfChanged(hintText, DirectoryAccess.rootCheckRunning.get()
                ? "Root 检测期间暂不能切换方式。"
                : AccessMode.running.get()
                ? "正在删除注入，完成后才能切换方式。"
                : ImportService.running
                ? "导入正在运行，完成或取消后才能切换方式。"
                : PairingService.running
                ? "连接操作正在运行，完成或取消后才能切换方式。"
                : "");
        // Visibility follows AccessMode.isBusy rather than which text was chosen above.
        hintText.setVisibility(busy ? View.VISIBLE : View.GONE);
        setTextIfChanged(shizukuStatus, status.title);
        shizukuStatus.setTextColor(-12688052);
        setTextIfChanged(shizukuDetail, status.detail);
        setTextIfChanged(rootStatus, DirectoryAccess.rootCheckRunning.get() ? "正在检测 Root 权限…"
                : switch (DirectoryAccess.rootCheckState(this)) {
                        case 1 -> "上次检测通过 · 导入时复核";
                        case 2 -> "上次检测未通过";
                        case 3 -> "设备已重启 · 请重新检测";
                        default -> "尚未检测 Root 权限";
                    });
        rootStatus.setTextColor(-12688052);
        setTextIfChanged(rootDetail, DirectoryAccess.rootCheckRunning.get() ? "如 Root 管理器弹出请求，请允许；最长等待 20 秒。"
                : switch (DirectoryAccess.rootCheckState(this)) {
                        case 1 -> "已确认超级用户 UID 0。权限可能被撤回，导入前仍会再次检查。";
                        // A failed check shows the detail saved in the "access_root_check"
                        // preferences, with a default retry message when none was saved.
                        case 2 -> getSharedPreferences("access_root_check",
                                MODE_PRIVATE).getString("detail", "请在 Root 管理器允许 示例工具 后重试。");
                        case 3 -> "上次授权结果不能代表本次开机状态。点击下方按钮重新检查。";
                        default -> "仅适用于已 Root 的设备。点击检测才会申请超级用户权限。";
                    });
        rootProgress.setVisibility(DirectoryAccess.rootCheckRunning.get() ? View.VISIBLE : View.GONE);
        // Order: failure prompt, then "checking" while safDirInfo is null, then an empty message,
        // then the count; a count of 3 reads "3 个游戏目录可用".
        setTextIfChanged(safStatus, dirCheckFailed
                ? "暂时无法核对目录，请点击刷新重试"
                : safDirInfo == null
                ? "正在核对目录授权…"
                : safDirInfo.count == 0
                ? "尚无可用的游戏目录"
                : safDirInfo.count + " 个游戏目录可用");
        // dataCheckFailed decides the Data direct text. The "checking" text shows only until
        // dataDirInfo arrives.
        setTextIfChanged(dataStatus, dataCheckFailed
                ? "检测暂未完成，请刷新重试"
                : checking && dataDirInfo == null
                ? "正在核对实际游戏目录…"
                : DirectoryAccess.describeDirectories(this, 3));
        // A re-check in progress outranks a failed driver scan, which outranks the first load.
        setTextIfChanged(driverStatus, rechecking
                ? "正在重新检测设备兼容访问…"
                : driverCheckFailed
                ? "检测暂未完成，请刷新重试"
                : checking && driverDirInfo == null
                ? "正在检测设备兼容访问…"
                : DirectoryAccess.describeDirectories(this, 4));
        // Each mode button shows "current" for the active mode and is disabled for it. The Root
        // button (mode 1) stays enabled even when it is the current mode, so the check can be
        // repeated; every button is disabled while busy.
        for (int mode = 0; mode < actionButtons.length; mode++) {
            String label = mode == 1 ? (DirectoryAccess.rootCheckRunning.get() ? "正在检测…" : currentMode == mode ? "重新检测 Root" : "检测并使用 Root")
                    : (currentMode == mode ? "当前使用 " : "使用 ") + AccessMode.getLabel(mode);
            setTextIfChanged(actionButtons[mode], label);
            actionButtons[mode].setEnabled(!busy && (mode == 1 || currentMode != mode));
        }
        // Storage permission is shared by Data direct and driver access, so both enable buttons
        // read and disable from this one value.
        boolean granted = GameDirUtil.hasStoragePermission(this);
        setTextIfChanged(dataEnableButton, granted ? "基础存储权限已开启" : "开启基础存储权限");
        setTextIfChanged(driverEnableButton, granted ? "基础存储权限已开启" : "开启基础存储权限");
        shizukuSettingsButton.setEnabled(!busy);
        safPickButton.setEnabled(!busy);
        dataEnableButton.setEnabled(!busy && !granted);
        driverEnableButton.setEnabled(!busy && !granted);
        // Disabled while checking, matching the guard in startDirectoryScan that ignores calls
        // during a scan.
        driverRecheckButton.setEnabled(!busy && !checking);
        setTextIfChanged(driverRecheckButton, rechecking ? "正在检测兼容访问…" : "重新检测兼容访问");
        refreshButton.setEnabled(!busy && !checking);
        setTextIfChanged(refreshButton, checking ? "正在核对可用状态…" : "刷新可用状态");
    }

    /**
     * Full-width 52 dp button with a 12 dp top margin, added to parent; the click runs action
     * through ClickAction and the button is returned so callers can store it.
     */
    public final Button addActionButton(LinearLayout parent, String text, boolean primary, Runnable action) {
        Button button = ViewUtils.createButton(this, text, primary);
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(-1, ViewUtils.dp(this, 52));
        lp.topMargin = ViewUtils.dp(this, 12);
        parent.addView(button, lp);
        button.setOnClickListener(new ClickAction(action, 0));
        return button;
    }

    /**
     * Vertical card with 22 dp padding on every side, used for each top-level section.
     */
    public final LinearLayout createSectionLayout() {
        LinearLayout section = new LinearLayout(this);
        section.setOrientation(LinearLayout.VERTICAL);
        section.setPadding(ViewUtils.dp(this, 22), ViewUtils.dp(this, 22), ViewUtils.dp(this, 22), ViewUtils.dp(this, 22));
        ViewUtils.applyCard(section, 28, false);
        return section;
    }

    /**
     * Row with a 44 dp icon tile holding a centred 24 dp icon, beside a text column of title and
     * detail that takes the remaining width.
     */
    public final void addStatusRow(LinearLayout parent, String title, String icon, String detail) {
        LinearLayout row = new LinearLayout(this);
        row.setGravity(Gravity.CENTER_VERTICAL);
        FrameLayout iconHost = new FrameLayout(this);
        ViewUtils.applyBackground(iconHost, -1578017, 15, false);
        iconHost.addView(
                new IconView(this, icon, -12688052),
                new FrameLayout.LayoutParams(
                        ViewUtils.dp(this, 24),
                        ViewUtils.dp(this, 24),
                        Gravity.CENTER
                )
        );
        row.addView(
                iconHost,
                new LinearLayout.LayoutParams(
                        ViewUtils.dp(this, 44),
                        ViewUtils.dp(this, 44)
                )
        );
        LinearLayout textColumn = new LinearLayout(this);
        textColumn.setOrientation(LinearLayout.VERTICAL);
        // Zero width with weight 1 lets the text column take all space left of the icon tile.
        LinearLayout.LayoutParams textParams = new LinearLayout.LayoutParams(
                0,
                -2,
                1
        );
        textParams.leftMargin = ViewUtils.dp(this, 14);
        row.addView(textColumn, textParams);
        textColumn.addView(
                ViewUtils.createText(this, title, 21, -14341853, true)
        );
        addWithTopMargin(
                textColumn,
                ViewUtils.createText(this, detail, 12, -9209747, false),
                5
        );
        parent.addView(row);
    }

    /**
     * Adds a toggle button and below it a panel that starts hidden. The toggle's ClickDispatcher
     * gets both views, and the panel is returned for renderGameList to fill.
     */
    public final LinearLayout addExpandablePanel(LinearLayout parent) {
        LinearLayout panel = new LinearLayout(this);
        panel.setOrientation(LinearLayout.VERTICAL);
        panel.setVisibility(View.GONE);
        Button toggle = ViewUtils.createButton(this, "查看各游戏状态", false);
        LinearLayout.LayoutParams buttonParams = new LinearLayout.LayoutParams(
                -1,
                ViewUtils.dp(this, 48)
        );
        buttonParams.topMargin = ViewUtils.dp(this, 10);
        parent.addView(toggle, buttonParams);
        toggle.setOnClickListener(new ClickDispatcher(panel, toggle, 0));
        parent.addView(panel, new LinearLayout.LayoutParams(-1, -2));
        return panel;
    }

    public final void startDirectoryScan(boolean recheck) {
        // No-op while a scan is running, after onDestroy, or while AccessMode is busy. The active
        // check also keeps execute away from the shut-down executor, which would reject the task.
        if (checking || !active || AccessMode.isBusy()) return;
        checking = true;
        rechecking = recheck;
        // elapsedRealtime is monotonic, so the 30-second deadline is unaffected by wall-clock
        // changes.
        checkDeadline = SystemClock.elapsedRealtime() + 30_000L;
        // Refreshing before submitting shows the "checking" texts and disabled buttons before the
        // background work begins.
        refreshStatus();
        executor.execute(new RootCheckTask(this, recheck, 1));
    }

    public final void renderGameList(LinearLayout panel, DirectoryList list) {
        // Rebuilds the panel from scratch, one card per entry; an empty list leaves the panel
        // empty.
        panel.removeAllViews();
        for (GameEntry entry : (List<GameEntry>) list.entries) {
            LinearLayout card = new LinearLayout(this);
            card.setOrientation(LinearLayout.VERTICAL);
            card.setPadding(ViewUtils.dp(this, 14), ViewUtils.dp(this, 14), ViewUtils.dp(this, 14), ViewUtils.dp(this, 14));
            ViewUtils.applyBackground(card, -2064780292, 18, false);
            addWithTopMargin(panel, card, 10);
            LinearLayout header = new LinearLayout(this);
            header.setGravity(Gravity.CENTER_VERTICAL);
            header.addView(ViewUtils.createText(this, entry.name, 14, -14341853, true), new LinearLayout.LayoutParams(0, -2, 1));
            // An entry counts as verified only when its game is installed and its directory accessible.
            boolean verified = entry.accessible && entry.installed;
            header.addView(new IconView(this, verified ? "check" : "clock", verified ? -12688052 : -9209747), new LinearLayout.LayoutParams(ViewUtils.dp(this, 18), ViewUtils.dp(this, 18)));
            card.addView(header);
            addWithTopMargin(card, ViewUtils.createText(this, entry.summary, 12, verified ? -12688052 : -9209747, false), 6);
            // The path is shown only for an installed game whose directory cannot be accessed. It is
            // selectable so it can be copied.
            if (entry.installed && !entry.accessible) {
                TextView path = ViewUtils.createText(this, entry.path, 11, -9209747, false);
                path.setTextIsSelectable(true);
                addWithTopMargin(card, path, 6);
            }
        }
    }

    public final void requestStorageAccess(int mode) {
        // Ignored while busy. The mode is saved before the permission request, so it stays
        // selected even if the user denies access.
        if (AccessMode.isBusy()) return;
        AccessMode.setMode(this, mode);
        try {
            GameDirUtil.requestStoragePermission(this);
        } catch (Exception ignored) {
            // If the system permission screen fails to open, a dialog tells the user to grant file
            // access in settings; the dialog is passed to ViewUtils.track.
            ViewUtils.track(
                    new AlertDialog.Builder(this)
                            .setTitle("存储权限")
                            .setMessage("系统没有打开权限页面，请在系统设置的应用权限中允许 示例工具 访问文件。")
                            .setPositiveButton("知道了", null)
                            .show()
            );
        }
        // Runs whether the request opened or failed, so the buttons reflect the newly saved mode.
        refreshStatus();
    }

    /**
     * Saves the mode, then asks for storage permission only when that mode needs it and it is
     * missing. requestStorageAccess saves the mode again and refreshes, so both paths end in
     * refreshStatus.
     */
    public final void selectStorageMode(int mode) {
        if (AccessMode.isBusy()) return;
        AccessMode.setMode(this, mode);
        if (AccessMode.needsStoragePermission(mode) && !GameDirUtil.hasStoragePermission(this)) requestStorageAccess(mode);
        else refreshStatus();
    }
}
