/*
 * Stand-in for the Appnext SDK's ad record (an ad service, not rebuilt here): the fields that
 * AppnextAdManager fills from the config answer.
 */
package com.appnext.appnextsdk;

class AdInfo {
    String blurb;
    String thumbnailUrl;
    String title;
    String caption;
    String playText;
    String campaign;
    String adId;
    String packageName;
    String activityName;
    boolean shouldTerminate;
    String adPublisherApp;
    String publisherApp;
    String affLink;
    String affLink1;
    String apkUrl;
    String zoneId;
    String callback;
    boolean webview;
}
