/*
 * Exposes one method to page JavaScript, which passes the room ID and source straight to
 * MainActivity.openTT.
 */
package com.dorratro.client48;

import android.webkit.JavascriptInterface;

public class TTBridge {
    private final MainActivity host;

    public TTBridge(MainActivity host) {
        this.host = host;
    }

    @JavascriptInterface
    public void enterRoom(String channelId, String source) {
        host.openTT(channelId, source);
    }
}
