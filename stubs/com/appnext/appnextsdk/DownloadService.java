/*
 * Stand-in for the Appnext SDK's app download service (an ad service, not rebuilt here). It is not
 * in the manifest, so AppnextAdManager's download check answers no.
 */
package com.appnext.appnextsdk;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

public class DownloadService extends Service {
    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
