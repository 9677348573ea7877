/*
 * Keeps one process-wide manager that fetches one ad description from a configuration endpoint,
 * validates it, prefetches its thumbnail and holds the result until it is cleared. loadAds starts
 * a ConfigFetchTask on a background thread. doInBackground builds the request from the placement
 * ID, advertising ID, device details and a first-call flag, parses the JSON reply into an AdInfo
 * and returns a status string. onPostExecute maps that string to listener callbacks and may
 * re-enter loadAds once to retry. The cached AdInfo, the bitmap cache and the retry flags are
 * instance state shared by all these steps.
 */
package com.appnext.appnextsdk;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Handler;
import android.provider.Settings;
import android.util.Log;

import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.HashMap;
import java.util.List;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.HttpVersion;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;
import org.apache.http.params.HttpProtocolParams;
import org.apache.http.util.EntityUtils;
import org.json.JSONException;
import org.json.JSONObject;

@SuppressLint("NewApi")
public class AppnextAdManager {

	/**
	 * Can be replaced through the appnext.config.url system property; the placement ID is appended
	 * directly after it.
	 */
	private final String configBaseUrl = "https://config.adserver.example/configuration.aspx?id=";

	private static AppnextAdManager instance;

	/**
	 * onImageLoaded is called from the background thread before the thumbnail download; onAdLoaded
	 * and onError are called from onPostExecute.
	 */
	static interface AdListener {
		public void onAdLoaded();

		public void onImageLoaded(String imageUrlPart);

		public void onError();
	}

	/**
	 * Sent as firsttime=1 only on the first request of this manager's lifetime, then cleared.
	 */
	private boolean firstTime = true;
	private String placementId = null;
	private String adsId = null;
	/**
	 * Sent as the canSave parameter; true only when ad tracking was found not to be limited.
	 */
	private boolean canSave = false;
	/**
	 * Incremented each time the offered app is already installed, and reset to 0 after a
	 * successful load.
	 */
	private int packageExistCount = 0;

	private static AdErrorListener fallbackListener;
	private static AdLoadedListener secondaryListener;

	/**
	 * Non-null for 60 seconds after a retry is started; resetDelayRunnable clears it when the
	 * delay ends.
	 */
	private Handler delayHandler = null;
	private boolean retryAllowed = true;
	private Runnable resetDelayRunnable = new Runnable() {
		public void run() {
			delayHandler = null;
		}
	};

	private ConfigFetchTask configTask = null;

	/**
	 * Last accepted ad; while it is set, loadAds returns without fetching until clearAdResult is
	 * called.
	 */
	private AdInfo adResult;
	/**
	 * Thumbnails keyed by the exact URL string passed to downloadBitmap; entries stay until
	 * clearBitmapCache.
	 */
	private HashMap<String, Bitmap> bitmapCache = new HashMap<String, Bitmap>();
	private AdListener listener;

	private AppnextAdManager() {
	}

	/**
	 * Lazily creates the shared instance, so all callers share one listener, cache and retry
	 * state.
	 */
	public static AppnextAdManager getInstance() {
		if (instance == null) {
			instance = new AppnextAdManager();
		}
		return instance;
	}

	private String getAdsId(Context context) {
		// The ID is looked up once and cached; the "GooglePlayConnectionFailed" marker makes a
		// later call try again. Example: the reflective path returns "", the fetcher fallback
		// throws, the marker is stored and sent in this request, and the next request retries.
		if (adsId == null || adsId.equals("GooglePlayConnectionFailed")) {
			adsId = AdvertisingIdUtil.getAdvertisingId(context);
			canSave = !AdvertisingIdUtil.isAdTrackingLimited(context);
			if (adsId.equals("")) {
				try {
					// The fallback calls AdvertisingIdFetcher.fetch separately for the ID and for
					// the tracking flag.
					adsId = AdvertisingIdFetcher.fetch(context).getId();
					canSave = !AdvertisingIdFetcher.fetch(context).isLimitAdTrackingEnabled();
				} catch (Exception e) {
					e.printStackTrace();
					adsId = "GooglePlayConnectionFailed";
				}
			}
		}
		return adsId;
	}

	/**
	 * True when an explicit intent for DownloadService resolves to at least one service, meaning
	 * the service is declared for this app.
	 */
	private boolean hasDownloadService(Context c) {
		PackageManager pacman = c.getPackageManager();
		Intent i = new Intent(c, DownloadService.class);
		List<ResolveInfo> list_srv = pacman
				.queryIntentServices(i, PackageManager.MATCH_DEFAULT_ONLY);
		return list_srv.size() > 0;
	}

	/**
	 * getPackageInfo throws NameNotFoundException for a package that is not installed, and that
	 * exception is the only signal used.
	 */
	private boolean isPackageInstalled(Context c, String packagename) {
		PackageManager pm = c.getPackageManager();
		try {
			pm.getPackageInfo(packagename, PackageManager.GET_META_DATA);
			return true;
		} catch (PackageManager.NameNotFoundException e) {
			return false;
		}
	}

	/**
	 * Returns null for failures that stay silent, "error" for network or parse failures, "json
	 * error" or "package exist" for ads that can't be shown, and "" on success.
	 */
	private class ConfigFetchTask extends AsyncTask<Void, Void, String> {
		private Context context;

		public ConfigFetchTask(Context context) {
			this.context = context;
		}

		@Override
		protected String doInBackground(Void... params) {
			HttpClient httpClient;
			HttpPost httpPost;
			try {
				HttpParams httpParameters = new BasicHttpParams();
				HttpProtocolParams.setVersion(httpParameters,
						HttpVersion.HTTP_1_1);
				// Allows 4 s to connect and 8 s waiting for data.
				HttpConnectionParams.setConnectionTimeout(httpParameters, 4000);
				HttpConnectionParams.setSoTimeout(httpParameters, 8000);
				httpClient = new DefaultHttpClient(httpParameters);
				String firsttimeParam = "&firsttime=0";
				if (firstTime) {
					firsttimeParam = "&firsttime=1";
					firstTime = false;
				}
				try {
					// String concatenation evaluates left to right, so getAdsId runs and updates
					// canSave before canSave is appended; only the device string is URL-encoded.
					httpPost = new HttpPost(System.getProperty("appnext.config.url", configBaseUrl) + placementId
							+ "&adsid=" + getAdsId(context) + "&device="
							+ getDeviceInfo() + firsttimeParam + "&canSave="
							+ canSave);
				} catch (Exception e) {
					Log.e("ad SDK", "problem with the placementID");
					return null;
				}
			} catch (Exception e) {
				return null;
			}
			String responseText;
			try {
				HttpResponse response = httpClient.execute(httpPost,
						HttpContextStore.getHttpContext(context));
				// The same context object from HttpContextStore is passed to execute and then
				// persisted.
				HttpContextStore.persist(context);
				responseText = EntityUtils.toString(response
						.getEntity());
			} catch (Exception e) {
				return "error";
			}
			if (responseText == null) {
				return "error";
			}
			try {
				try {
					// A reply whose callback is empty and which has no ads, or an empty body,
					// counts as no ad.
					if (responseText
							.equals("{\"rnd\": {\"cb\":\"\"},}")
							|| responseText.equals("")) {
						return "error";
					}
					AdInfo adInfo = new AdInfo();
					JSONObject json = new JSONObject(responseText);
					// Only the first element of the ads array is used; a missing required key
					// throws JSONException and yields "error".
					adInfo.blurb = json.getJSONArray("ads").getJSONObject(0).getString("blurb");
					adInfo.thumbnailUrl = json.getJSONArray("ads").getJSONObject(0).getString("thumbnail_url");
					if (adInfo.thumbnailUrl.startsWith("//")) {
						adInfo.thumbnailUrl = "http:" + adInfo.thumbnailUrl;
					}
					adInfo.title = json.getJSONArray("ads").getJSONObject(0).getString("title");
					adInfo.caption = json.getJSONObject("text").getString("caption");
					adInfo.playText = json.getJSONObject("text").getString("play");
					adInfo.campaign = json.getJSONArray("ads").getJSONObject(0).getString("campaign");
					adInfo.adId = json.getJSONArray("ads").getJSONObject(0).getString("id");
					adInfo.packageName = json.getJSONArray("ads").getJSONObject(0).getString("androPck");
					adInfo.activityName = json.getJSONArray("ads").getJSONObject(0).getString("androAct");
					adInfo.shouldTerminate = json.getBoolean("shouldTerminate");
					try {
						adInfo.adPublisherApp = json.getJSONArray("ads").getJSONObject(0).getString("pubapp");
						adInfo.publisherApp = json.getString("pubapp");
					} catch (Exception e) {
					}
					// Missing link fields default to "" so the APK check below can compare them.
					try {
						adInfo.affLink = json.getJSONArray("ads").getJSONObject(0).getString("affLink");
					} catch (Exception e) {
						adInfo.affLink = "";
					}
					try {
						adInfo.affLink1 = json.getJSONArray("ads").getJSONObject(0).getString("affLink1");
					} catch (Exception e) {
						adInfo.affLink1 = "";
					}
					try {
						adInfo.apkUrl = json.getJSONArray("ads").getJSONObject(0).getString("androApk");
					} catch (Exception e) {
						adInfo.apkUrl = "";
					}
					adInfo.zoneId = json
							.getString("zoneid");
					// rnd.cb is required; a missing rnd object fails the whole parse.
					adInfo.callback = json.getJSONObject("rnd").getString("cb");
					try {
						adInfo.webview = json.getJSONObject("text").getBoolean("webview");
					} catch (Exception e) {
						adInfo.webview = false;
					}
					// Any empty required field rejects the ad as "json error", which onPostExecute
					// may retry.
					if (adInfo.blurb.equals("")
							|| adInfo.thumbnailUrl.equals("")
							|| adInfo.caption.equals("")
							|| adInfo.title.equals("")
							|| adInfo.playText.equals("")
							|| adInfo.campaign.equals("")
							|| adInfo.adId.equals("")
							|| adInfo.packageName.equals("")
							|| adInfo.adPublisherApp.equals("")
							|| adInfo.publisherApp.equals("")) {
						return "json error";
					}
					boolean packageInstalled = isPackageInstalled(context,
							adInfo.packageName);
					// An ad for an app that is already installed is not shown; it counts as
					// rejected and may trigger a retry.
					if (packageInstalled) {
						packageExistCount++;
						return "package exist";
					}
					boolean unknownSourcesAllowed = false;
					try {
						// The setting is read from Settings.Global from API 17 on and from
						// Settings.Secure before that; if it can't be read, unknownSourcesAllowed
						// stays false.
						unknownSourcesAllowed = (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) ? Settings.Global
								.getInt(context.getContentResolver(),
										Settings.Global.INSTALL_NON_MARKET_APPS) == 1
								: Settings.Secure.getInt(
										context.getContentResolver(),
										Settings.Secure.INSTALL_NON_MARKET_APPS) == 1;
					} catch (Settings.SettingNotFoundException e) {
					}
					// An APK-only ad is unusable without unknown sources enabled or the download service
					if (!adInfo.apkUrl.equals("")
							&& (adInfo.affLink.equals("") && (!unknownSourcesAllowed || !hasDownloadService(context)))) {
						// Reuses the "package exist" status so the same retry path applies.
						return "package exist";

					}
					if (listener != null) {
						listener.onImageLoaded(adInfo.thumbnailUrl);
					}
					// Prefetches the thumbnail on this background thread so it is usually cached
					// before onAdLoaded fires.
					downloadBitmap(adInfo.thumbnailUrl);
					// Set only after every check passes, so adResult never holds a rejected ad.
					adResult = adInfo;
				} catch (JSONException e) {
					return "error";
				}
				packageExistCount = 0;
				return "";
			} catch (Exception e) {
				return null;
			}
		}

		@Override
		protected void onPostExecute(String response) {
			super.onPostExecute(response);
			// A null status is a silent failure, and no listener is told.
			if (response == null) {
				return;
			}
			try {
				if (response.equals("package exist")
						|| response.equals("json error")) {
					// Retry once right away, then allow no further retry until the delay runs out
					if (delayHandler == null) {
						// Example: a first rejection at t=0 retries and opens the 60 s window; a
						// second at t=10 s reports onError; one at t=90 s finds the handler
						// cleared and retryAllowed false, so it re-arms retryAllowed and reports
						// onError.
						if (retryAllowed) {
							retryAllowed = false;
							delayHandler = new Handler();
							delayHandler.postDelayed(resetDelayRunnable, 60000);
							// The task is cancelled and cleared first because its status is still
							// RUNNING during onPostExecute, and loadAds would otherwise return
							// without starting a new task.
							configTask.cancel(true);
							configTask = null;
							loadAds(context, placementId);
						} else {
							retryAllowed = true;
							if (listener != null) {
								listener.onError();
							}
							if (fallbackListener != null) {
								fallbackListener.onError();
							}
						}
					} else {
						if (listener != null) {
							listener.onError();
						}
						if (fallbackListener != null) {
							fallbackListener.onError();
						}
					}
				} else if (response.equals("error")) {
					if (listener != null) {
						listener.onError();
					}
					if (fallbackListener != null) {
						fallbackListener.onError();
					}
				} else {
					// Success re-arms the retry for the next load; secondaryListener only hears
					// about success and fallbackListener only about errors.
					retryAllowed = true;
					if (listener != null) {
						listener.onAdLoaded();
					}
					if (secondaryListener != null) {
						secondaryListener.onAdLoaded();
					}
				}
			} catch (Exception e) {
			}
		}

	}

	public void loadAds(Context context, String placementId) {
		// Stored even when the call returns early, so a later retry uses the latest placement ID.
		this.placementId = placementId;
		if (adResult != null) {
			return;
		}
		if (configTask != null)
			if (configTask.getStatus().equals(AsyncTask.Status.RUNNING)) {
				return;
			}

		if (configTask != null) {
			configTask.cancel(true);
			configTask = null;
		}
		configTask = new ConfigFetchTask(context);
		// From Honeycomb on, execute runs tasks one after another, so the thread pool executor is
		// named here to run this task in parallel with others.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
			configTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR,
					new Void[0]);
		} else {
			configTask.execute(new Void[0]);
		}
	}

	void setListener(AdListener listener) {
		this.listener = listener;
	}

	void clearAdResult() {
		this.adResult = null;
	}

	/**
	 * Runs the request on the calling thread; it returns null on a status other than 200 or on any
	 * failure, and only a non-null bitmap is cached.
	 */
	Bitmap downloadBitmap(final String url) {
		if (bitmapCache.containsKey(url)) {
			return bitmapCache.get(url);
		}
		final HttpParams httpParams = new BasicHttpParams();
		HttpProtocolParams.setVersion(httpParams, HttpVersion.HTTP_1_1);
		HttpConnectionParams.setConnectionTimeout(httpParams, 10000);
		HttpConnectionParams.setSoTimeout(httpParams, 15000);
		final HttpClient client = new DefaultHttpClient(httpParams);

		Bitmap output = null;
		HttpGet get = null;
		try {
			get = new HttpGet(url.trim());
			HttpResponse r = client.execute(get);
			final int statusCode = r.getStatusLine().getStatusCode();
			InputStream content = null;
			if (statusCode != HttpStatus.SC_OK) {
				client.getConnectionManager().shutdown();
				return null;
			}
			final HttpEntity entity = r.getEntity();
			if (entity != null) {
				try {
					content = entity.getContent();
					output = BitmapFactory.decodeStream(new StreamUtil.FlushedInputStream(
							content));
				} finally {
					if (content != null) {
						content.close();
					}
					// consumeContent releases the connection's content even when decoding fails.
					entity.consumeContent();
				}
			}
		} catch (final IOException e) {
			if (get != null) {
				get.abort();
			}
		} catch (final IllegalStateException e) {
			if (get != null) {
				get.abort();
			}
		} catch (final Exception e) {
			if (get != null) {
				get.abort();
			}
		}
		if (output != null) {
			bitmapCache.put(url, output);
		}
		return output;
	}

	/**
	 * Needs the exact URL string that was passed to downloadBitmap; there is no partial match.
	 */
	boolean isBitmapCached(String urlPart) {
		return bitmapCache.containsKey(urlPart);
	}

	AdInfo getAdResult() {
		return adResult;
	}

	public void clearBitmapCache() {
		if (bitmapCache != null) {
			bitmapCache.clear();
		}
	}

	/**
	 * Example: SDK 19 gives "android 19 <manufacturer> <model>" with spaces encoded as +; falls
	 * back to plain "android" if UTF-8 is unsupported.
	 */
	private String getDeviceInfo() {
		try {
			return URLEncoder.encode("android" + " " + Build.VERSION.SDK_INT
					+ " " + Build.MANUFACTURER + " " + Build.MODEL, "UTF-8");
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
			return "android";
		}
	}
}
