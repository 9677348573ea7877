/*
 * Reports whether ads may load by asking ConnectivityManager for the active network and whether it
 * is connected.
 */
package cctv.camera.monitor.wallpaper.free;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

/**
 * Ads are shown only while the phone has a connected network.
 */
public class AdChecker {

    public static boolean canShowAds(Context context) {
        ConnectivityManager manager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        // With no active network this is null, which counts as no ads.
        NetworkInfo network = manager.getActiveNetworkInfo();
        return network != null && network.isConnected();
    }
}
