/*
 * Stand-in for the Appnext SDK's HTTP session store (an ad service, not rebuilt here): one HTTP
 * context whose cookies persist() keeps in the app's shared preferences and getHttpContext()
 * reads back.
 */
package com.appnext.appnextsdk;

import android.content.Context;
import android.content.SharedPreferences;

import org.apache.http.client.protocol.HttpClientContext;
import org.apache.http.cookie.Cookie;
import org.apache.http.impl.client.BasicCookieStore;
import org.apache.http.impl.cookie.BasicClientCookie;
import org.apache.http.protocol.BasicHttpContext;
import org.apache.http.protocol.HttpContext;

import java.util.Map;

class HttpContextStore {
    private static final String PREFS_NAME = "appnext_cookies";
    private static BasicCookieStore cookieStore;
    private static HttpContext httpContext;

    static synchronized HttpContext getHttpContext(Context context) {
        if (httpContext == null) {
            cookieStore = new BasicCookieStore();
            for (Map.Entry<String, ?> entry : prefs(context).getAll().entrySet()) {
                // value, domain and path, one a line
                String[] parts = ((String) entry.getValue()).split("\n", -1);
                BasicClientCookie cookie = new BasicClientCookie(entry.getKey(), parts[0]);
                cookie.setDomain(parts[1]);
                cookie.setPath(parts[2]);
                cookieStore.addCookie(cookie);
            }
            httpContext = new BasicHttpContext();
            httpContext.setAttribute(HttpClientContext.COOKIE_STORE, cookieStore);
        }
        return httpContext;
    }

    static synchronized void persist(Context context) {
        SharedPreferences.Editor editor = prefs(context).edit().clear();
        for (Cookie cookie : cookieStore.getCookies()) {
            editor.putString(cookie.getName(), cookie.getValue() + "\n" + cookie.getDomain() + "\n" + cookie.getPath());
        }
        editor.apply();
    }

    private static SharedPreferences prefs(Context context) {
        return context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
    }
}
