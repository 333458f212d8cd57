/*
 * Mirrors page-load progress into the progress bar, showing it while a load is below 100 percent
 * and hiding it once loading reaches 100.
 */
package com.dorratro.client48;

import android.view.View;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.widget.ProgressBar;

public class ChromeClient extends WebChromeClient {
    private final ProgressBar bar;

    public ChromeClient(ProgressBar bar) {
        this.bar = bar;
    }

    @Override
    public void onProgressChanged(WebView view, int newProgress) {
        bar.setProgress(newProgress);
        bar.setVisibility(newProgress >= 100 ? View.GONE : View.VISIBLE);
    }
}
