/*
 * Downloads the update APK on a background thread into update.apk.part in the app cache directory,
 * renames it to update.apk, and reports the file to UpdateManager.onDownloaded. A failure reports
 * null with the exception message instead and deletes the partial file. Both success and failure
 * end in an onDownloaded call, which is made from this worker thread.
 */
package com.dorratro.client48;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

public class UpdateDownloadTask implements Runnable {
    private final UpdateManager manager;
    private final String url;

    public UpdateDownloadTask(UpdateManager manager, String url) {
        this.manager = manager;
        this.url = url;
    }

    @Override
    public void run() {
        File part = null, finalFile = null;
        HttpURLConnection conn = null;
        try {
            File cache = manager.activity().getCacheDir();
            // Writing to a separate part file means update.apk only appears after the read loop
            // has finished.
            part = new File(cache, "update.apk.part");
            finalFile = new File(cache, "update.apk");
            conn = (HttpURLConnection) new URL(url).openConnection();
            conn.setConnectTimeout(15000);
            conn.setReadTimeout(60000);
            conn.setRequestProperty("User-Agent", "JiangaoAndroid");
            // Redirects are followed, but only within the same protocol, as HttpURLConnection does
            // by default.
            conn.setInstanceFollowRedirects(true);
            try (InputStream in = conn.getInputStream();
                 FileOutputStream out = new FileOutputStream(part)) {
                byte[] buf = new byte[32 * 1024];
                int n;
                while ((n = in.read(buf)) > 0) out.write(buf, 0, n);
                out.flush();
            }

            // Any older update.apk is removed before the rename. If renameTo still returns false,
            // the throw sends the task down the failure path with that message.
            if (finalFile.exists()) finalFile.delete();
            if (!part.renameTo(finalFile)) throw new Exception("保存更新失败");
            manager.onDownloaded(finalFile, null);
        } catch (Exception ex) {
            // Only the part file is removed on failure; an earlier update.apk may already have
            // been deleted above.
            if (part != null && part.exists()) part.delete();
            manager.onDownloaded(null, ex.getMessage());
        } finally {
            if (conn != null) conn.disconnect();
        }
    }
}
