/*
 * Passes WebView callbacks to the hosting MainActivity: link navigations go to its URL filter,
 * main-frame load errors get a one-time switch to the fallback address or an error toast, TLS
 * errors are decided by its certificate pin check, and each finished page gets two script
 * injections.
 */
package com.dorratro.client48;

import android.net.http.SslCertificate;
import android.net.http.SslError;
import android.webkit.SslErrorHandler;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import android.webkit.WebViewClient;

public class Client extends WebViewClient {
    private final MainActivity host;

    public Client(MainActivity host) {
        this.host = host;
    }

    @Override
    public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
        return host.handleUrl(request.getUrl().toString());
    }

    /**
     * String-based form used by older platform versions; it goes through the same filter as the
     * request-based form.
     */
    @Override
    public boolean shouldOverrideUrlLoading(WebView view, String url) {
        return host.handleUrl(url);
    }

    @Override
    public void onReceivedError(WebView view, WebResourceRequest request, WebResourceError error) {
        // Subresource failures are ignored, so only a failed page load can switch hosts or show
        // the toast.
        if (!request.isForMainFrame()) return;
        if (!host.fallbackToIp(view)) host.showError();
    }

    @Override
    public void onReceivedSslError(WebView view, SslErrorHandler handler, SslError error) {
        SslCertificate cert = error == null ? null : error.getCertificate();
        if (host.sslAllowed(cert)) handler.proceed();
        else { handler.cancel(); host.sslBlocked(); }
    }

    @Override
    public void onPageFinished(WebView view, String url) {
        host.migrateLegacy(view);
        host.hideClientLinks(view);
    }
}
