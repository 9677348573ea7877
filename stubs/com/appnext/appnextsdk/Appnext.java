/*
 * Stand-in for the Appnext SDK's ad object (an ad service, not rebuilt here): showBubble loads an
 * ad for its app id through AppnextAdManager and puts nothing on screen.
 */
package com.appnext.appnextsdk;

import android.content.Context;

public class Appnext {
    private final Context context;
    private String appId;

    public Appnext(Context context) {
        this.context = context;
    }

    public void setAppID(String appId) {
        this.appId = appId;
    }

    public void showBubble() {
        AppnextAdManager.getInstance().loadAds(context, appId);
    }
}
