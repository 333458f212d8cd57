package com.dorratro.client48;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.provider.Settings;

import java.io.File;
import java.io.InputStream;
import java.net.Socket;
import java.net.URI;
import java.nio.file.Files;
import java.util.Random;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

/** The in-app update end to end through the stand-in version server, stubs/UpdateServer.java. */
@RunWith(RobolectricTestRunner.class)
public class UpdateTest {
    private final File apk = new File("target/served.apk");
    private Process server;
    private MainActivity activity;

    private void serve(int versionCode, int size, boolean mayInstall) throws Exception {
        byte[] bytes = new byte[size];
        new Random(size).nextBytes(bytes);
        Files.write(apk.toPath(), bytes);
        int port = URI.create(UpdateManager.CHECK_URL).getPort();
        String java = System.getProperty("java.home") + "/bin/java";
        server = new ProcessBuilder(java, "stubs/UpdateServer.java", "" + port, apk.getPath(),
                "" + versionCode, "2.0", "修复问题").inheritIO().start();
        await(() -> {
            try (Socket s = new Socket("127.0.0.1", port)) { return true; } catch (Exception e) { return false; }
        });
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).setCanRequestPackageInstalls(mayInstall);
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
    }

    @After
    public void stop() throws Exception {
        if (server != null) server.destroy();
        if (server != null) server.waitFor();
    }

    private static void await(BooleanSupplier done) throws InterruptedException {
        for (int i = 0; i < 200 && !done.getAsBoolean(); i++) {
            Thread.sleep(50);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertTrue("timed out", done.getAsBoolean());
    }

    private void acceptUpdate() throws Exception {
        await(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
    }

    @Test
    public void newerVersionDownloadsAndOpensTheInstaller() throws Exception {
        serve(2, 4096, true);
        await(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("发现新版本 2.0", shadowOf(dialog).getTitle());
        assertEquals("修复问题\n\n当前版本：1 · 最新版本：2", shadowOf(dialog).getMessage());
        acceptUpdate();
        await(() -> shadowOf(activity).peekNextStartedActivity() != null);
        Intent install = shadowOf(activity).getNextStartedActivity();
        assertEquals("content://com.dorratro.client48.updates/update.apk", install.getDataString());
        assertEquals("application/vnd.android.package-archive", install.getType());
        try (InputStream in = activity.getContentResolver().openInputStream(install.getData())) {
            assertArrayEquals(Files.readAllBytes(apk.toPath()), in.readAllBytes());
        }
    }

    @Test
    public void sameVersionGivesNoDialog() throws Exception {
        serve(1, 4096, true);
        new UpdateCheckTask(new UpdateManager(activity)).run();
        shadowOf(Looper.getMainLooper()).idle();
        assertNull(ShadowAlertDialog.getLatestAlertDialog());
    }

    @Test
    public void fileUnder1KbIsRefused() throws Exception {
        serve(2, 1000, true);
        acceptUpdate();
        await(() -> ShadowToast.getTextOfLatestToast() != null);
        assertEquals("更新下载失败：文件无效", ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(activity).getNextStartedActivity());
    }

    @Test
    public void withoutLeaveToInstallOpensThatSetting() throws Exception {
        serve(2, 4096, false);
        acceptUpdate();
        await(() -> shadowOf(activity).peekNextStartedActivity() != null);
        assertEquals("请允许安装未知应用后重试", ShadowToast.getTextOfLatestToast());
        Intent settings = shadowOf(activity).getNextStartedActivity();
        assertEquals(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES, settings.getAction());
        assertEquals("package:com.dorratro.client48", settings.getDataString());
    }
}
