/*
 * Hosts one full-screen WebView that loads BASE, with a thin progress bar and a JavaScript bridge
 * that opens rooms through a deep link. Client calls back into handleUrl, fallbackToIp, showError,
 * sslAllowed, sslBlocked, migrateLegacy and hideClientLinks. The flags limit the host fallback,
 * the legacy migration and the certificate warning to one use per activity instance. onCreate
 * reads the old preferences before the first load, so migrateLegacy has them when a page finishes.
 * An update check starts right after the first load is requested.
 */
package com.dorratro.client48;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.net.http.SslCertificate;
import android.os.Bundle;
import android.view.View;
import android.webkit.CookieManager;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.FrameLayout;
import android.widget.ProgressBar;
import android.widget.Toast;

import java.io.ByteArrayInputStream;
import java.security.MessageDigest;
import java.security.cert.Certificate;
import java.security.cert.CertificateFactory;

public class MainActivity extends Activity {
    static final String BASE = "https://cf.client48.example/";
    static final String FALLBACK = "https://203.0.113.10:8443/";

    // SHA-256 of the pinned server certificate (DER encoding)
    private static final String PIN =
            "BB39D62D4951943B35F78CB95FE264979A3834B9921E468C276B59F12D4032B6";

    private ProgressBar bar;
    private WebView web;
    /**
     * Values read from the old preferences file; an empty card code means there is nothing to
     * migrate.
     */
    private String legacyCard = "", legacyDevice = "";
    /**
     * Each flag is set once and never reset, so its action happens at most once per activity
     * instance.
     */
    private boolean fallbackTried, legacyMigrated, sslWarned;

    @Override
    protected void onCreate(Bundle state) {
        super.onCreate(state);
        SharedPreferences sp = getSharedPreferences("tt48_client", Context.MODE_PRIVATE);
        legacyCard = sp.getString("card_code", "");
        legacyDevice = sp.getString("device", "");

        FrameLayout root = new FrameLayout(this);
        root.setBackgroundColor(0xFF050505);

        // This static call turns off remote debugging for every WebView in the process, not just
        // this one.
        WebView.setWebContentsDebuggingEnabled(false);
        web = new WebView(this);
        web.setBackgroundColor(0xFF050505);
        web.setOverScrollMode(View.OVER_SCROLL_NEVER);
        WebSettings ws = web.getSettings();
        ws.setJavaScriptEnabled(true);
        ws.setDomStorageEnabled(true);
        ws.setDatabaseEnabled(true);
        // Pages in this view cannot load file or content URIs.
        ws.setAllowFileAccess(false);
        ws.setAllowContentAccess(false);
        ws.setLoadWithOverviewMode(true);
        ws.setUseWideViewPort(true);
        ws.setSupportZoom(false);
        ws.setBuiltInZoomControls(false);
        ws.setDisplayZoomControls(false);
        ws.setTextZoom(100);
        ws.setCacheMode(WebSettings.LOAD_DEFAULT);
        // HTTP subresources on HTTPS pages are blocked.
        ws.setMixedContentMode(WebSettings.MIXED_CONTENT_NEVER_ALLOW);
        CookieManager cm = CookieManager.getInstance();
        cm.setAcceptCookie(true);
        cm.setAcceptThirdPartyCookies(web, true);

        bar = new ProgressBar(this, null, android.R.attr.progressBarStyleHorizontal);
        bar.setMax(100); bar.setProgress(0); bar.setVisibility(View.GONE);

        root.addView(bar, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, 3));
        root.addView(web, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT,
                FrameLayout.LayoutParams.MATCH_PARENT));
        setContentView(root);

        // Clients and the bridge are attached before loadUrl, so the first load already goes
        // through the URL filter, error handling and progress bar.
        web.setWebChromeClient(new ChromeClient(bar));
        web.setWebViewClient(new Client(this));
        // Pages reach the bridge as window.TTApp.enterRoom(...).
        web.addJavascriptInterface(new TTBridge(this), "TTApp");
        web.loadUrl(BASE);

        new UpdateManager(this).check();
    }

    /**
     * Returns true when the URL was handled outside the WebView, and the order of checks matters.
     * The deep-link scheme comes first. Download paths and the mobile-site prefix open externally
     * even when they lie under BASE. Other BASE and FALLBACK URLs stay in the WebView. Any other
     * http(s) URL opens externally. Every other scheme returns false and is left to the WebView.
     * For example, a BASE URL containing /download/ opens externally.
     */
    boolean handleUrl(String url) {
        if (url == null) return false;
        if (url.startsWith("tt://")) { openTTUrl(url); return true; }
        if (url.contains("/download/") || url.startsWith("https://m.52tt.com")) {
            openExternal(url); return true;
        }
        if (url.startsWith(BASE) || url.startsWith(FALLBACK)) return false;
        if (url.startsWith("http://") || url.startsWith("https://")) {
            openExternal(url); return true;
        }
        return false;
    }

    void showError() {
        Toast.makeText(this, "网络连接失败，请重试", Toast.LENGTH_LONG).show();
    }

    /**
     * Only the first main-frame failure switches to FALLBACK. A second failure, including one on
     * FALLBACK itself, returns false, so Client shows the error toast.
     */
    boolean fallbackToIp(WebView view) {
        if (view == null || fallbackTried) return false;
        fallbackTried = true;
        view.loadUrl(FALLBACK);
        return true;
    }

    /**
     * Copies the stored card code and device ID into the page's localStorage once and then reloads
     * the page. The flag is set before the script runs, so a script that fails is not retried.
     */
    void migrateLegacy(WebView view) {
        if (view == null || legacyMigrated
                || legacyCard == null || legacyCard.isEmpty()) return;
        legacyMigrated = true;
        // Backslashes are escaped before quotes so the values stay inside single-quoted script
        // strings; a'b becomes a\'b in the script.
        String card = legacyCard.replace("\\", "\\\\").replace("'", "\\'");
        String dev = legacyDevice == null ? "" : legacyDevice.replace("\\", "\\\\").replace("'", "\\'");
        // If the page already holds a card code, the script returns without overwriting it or
        // reloading.
        StringBuilder js = new StringBuilder("(function(){try{if(localStorage.getItem('card_code'))return;");
        js.append("localStorage.setItem('card_code','").append(card).append("');");
        if (!dev.isEmpty()) js.append("localStorage.setItem('card_device_id','").append(dev).append("');");
        js.append("location.reload();}catch(e){}})();");
        view.evaluateJavascript(js.toString(), null);
    }

    /**
     * Runs after every finished page. It hides each link whose href contains client.apk and fixes
     * text size adjustment at 100%. Links added after the page finishes are not affected.
     */
    void hideClientLinks(WebView view) {
        if (view == null) return;
        String js =
              "(function(){try{"
            + "var a=document.querySelectorAll('a[href*=\"client.apk\"]');"
            + "for(var i=0;i<a.length;i++){a[i].style.display='none';}"
            + "document.documentElement.style.webkitTextSizeAdjust='100%';"
            + "}catch(e){}})();";
        view.evaluateJavascript(js, null);
    }

    /**
     * Accepts a certificate only when the SHA-256 of its DER encoding equals PIN. The DER bytes
     * are taken from the saved-state Bundle, reparsed as X.509 and hashed. The hash is formatted
     * as 64 lowercase hex digits and compared ignoring case. A missing piece or any exception
     * yields false.
     */
    boolean sslAllowed(SslCertificate sc) {
        if (sc == null) return false;
        try {
            Bundle bundle = SslCertificate.saveState(sc);
            byte[] der = bundle == null ? null : bundle.getByteArray("x509-certificate");
            if (der == null) return false;
            CertificateFactory cf = CertificateFactory.getInstance("X.509");
            Certificate cert = cf.generateCertificate(new ByteArrayInputStream(der));
            byte[] dig = MessageDigest.getInstance("SHA-256").digest(cert.getEncoded());
            StringBuilder sb = new StringBuilder();
            for (byte b : dig) {
                // Writes the high nibble, then the low nibble. The mask turns a negative byte such
                // as 0xF3 into f then 3, and 0x0B gives 0 then b.
                sb.append(Character.forDigit((b >> 4) & 0xF, 16));
                sb.append(Character.forDigit(b & 0xF, 16));
            }
            return PIN.equalsIgnoreCase(sb.toString());
        } catch (Exception ex) {
            return false;
        }
    }

    void sslBlocked() {
        // Only the first rejection shows the toast; later rejections are still cancelled, but
        // silently.
        if (!sslWarned) {
            sslWarned = true;
            Toast.makeText(this, "证书校验失败，已阻止抓包代理", Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Trims the ID and rejects a blank one with a toast. Otherwise the ID is URI-encoded into the
     * channel deep link with a fixed entry-source value of 13.
     */
    void openTT(String channelId, String source) {
        String cid = channelId == null ? "" : channelId.trim();
        if (cid.isEmpty()) {
            Toast.makeText(this, "房间ID为空", Toast.LENGTH_SHORT).show();
            return;
        }
        String target = "tt://m.52tt.com/channel"
                + "?channel_id=" + Uri.encode(cid)
                + "&channel_enter_source=13";
        openTTUrl(target);
    }

    private void openTTUrl(String target) {
        // If no installed app handles the link, startActivity throws and a not-installed toast is
        // shown.
        try {
            Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(target));
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            startActivity(intent);
        } catch (Exception ex) {
            Toast.makeText(this, "未安装 TT 客户端", Toast.LENGTH_LONG).show();
        }
    }

    private void openExternal(String url) {
        // If no app can handle the URL, the failure is dropped without feedback.
        try { startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url))); }
        catch (Exception ignored) {}
    }

    @Override
    public void onBackPressed() {
        // Back walks the WebView history first and leaves the activity only when there is nothing
        // to go back to.
        if (web != null && web.canGoBack()) web.goBack();
        else super.onBackPressed();
    }

    @Override
    protected void onResume() { super.onResume(); if (web != null) web.onResume(); }

    /**
     * The WebView is paused before the activity's own pause, the reverse of onResume.
     */
    @Override
    protected void onPause() { if (web != null) web.onPause(); super.onPause(); }

    @Override
    protected void onDestroy() {
        // Setting web to null after destroy makes the back and lifecycle handlers skip it.
        if (web != null) { web.destroy(); web = null; }
        super.onDestroy();
    }
}
