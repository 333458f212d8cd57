package com.dorratro.client48;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.net.http.SslCertificate;
import android.net.http.SslError;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.CookieManager;
import android.webkit.SslErrorHandler;
import android.webkit.WebResourceRequest;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ProgressBar;

import java.lang.reflect.Proxy;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWebView;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    private final ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class);
    private MainActivity activity;
    private WebView web;

    private void start() {
        activity = controller.setup().get();
        web = (WebView) root().getChildAt(1);
    }

    private ViewGroup root() {
        return (ViewGroup) ((ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(0);
    }

    private WebViewClient client() {
        return shadowOf(web).getWebViewClient();
    }

    private Intent routed(String url, boolean overridden) {
        assertEquals(url, overridden, client().shouldOverrideUrlLoading(web, url));
        return shadowOf(activity).getNextStartedActivity();
    }

    private static WebResourceRequest request(boolean mainFrame) {
        return (WebResourceRequest) Proxy.newProxyInstance(WebResourceRequest.class.getClassLoader(),
                new Class<?>[] {WebResourceRequest.class}, (p, m, a) -> mainFrame);
    }

    @Test
    public void startShowsTheClientOnBase() {
        start();
        assertEquals(MainActivity.BASE, shadowOf(web).getLastLoadedUrl());
        WebSettings ws = web.getSettings();
        assertTrue(ws.getJavaScriptEnabled() && ws.getDomStorageEnabled());
        assertFalse(ws.getAllowFileAccess() || ws.getAllowContentAccess() || ws.supportZoom());
        assertEquals(WebSettings.MIXED_CONTENT_NEVER_ALLOW, ws.getMixedContentMode());
        assertTrue(shadowOf(web).getJavascriptInterface("TTApp") instanceof TTBridge);
        assertTrue(CookieManager.getInstance().acceptCookie());
        ProgressBar bar = (ProgressBar) root().getChildAt(0);
        assertEquals(View.GONE, bar.getVisibility());
        assertEquals(3, bar.getLayoutParams().height);
    }

    @Test
    public void linksAreRouted() {
        start();
        Intent tt = routed("tt://m.52tt.com/home", true);
        assertEquals("tt://m.52tt.com/home", tt.getDataString());
        assertTrue((tt.getFlags() & Intent.FLAG_ACTIVITY_NEW_TASK) != 0);
        assertEquals(Intent.ACTION_VIEW, routed(MainActivity.BASE + "download/client.apk", true).getAction());
        assertEquals("https://m.52tt.com/x", routed("https://m.52tt.com/x", true).getDataString());
        assertNull(routed(MainActivity.BASE + "room/1", false));
        assertNull(routed(MainActivity.FALLBACK + "room/1", false));
        assertEquals("http://other.example/", routed("http://other.example/", true).getDataString());
        assertNull(routed("about:blank", false));
        assertNull(routed(null, false));
    }

    @Test
    public void mainFrameErrorFallsBackOnceThenToasts() {
        start();
        client().onReceivedError(web, request(false), null);
        assertEquals(MainActivity.BASE, shadowOf(web).getLastLoadedUrl());
        assertEquals(0, ShadowToast.shownToastCount());
        client().onReceivedError(web, request(true), null);
        assertEquals(MainActivity.FALLBACK, shadowOf(web).getLastLoadedUrl());
        assertEquals(0, ShadowToast.shownToastCount());
        client().onReceivedError(web, request(true), null);
        assertEquals("网络连接失败，请重试", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void certificateOtherThanThePinIsCancelledWithOneToast() throws Exception {
        start();
        X509Certificate proxy = (X509Certificate) CertificateFactory.getInstance("X.509")
                .generateCertificate(getClass().getResourceAsStream("/proxy.pem"));
        SslError error = new SslError(SslError.SSL_UNTRUSTED, new SslCertificate(proxy), MainActivity.BASE);
        int[] calls = new int[2];
        SslErrorHandler handler = new SslErrorHandler() {
            @Override public void proceed() { calls[0]++; }
            @Override public void cancel() { calls[1]++; }
        };
        client().onReceivedSslError(web, handler, error);
        client().onReceivedSslError(web, handler, null);
        assertEquals(0, calls[0]);
        assertEquals(2, calls[1]);
        assertEquals(1, ShadowToast.shownToastCount());
        assertEquals("证书校验失败，已阻止抓包代理", ShadowToast.getTextOfLatestToast());
    }

    private void startWithSavedCard() {
        RuntimeEnvironment.getApplication().getSharedPreferences("tt48_client", Context.MODE_PRIVATE).edit()
                .putString("card_code", "a'b\\c").putString("device", "d'1").commit();
        start();
    }

    @Test
    public void pageFinishedCopiesTheLegacyCardOnceAndHidesClientLinks() {
        startWithSavedCard();
        client().onPageFinished(web, MainActivity.BASE);
        assertTrue(shadowOf(web).getLastEvaluatedJavascript().contains("a[href*=\"client.apk\"]"));
        web.evaluateJavascript("after", null);
        activity.migrateLegacy(web);
        assertEquals("after", shadowOf(web).getLastEvaluatedJavascript());
    }

    @Test
    public void legacyCardIsEscaped() {
        startWithSavedCard();
        activity.migrateLegacy(web);
        String js = shadowOf(web).getLastEvaluatedJavascript();
        assertTrue(js, js.contains("setItem('card_code','a\\'b\\\\c')"));
        assertTrue(js, js.contains("setItem('card_device_id','d\\'1')") && js.contains("location.reload()"));
    }

    @Test
    public void withoutSavedCardNothingIsMigrated() {
        start();
        web.evaluateJavascript("before", null);
        activity.migrateLegacy(web);
        assertEquals("before", shadowOf(web).getLastEvaluatedJavascript());
    }

    @Test
    public void bridgeEntersTheRoomInTT() {
        start();
        TTBridge bridge = (TTBridge) shadowOf(web).getJavascriptInterface("TTApp");
        bridge.enterRoom(" 123 ", "web");
        assertEquals("tt://m.52tt.com/channel?channel_id=123&channel_enter_source=13",
                shadowOf(activity).getNextStartedActivity().getDataString());
        bridge.enterRoom("  ", "web");
        assertEquals("房间ID为空", ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(activity).getNextStartedActivity());
        shadowOf(activity.getApplication()).checkActivities(true);
        bridge.enterRoom("123", "web");
        assertEquals("未安装 TT 客户端", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void barFollowsProgress() {
        start();
        ProgressBar bar = (ProgressBar) root().getChildAt(0);
        shadowOf(web).getWebChromeClient().onProgressChanged(web, 40);
        assertEquals(40, bar.getProgress());
        assertEquals(View.VISIBLE, bar.getVisibility());
        shadowOf(web).getWebChromeClient().onProgressChanged(web, 100);
        assertEquals(View.GONE, bar.getVisibility());
    }

    @Test
    public void backGoesBackInHistoryElseLeaves() {
        start();
        ShadowWebView shadow = shadowOf(web);
        shadow.pushEntryToHistory(MainActivity.BASE);
        shadow.pushEntryToHistory(MainActivity.BASE + "room/1");
        activity.onBackPressed();
        assertEquals(1, shadow.getGoBackInvocations());
        assertFalse(activity.isFinishing());
        activity.onBackPressed();
        assertTrue(activity.isFinishing());
    }

    @Test
    public void lifecycleReachesTheWebView() {
        start();
        assertTrue(shadowOf(web).wasOnResumeCalled());
        controller.pause();
        assertTrue(shadowOf(web).wasOnPauseCalled());
        controller.stop().destroy();
        assertTrue(shadowOf(web).wasDestroyCalled());
    }
}
