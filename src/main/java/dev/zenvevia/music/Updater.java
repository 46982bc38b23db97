/*
 * Runs an update check on a single worker thread: it reads the installed version code, fetches a
 * JSON version record from the origin and, when the advertised code is higher, downloads and
 * verifies the package before showing a dialog on the UI thread. Accepting the dialog queues
 * install on the same worker, which streams the file into a package installer session and commits
 * it with a broadcast back to this receiver. onReceive then opens the system confirmation screen
 * or shows a failure toast. The busy flag makes check return early while an earlier check is still
 * queued or running.
 */
package dev.zenvevia.music;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInstaller;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.widget.Toast;

import androidx.core.content.pm.PackageInfoCompat;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONObject;

/**
 * Self-update: asks the server for the newest release, downloads it when newer than this
 * install, then hands it to Android's package installer.
 *
 * The downloaded package is checked before it is offered: the package name must match ours
 * and its version code must equal the one the server advertised.
 */
public class Updater extends BroadcastReceiver {
    /**
     * Ties the commit's PendingIntent to onReceive, which ignores intents carrying any other
     * action.
     */
    private static final String ACTION_STATUS = "dev.zenvevia.music.UPDATE_STATUS";
    /**
     * Caps both the package download and the session copy at 100 × 1024 × 1024 = 104,857,600
     * bytes.
     */
    private static final long MAX_BYTES = 100L * 1024 * 1024;
    /**
     * With one worker thread, check and install tasks run one after another in the order they were
     * submitted.
     */
    private static final ExecutorService io = Executors.newSingleThreadExecutor();
    /**
     * Volatile, so the worker's reset in finally is seen by the next call to check.
     */
    private static volatile boolean busy;

    /** Checks in the background. Silent when up to date, offline, or the endpoint is absent. */
    static void check(Activity activity, String origin) {
        if (busy) return;
        busy = true;
        // File and package manager work uses the application context, but the activity is still
        // captured for showing the dialog.
        var appContext = activity.getApplicationContext();
        io.execute(() -> {
            // The cache path is fixed, so each download overwrites the previous file.
            var apk = new File(appContext.getCacheDir(), "update.apk");
            try {
                long current = PackageInfoCompat.getLongVersionCode(
                        appContext.getPackageManager().getPackageInfo(appContext.getPackageName(), 0));
                var meta = new JSONObject(new String(fetch(origin + "/api/app/android/version", null),
                        StandardCharsets.UTF_8));
                long server = meta.getLong("code");
                String name = meta.optString("version");
                // With installed code 41, a server code of 41 deletes any stale file and stops,
                // while 42 goes on to download.
                if (server <= current) { apk.delete(); return; }
                fetch(origin + "/api/app/android", apk);

                // Reads the manifest of the downloaded archive and returns null when the file
                // cannot be parsed as a package.
                var parsed = appContext.getPackageManager().getPackageArchiveInfo(apk.getPath(), 0);
                if (parsed == null || !appContext.getPackageName().equals(parsed.packageName)
                        || PackageInfoCompat.getLongVersionCode(parsed) != server) {
                    apk.delete();
                    return; // only offer a package that matches what the server advertised
                }
                // offer builds a dialog, so it must run on the UI thread.
                activity.runOnUiThread(() -> offer(activity, apk, name));
            } catch (Exception ignored) {
                apk.delete(); // endpoint absent, no signal, or a bad download: stay on this version
            } finally {
                busy = false;
            }
        });
    }

    private static void offer(Activity activity, File apk, String name) {
        // The download may finish after the activity has closed, and no dialog is shown in that
        // case.
        if (activity.isFinishing() || activity.isDestroyed()) return;
        new AlertDialog.Builder(activity)
                .setTitle(R.string.update_title)
                .setMessage(activity.getString(R.string.update_message, name))
                .setPositiveButton(R.string.update_now, (d, w) -> io.execute(
                        () -> install(activity.getApplicationContext(), apk)))
                .setNegativeButton(R.string.update_later, null)
                .show();
    }

    private static void install(Context context, File apk) {
        try {
            var installer = context.getPackageManager().getPackageInstaller();
            var params = new PackageInstaller.SessionParams(PackageInstaller.SessionParams.MODE_FULL_INSTALL);
            params.setAppPackageName(context.getPackageName());
            params.setSize(apk.length());
            // API 31+: ask to skip the confirmation prompt where the system allows it.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                params.setRequireUserAction(PackageInstaller.SessionParams.USER_ACTION_NOT_REQUIRED);
            }
            int sessionId = installer.createSession(params);
            // On any exception the session is abandoned so the installer drops the staged data,
            // and the exception is rethrown to reach notifyFailed.
            try (var session = installer.openSession(sessionId)) {
                try (var in = new FileInputStream(apk);
                     var out = session.openWrite("base.apk", 0, apk.length())) {
                    copy(in, out, MAX_BYTES);
                    // Flushes the written bytes to storage before the session is committed.
                    session.fsync(out);
                }
                // Using sessionId as the request code gives each session its own PendingIntent,
                // and the mutable flag lets the installer add its status extras.
                session.commit(PendingIntent.getBroadcast(context, sessionId,
                        new Intent(context, Updater.class).setAction(ACTION_STATUS),
                        PendingIntent.FLAG_MUTABLE | PendingIntent.FLAG_UPDATE_CURRENT).getIntentSender());
            } catch (Exception e) {
                installer.abandonSession(sessionId);
                throw e;
            }
        } catch (Exception ignored) {
            notifyFailed(context);
        }
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        if (!ACTION_STATUS.equals(intent.getAction())) return;
        // A missing status extra is treated as a failure.
        int status = intent.getIntExtra(PackageInstaller.EXTRA_STATUS,
                PackageInstaller.STATUS_FAILURE);
        if (status == PackageInstaller.STATUS_PENDING_USER_ACTION) {
            // The installer's confirmation screen arrives in EXTRA_INTENT, and it needs NEW_TASK
            // because a receiver context is not an activity.
            Intent confirm = Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU
                    ? intent.getParcelableExtra(Intent.EXTRA_INTENT, Intent.class)
                    : intent.getParcelableExtra(Intent.EXTRA_INTENT);
            if (confirm != null) {
                try { context.startActivity(confirm.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)); }
                catch (Exception ignored) { notifyFailed(context); }
            }
            return;
        }
        // Success and a user cancellation stay silent, and every other status shows the failure
        // toast.
        if (status != PackageInstaller.STATUS_SUCCESS
                && status != PackageInstaller.STATUS_FAILURE_ABORTED) notifyFailed(context);
    }

    private static void notifyFailed(Context context) {
        // Callers run on the worker or in the receiver, so the toast is posted to the main looper.
        new Handler(Looper.getMainLooper()).post(
                () -> Toast.makeText(context, R.string.update_failed, Toast.LENGTH_LONG).show());
    }

    private static byte[] fetch(String url, File to) throws Exception {
        var connection = (HttpURLConnection) new URL(url).openConnection();
        connection.setConnectTimeout(10_000);
        connection.setReadTimeout(30_000);
        try {
            // Any reply other than 200, including a missing endpoint, throws, and check catches
            // it.
            if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
                throw new IllegalStateException("HTTP " + connection.getResponseCode());
            }
            try (var in = connection.getInputStream()) {
                // With a target file the body streams to disk under MAX_BYTES and null is
                // returned; otherwise the JSON is buffered in memory, capped at 65,536 bytes.
                if (to != null) {
                    try (var out = new FileOutputStream(to)) { copy(in, out, MAX_BYTES); }
                    return null;
                }
                var out = new ByteArrayOutputStream();
                copy(in, out, 64 * 1024);
                return out.toByteArray();
            }
        } finally {
            connection.disconnect();
        }
    }

    private static void copy(InputStream in, OutputStream out, long cap) throws Exception {
        byte[] buffer = new byte[64 * 1024];
        long total = 0;
        // The cap is checked before each write: with a 65,536-byte cap, a running total of 65,537
        // throws before the last chunk is written.
        for (int n; (n = in.read(buffer)) > 0;) {
            if ((total += n) > cap) throw new IllegalStateException("too large");
            out.write(buffer, 0, n);
        }
    }
}
