package dev.zenvevia.music;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.os.Looper;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class UpdaterTest {
    private static final String PACKAGE = "dev.zenvevia.music";
    @Rule public TemporaryFolder tmp = new TemporaryFolder();
    private final List<Process> servers = new ArrayList<>();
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

    /** An APK of that package and version code, made with aapt. */
    private File apk(String packageName, int code) throws Exception {
        File dir = tmp.newFolder();
        Files.writeString(dir.toPath().resolve("AndroidManifest.xml"), "<manifest xmlns:android=\"http://"
                + "schemas.android.com/apk/res/android\" package=\"" + packageName + "\" android:versionCode=\""
                + code + "\"/>");
        new ProcessBuilder("aapt", "package", "-M", dir + "/AndroidManifest.xml", "-F", dir + "/r.apk",
                "-I", "/usr/share/android-framework-res/framework-res.apk").inheritIO().start().waitFor();
        return new File(dir, "r.apk");
    }

    /** Runs the server's stand-in, serving that APK as version 2.0. */
    private String serve(File apk, int code, int port) throws Exception {
        Process server = new ProcessBuilder(System.getProperty("java.home") + "/bin/java",
                "stubs/UpdateServer.java", apk.getPath(), "" + code, "2.0", "" + port).start();
        servers.add(server);
        new BufferedReader(new InputStreamReader(server.getInputStream())).readLine(); // it serves
        return "http://localhost:" + port;
    }

    /** Lets the main thread and Updater's own thread finish their work. */
    private static void settle() throws Exception {
        shadowOf(Looper.getMainLooper()).idle();
        ReflectionHelpers.<ExecutorService>getStaticField(Updater.class, "io").submit(() -> { })
                .get(30, TimeUnit.SECONDS);
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The message of the update dialog on screen, if one is. */
    private static String offered() {
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        return dialog == null || !dialog.isShowing() ? null : shadowOf(dialog).getMessage().toString();
    }
}
