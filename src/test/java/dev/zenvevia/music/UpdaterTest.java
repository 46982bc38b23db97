/*
 * Robolectric tests that run a real HTTP server process per case, serving an APK built with aapt
 * along with an advertised version code, then drive Updater against it and inspect what users
 * would see. Each test pairs an Updater call or button click with settle(), which drains both the
 * main looper and Updater's static io executor before assertions run. Each case uses its own port,
 * and stopServers kills every server process a test started.
 */
package dev.zenvevia.music;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.content.pm.PackageInstaller;
import android.os.Looper;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.res.android.ApkAssetsCache;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class UpdaterTest {
    /**
     * The app's own package: APKs built with it count as this app, and the installer session must
     * carry it.
     */
    private static final String PACKAGE = "dev.zenvevia.music";
    @Rule public TemporaryFolder tmp = new TemporaryFolder();
    private final List<Process> servers = new ArrayList<>();
    /**
     * JUnit makes a fresh test instance per test, so each test gets its own activity, cache
     * directory and installer.
     */
    private final Activity activity = Robolectric.buildActivity(Activity.class).setup().get();

    @After
    public void stopServers() {
        servers.forEach(Process::destroy);
    }

    @Test
    public void startOffersTheNewerRelease() throws Exception {
        serve(apk(PACKAGE, 2), 2, 8080); // the origin that the app's settings name
        Robolectric.buildActivity(MainActivity.class).setup();
        settle();
        assertEquals(activity.getString(R.string.update_message, "2.0"), offered());
    }

    @Test
    public void checkOffersNothingButTheAdvertisedNewerRelease() throws Exception {
        File cached = new File(activity.getCacheDir(), "update.apk");
        // Each origin is one reason to reject the release: a stale version, a foreign package, a
        // version code that differs from the advertised one, or a failed download.
        for (String origin : List.of(
                serve(apk(PACKAGE, 1), 1, 8081), // not newer than this install
                serve(apk("dev.zenvevia.other", 2), 2, 8082), // another package
                serve(apk(PACKAGE, 2), 3, 8083), // not the advertised version code
                "http://localhost:8081/absent")) { // 404
            // A one-byte update.apk is planted first, so the exists() check below proves that
            // Updater deletes the cached file on rejection.
            Files.write(cached.toPath(), new byte[] {1});
            // a device parses each download anew; Robolectric keeps an APK it parsed by its path
            ReflectionHelpers.<Map<?, ?>>getStaticField(ApkAssetsCache.class, "cachedApkAssetsPtrs").clear();
            Updater.check(activity, origin);
            settle();
            assertNull(origin, offered());
            assertFalse(origin, cached.exists());
        }
    }

    @Test
    public void laterDeclinesAndUpdateNowCommitsAnInstallerSession() throws Exception {
        String origin = serve(apk(PACKAGE, 2), 2, 8084);
        PackageInstaller installer = activity.getPackageManager().getPackageInstaller();
        Updater.check(activity, origin);
        settle();
        // Declining must close the dialog without opening any installer session.
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        settle();
        assertNull(offered());
        assertTrue(installer.getAllSessions().isEmpty());

        // A second check against the same origin must offer the release again; declining leaves
        // nothing that suppresses the next offer.
        Updater.check(activity, origin);
        settle();
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        settle();
        assertEquals(PACKAGE, installer.getAllSessions().get(0).getAppPackageName());
        Intent status = shadowOf(activity.getApplication()).getBroadcastIntents().get(0); // on commit
        assertEquals("dev.zenvevia.music.UPDATE_STATUS", status.getAction());
        assertEquals(Updater.class.getName(), status.getComponent().getClassName());
    }

    @Test
    public void installStatusAsksToConfirmOrReportsAFailure() {
        // When the status is pending user action, the receiver must start the confirm intent, with
        // NEW_TASK set because the start happens outside an activity.
        Intent confirm = new Intent("android.content.pm.action.CONFIRM_INSTALL");
        report(PackageInstaller.STATUS_PENDING_USER_ACTION, confirm);
        Intent started = shadowOf(activity.getApplication()).getNextStartedActivity();
        assertEquals(confirm.getAction(), started.getAction());
        assertTrue((started.getFlags() & Intent.FLAG_ACTIVITY_NEW_TASK) != 0);

        // Success and user abort must stay silent; the null toast after both shows that neither
        // produced one.
        report(PackageInstaller.STATUS_SUCCESS, null);
        report(PackageInstaller.STATUS_FAILURE_ABORTED, null);
        assertNull(ShadowToast.getTextOfLatestToast());
        report(PackageInstaller.STATUS_FAILURE, null);
        assertEquals(activity.getString(R.string.update_failed), ShadowToast.getTextOfLatestToast());
    }

    /** An APK of that package and version code, made with aapt. */
    private File apk(String packageName, int code) throws Exception {
        File dir = tmp.newFolder();
        Files.writeString(dir.toPath().resolve("AndroidManifest.xml"), "<manifest xmlns:android=\"http://"
                + "schemas.android.com/apk/res/android\" package=\"" + packageName + "\" android:versionCode=\""
                + code + "\"/>");
        // Needs aapt on the PATH and framework resources at that path; the bare manifest carries
        // only the package and version code.
        new ProcessBuilder("aapt", "package", "-M", dir + "/AndroidManifest.xml", "-F", dir + "/r.apk",
                "-I", "/usr/share/android-framework-res/framework-res.apk").inheritIO().start().waitFor();
        return new File(dir, "r.apk");
    }

    /** Runs the server's stand-in, serving that APK as version 2.0. */
    private String serve(File apk, int code, int port) throws Exception {
        // Starts the server in Java's single-file source mode with the arguments APK path, code,
        // the version name "2.0" and the port.
        Process server = new ProcessBuilder(System.getProperty("java.home") + "/bin/java",
                "stubs/UpdateServer.java", apk.getPath(), "" + code, "2.0", "" + port).start();
        servers.add(server);
        // Blocks until the server prints its line after start(), so later requests can't arrive
        // before it listens.
        new BufferedReader(new InputStreamReader(server.getInputStream())).readLine(); // it serves
        return "http://localhost:" + port;
    }

    /** Lets the main thread and Updater's own thread finish their work. */
    private static void settle() throws Exception {
        // Idling first runs anything posted to the main thread that queues io work; the empty
        // task's get then waits up to 30 seconds, and the last idle runs whatever the io work
        // posted back, such as showing the dialog.
        shadowOf(Looper.getMainLooper()).idle();
        ReflectionHelpers.<ExecutorService>getStaticField(Updater.class, "io").submit(() -> { })
                .get(30, TimeUnit.SECONDS);
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The message of the update dialog on screen, if one is. */
    private static String offered() {
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        // Null both when no dialog was ever built and when the latest one has been dismissed.
        return dialog == null || !dialog.isShowing() ? null : shadowOf(dialog).getMessage().toString();
    }

    private void report(int status, Intent confirm) {
        // Targets the Updater class explicitly, like the commit broadcast checked above; the idle
        // delivers the broadcast before the caller asserts.
        activity.sendBroadcast(new Intent("dev.zenvevia.music.UPDATE_STATUS").setClass(activity, Updater.class)
                .putExtra(PackageInstaller.EXTRA_STATUS, status).putExtra(Intent.EXTRA_INTENT, confirm));
        shadowOf(Looper.getMainLooper()).idle();
    }
}
