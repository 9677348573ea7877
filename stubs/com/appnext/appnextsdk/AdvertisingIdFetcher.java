/*
 * Stand-in for Google Play services' advertising-ID lookup (Play services are not here): answers
 * as a device whose user has opted out of ad tracking, an all-zero id with tracking limited.
 */
package com.appnext.appnextsdk;

import android.content.Context;

class AdvertisingIdFetcher {

    static AdvertisingIdFetcher fetch(Context context) {
        return new AdvertisingIdFetcher();
    }

    String getId() {
        return "00000000-0000-0000-0000-000000000000";
    }

    boolean isLimitAdTrackingEnabled() {
        return true;
    }
}
