/*
 * Drives the self-update flow. check starts a background version request. onVersion compares the
 * reported versionCode with the installed one and offers a dialog. download shows a
 * non-cancellable progress dialog and starts the download thread. onDownloaded closes that dialog
 * and hands a plausible file to install. onVersion and onDownloaded are called from worker
 * threads, so their UI work is posted with runOnUiThread.
 */
package com.dorratro.client48;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.net.Uri;
import android.os.Build;
import android.provider.Settings;
import android.widget.Toast;

import java.io.File;

import org.json.JSONObject;

public class UpdateManager {
    private final Activity activity;
    /**
     * Created and cleared only inside UI-thread blocks; it belongs to the download in progress.
     */
    private ProgressDialog progress;

    /**
     * A system property can override the endpoint; without it the built-in default is used.
     */
    static final String CHECK_URL = System.getProperty("client48.check", "https://cf.client48.example/api/app/version");

    public UpdateManager(Activity activity) {
        this.activity = activity;
    }

    Activity activity() {
        return activity;
    }

    public void check() {
        new Thread(new UpdateCheckTask(this)).start();
    }

    void onVersion(JSONObject o) {
        // The response must carry ok=true, a positive versionCode and a non-empty url; anything
        // else is ignored silently.
        if (o == null || !o.optBoolean("ok")) return;
        int newCode = o.optInt("versionCode", 0);
        String newName = o.optString("versionName", "");
        String apkUrl = o.optString("url", "");
        String notes = o.optString("notes", "");
        if (newCode <= 0 || apkUrl.isEmpty()) return;

        // If the installed version cannot be read, curCode stays 0, so any positive newCode counts
        // as newer.
        int curCode = 0;
        try {
            PackageInfo pi = activity.getPackageManager().getPackageInfo(activity.getPackageName(), 0);
            curCode = pi.versionCode;
        } catch (Exception ignored) {}
        // Only a strictly greater code prompts: with 12 installed, a reported 12 shows nothing and
        // a reported 13 shows the dialog.
        if (newCode <= curCode) return;

        final int finalCur = curCode;
        activity.runOnUiThread(() -> {
            // No dialog is shown once the activity is finishing, because a dialog needs a live
            // window.
            if (activity.isFinishing()) return;
            new AlertDialog.Builder(activity)
                .setTitle("发现新版本 " + newName)
                .setMessage((notes == null || notes.isEmpty() ? "有新版本可用。" : notes)
                    + "\n\n当前版本：" + finalCur + " · 最新版本：" + newCode)
                .setPositiveButton("立即更新", (d, w) -> download(apkUrl))
                .setNegativeButton("稍后", null)
                .show();
        });
    }

    private void download(String url) {
        // download is reached from the dialog button on the UI thread, so runOnUiThread runs this
        // block immediately and progress exists before the download thread starts.
        activity.runOnUiThread(() -> {
            progress = new ProgressDialog(activity);
            progress.setMessage("正在下载更新…");
            progress.setCancelable(false);
            progress.show();
        });
        new Thread(new UpdateDownloadTask(this, url)).start();
    }

    void onDownloaded(File apk, String err) {
        activity.runOnUiThread(() -> {
            if (progress != null) { try { progress.dismiss(); } catch (Exception ignored) {} progress = null; }
            // Files under 1024 bytes count as failed downloads. With no error message, the toast
            // reports the file as invalid.
            if (err != null || apk == null || !apk.exists() || apk.length() < 1024) {
                Toast.makeText(activity, "更新下载失败：" + (err == null ? "文件无效" : err), Toast.LENGTH_LONG).show();
                return;
            }
            install();
        });
    }

    private void install() {
        // From Android 8.0, installing needs the user's per-app unknown-sources permission.
        // Without it, the user is sent to that settings page and must start the update again,
        // because install is not retried.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O && !activity.getPackageManager().canRequestPackageInstalls()) {
            Toast.makeText(activity, "请允许安装未知应用后重试", Toast.LENGTH_LONG).show();
            try {
                Intent i = new Intent(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES,
                        Uri.parse("package:" + activity.getPackageName()));
                activity.startActivity(i);
            } catch (Exception ignored) {}
            return;
        }
        try {
            // The APK is passed to the installer as a fixed content URI, and the read grant lets
            // the installer app open it.
            Uri uri = Uri.parse("content://com.dorratro.client48.updates/update.apk");
            Intent intent = new Intent(Intent.ACTION_VIEW);
            intent.setDataAndType(uri, "application/vnd.android.package-archive");
            intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
            activity.startActivity(intent);
        } catch (Exception ex) {
            Toast.makeText(activity, "无法启动安装器：" + ex.getMessage(), Toast.LENGTH_LONG).show();
        }
    }
}
