/*
 * Reads the device's advertising ID and its limit-ad-tracking flag from Google Play services
 * entirely through reflection, so the code runs without that library on the class path. Both
 * outward lookups first check that Play services report availability. They then call the static
 * getAdvertisingIdInfo on the client class and read the returned info object through the getter
 * helpers. Every failure, whether a missing class, a null result or an exception, collapses to a
 * default: an empty string for the ID and false for the tracking flag.
 */
package com.appnext.appnextsdk;

import android.content.Context;

public class AdvertisingIdUtil {

	/**
	 * Class names are kept as strings and resolved with Class.forName at call time, so a missing
	 * Play services library surfaces as a caught exception rather than a link error.
	 */
	private static String playServicesUtilClass = "com.google.android.gms.common.GooglePlayServicesUtil";
	private static String adIdClientClass = "com.google.android.gms.ads.identifier.AdvertisingIdClient";

	/**
	 * Invokes getId on whatever info object is passed; a null ID, a non-String result or any
	 * reflection failure all yield defaultValue.
	 */
	static String getIdOrDefault(Object adIdInfo, String defaultValue) {
		try {
			Reflection.MethodCall reflector = new Reflection.MethodCall(adIdInfo, "getId");
			String adId = (String) reflector.invoke();
			return adId != null ? adId : defaultValue;
		} catch (Exception e) {
			return defaultValue;
		}
	}

	@SuppressWarnings("unused")
	static boolean isGooglePlayAvailable(Context context) {
		try {
			// A null target makes this a static call, resolved in the class given to inClass.
			Reflection.MethodCall reflector = new Reflection.MethodCall(null, "isGooglePlayServicesAvailable");
			Object status = reflector.inClass(Class.forName(playServicesUtilClass))
					.withArgument(Context.class, context).invoke();
			if (status != null) {
				// Only a status of exactly 0 counts as available; any other code, a null result or
				// a failure returns false.
				if(((Integer)status).intValue() == 0) {
					return true;
				}
				return false;
			} else {
				return false;
			}
		} catch (Exception e) {
			return false;
		}
	}

	static boolean isLimitAdTrackingEnabled(Object adIdInfo, boolean defaultValue) {
		try {
			Reflection.MethodCall reflector = new Reflection.MethodCall(adIdInfo, "isLimitAdTrackingEnabled");
			Boolean limited = (Boolean) reflector.invoke();
			if (limited != null) {
				return limited.booleanValue();
			} else {
				return defaultValue;
			}
		} catch (Exception e) {
			return defaultValue;
		}
	}

	/**
	 * Returns "" whenever Play services are unavailable or the lookup fails, so callers must treat
	 * the empty string as having no ID.
	 */
	static String getAdvertisingId(Context context) {
		if (isGooglePlayAvailable(context)) {
			try {
				Reflection.MethodCall reflector = new Reflection.MethodCall(null, "getAdvertisingIdInfo");
				Object adIdInfoNew = reflector.inClass(Class.forName(adIdClientClass))
						.withArgument(Context.class, context).invoke();
				if (adIdInfoNew != null) {
					return getIdOrDefault(adIdInfoNew, "");
				} else {
					return "";
				}
			} catch (Exception e) {
				return "";
			}
		} else {
			return "";
		}
	}

	public static boolean isAdTrackingLimited(Context context) {
		// Repeats the full getAdvertisingIdInfo lookup instead of sharing the info object with
		// getAdvertisingId; when nothing can be read, tracking is reported as not limited.
		if (isGooglePlayAvailable(context)) {
			try {
				Reflection.MethodCall reflector = new Reflection.MethodCall(null, "getAdvertisingIdInfo");
				Object adIdInfoNew = reflector.inClass(Class.forName(adIdClientClass))
						.withArgument(Context.class, context).invoke();
				if (adIdInfoNew != null) {
					return isLimitAdTrackingEnabled(adIdInfoNew, false);
				} else {
					return false;
				}
			} catch (Exception e) {
				return false;
			}
		} else {
			return false;
		}
	}
}
