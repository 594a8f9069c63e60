/*
 * Runs the AccessActivity checks as a chain of tasks that hop between threads. A kind 1 task runs
 * three directory scans and gives their results to a new kind 0 task, which it posts to the main
 * handler. That task clears the checking flags and renders each list that succeeded. A kind 2 task
 * runs su, records whether the output proves uid 0, clears DirectoryAccess.rootCheckRunning and
 * posts a kind 3 task, which clears workerThread and redraws the status.
 */
package app.saf;

import com.Evdenia.AccessActivity;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.concurrent.TimeUnit;

/**
 * AccessActivity checks, chosen by kind: 1 scans the SAF, Data direct and driver folders on the
 * activity's executor and posts kind 0, which shows the lists on the UI thread; 2 runs `su -c id`
 * on the activity's worker thread (20 s at most), records the result and posts kind 3, which
 * redraws. recheck makes the driver scan drop its stored folder alias first.
 */
public final class RootCheckTask implements Runnable {
    public final int kind;
    public final AccessActivity activity;
    public final boolean recheck;
    /** Kind 0 only: the SAF, Data direct and driver lists; null where that scan failed. */
    public final DirectoryList[] results = new DirectoryList[3];

    public RootCheckTask(AccessActivity activity, boolean recheck, int kind) {
        this.kind = kind;
        this.activity = activity;
        this.recheck = recheck;
    }

    @Override
    public final void run() {
        AccessActivity act = activity;
        switch (kind) {
            case 0: {
                // The flags are cleared even when the screen is no longer active, so a stale
                // checking flag never blocks a later scan.
                act.checking = false;
                act.rechecking = false;
                if (!act.active) return;
                // A failed scan keeps the last list on screen and shows its retry text.
                act.dirCheckFailed = results[0] == null;
                act.dataCheckFailed = results[1] == null;
                act.driverCheckFailed = results[2] == null;
                if (results[0] != null) act.renderGameList(act.safPanel, act.safDirInfo = results[0]);
                if (results[1] != null) act.renderGameList(act.dataPanel, act.dataDirInfo = results[1]);
                if (results[2] != null) act.renderGameList(act.driverPanel, act.driverDirInfo = results[2]);
                act.refreshStatus();
                break;
            }
            case 1: {
                RootCheckTask done = new RootCheckTask(act, recheck, 0);
                // Each scan fails on its own; an interrupted scan (screen closed) fails the rest.
                try { done.results[0] = DirectoryAccess.scanSafDirectories(act); } catch (Exception e) { }
                try { done.results[1] = DirectoryAccess.scanDirectories(3, act, false); } catch (Exception e) { }
                try { done.results[2] = DirectoryAccess.scanDirectories(4, act, recheck); } catch (Exception e) { }
                act.mainHandler.post(done);
                break;
            }
            case 2: {
                // AccessAction 9 set DirectoryAccess.rootCheckRunning before starting this thread.
                String out;
                Process process = null;
                try {
                    process = new ProcessBuilder("su", "-c", "id").redirectErrorStream(true).start();
                    process.getOutputStream().close();
                    ByteArrayOutputStream bytes = new ByteArrayOutputStream();
                    // BackgroundTask kind 0 drains the output on its own thread, so a full pipe
                    // cannot stall the process while this thread waits for it.
                    Thread reader = new Thread(new BackgroundTask(process, bytes, 0));
                    reader.start();
                    // The root manager may wait for the user to allow the request.
                    if (!process.waitFor(20, TimeUnit.SECONDS)) throw new IOException("Root 检测超时");
                    reader.join(1000);
                    synchronized (bytes) {
                        // The first line of out is OK or ERROR, chosen by the exit code, and the
                        // raw output follows; for example "OK\nuid=0(root) gid=0(root)".
                        out = (process.exitValue() == 0 ? "OK\n" : "ERROR\n") + bytes.toString("UTF-8");
                    }
                } catch (InterruptedException e) {
                    // The screen was closed: nothing is recorded.
                    out = null;
                } catch (Exception e) {
                    // Failures such as a missing su binary or the timeout become "ERROR\n"
                    // followed by the message, and they are recorded as a failed check.
                    out = TextUtil.describeError(e, new StringBuilder("ERROR\n"));
                } finally {
                    // destroyForcibly runs on every path, so a su process that is still waiting
                    // for the user's answer after the timeout gets killed.
                    if (process != null) process.destroyForcibly();
                }
                try {
                    if (out != null) {
                        // Root needs both a zero exit code and a whole-word uid=0 somewhere in the
                        // output. "uid=0(root)" passes; "uid=2000" and "uid=01" fail, because the
                        // word boundary must follow the 0.
                        boolean root = out.startsWith("OK\n") && out.matches("(?s).*\\buid=0\\b.*");
                        DirectoryAccess.recordRootCheck(act, root ? null : AccessActivity.describeRootError(out), root);
                        // "检测并使用 Root": a passed check also selects the Root mode.
                        if (root) AccessMode.setMode(act, 1);
                    }
                } finally {
                    // The flag is cleared in finally, so a record step that throws does not block
                    // every later root check.
                    DirectoryAccess.rootCheckRunning.set(false);
                }
                // This post is also reached after an interruption, so the screen drops its
                // workerThread reference in that case too.
                act.mainHandler.post(new RootCheckTask(act, false, 3));
                break;
            }
            default: {
                act.workerThread = null;
                if (act.active) act.refreshStatus();
            }
        }
    }
}
