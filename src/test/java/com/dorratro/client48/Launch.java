package com.dorratro.client48;

import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.os.Looper;
import android.view.ViewGroup;
import android.webkit.WebView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowWebView;

/** The start: Robolectric hosts the app here. Run by `mvn -B test -Dtest=Launch` (see README). */
@RunWith(RobolectricTestRunner.class)
public class Launch {
    @Test
    public void start() throws Exception {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        for (int i = 0; i < 50 && ShadowAlertDialog.getLatestAlertDialog() == null; i++) {
            Thread.sleep(100);
            shadowOf(Looper.getMainLooper()).idle();
        }
        ViewGroup root = (ViewGroup) ((ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(0);
        ShadowWebView web = shadowOf((WebView) root.getChildAt(1));
        System.out.println("WebView loaded: " + web.getLastLoadedUrl());
        System.out.println("JS bridge: " + (web.getJavascriptInterface("TTApp") == null ? "none" : "TTApp"));
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        System.out.println(dialog == null ? "Dialog: none"
                : "Dialog: " + shadowOf(dialog).getTitle() + "\n" + shadowOf(dialog).getMessage());
    }
}
