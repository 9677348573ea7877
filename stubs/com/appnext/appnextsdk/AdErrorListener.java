/*
 * Stand-in for the Appnext SDK's error listener (an ad service, not rebuilt here).
 */
package com.appnext.appnextsdk;

public interface AdErrorListener {
    void onError();
}
