/*
 * Stand-in for the Appnext SDK's ad object (an ad service, not rebuilt here): loads ads for its
 * app id through AppnextAdManager.
 */
package com.appnext.appnextsdk;

import android.content.Context;

public class c {
    private final Context context;
    private String appId;

    public c(Context context) {
        this.context = context;
    }

    public void setAppID(String appId) {
        this.appId = appId;
    }

    public void a() {
        AppnextAdManager.getInstance().loadAds(context, appId);
    }
}
