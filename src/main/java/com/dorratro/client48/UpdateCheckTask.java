/*
 * Fetches the version JSON on a background thread and hands the parsed object to
 * UpdateManager.onVersion. Any network, HTTP-status or parse failure ends the task without a
 * callback.
 */
package com.dorratro.client48;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;

import org.json.JSONObject;

public class UpdateCheckTask implements Runnable {
    private final UpdateManager manager;

    public UpdateCheckTask(UpdateManager manager) {
        this.manager = manager;
    }

    @Override
    public void run() {
        HttpURLConnection conn = null;
        try {
            // The current millisecond time is appended as a query parameter, so each request has a
            // distinct URL and cached responses are not reused.
            URL url = new URL(UpdateManager.CHECK_URL + "?t=" + System.currentTimeMillis());
            conn = (HttpURLConnection) url.openConnection();
            conn.setConnectTimeout(10000);
            conn.setReadTimeout(12000);
            conn.setRequestProperty("Accept", "application/json");
            conn.setRequestProperty("User-Agent", "JiangaoAndroid");
            // getInputStream throws for error status codes, so those also end in the silent catch.
            BufferedReader reader = new BufferedReader(new InputStreamReader(conn.getInputStream(), "UTF-8"));
            StringBuilder out = new StringBuilder();
            String line;
            while ((line = reader.readLine()) != null) out.append(line);
            reader.close();
            manager.onVersion(new JSONObject(out.toString()));
        } catch (Exception ignored) {
            // 静默失败
        } finally {
            if (conn != null) conn.disconnect();
        }
    }
}
