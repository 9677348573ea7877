/*
 * Drives AppnextAdManager end to end against an HttpServer on loopback. Each test points the
 * system property appnext.config.url at the server and sets the JSON that the /config handler
 * returns. It then starts a load through Appnext.showBubble, and the listener records each
 * callback in order. waitFor polls those events while draining the main looper, so work posted to
 * the main thread gets to run. The thumbnail is a real 4×4 PNG, so decoding and caching can
 * succeed, and setUp clears the shared singleton by reflection before each test.
 */
package com.appnext.appnextsdk;

import static java.nio.charset.StandardCharsets.UTF_8;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.pm.PackageInfo;
import android.graphics.Bitmap;
import android.os.Looper;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.lang.reflect.Field;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.CopyOnWriteArrayList;

/** Loads ads through the app's Appnext object from a stand-in ad server on loopback. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AppnextAdManagerTest {
    /**
     * Query strings of /config requests in arrival order; copy-on-write because the server's
     * thread adds to it while the test thread reads.
     */
    private final List<String> requests = new CopyOnWriteArrayList<>();
    private final List<String> events = new CopyOnWriteArrayList<>();
    /**
     * Body the /config handler sends, read on the server thread, hence volatile; load sets it
     * before each request.
     */
    private volatile String answer;
    private byte[] thumbnail;
    private HttpServer server;
    private String base;
    private String configUrl;
    private Application app;

    @Before
    public void setUp() throws Exception {
        app = RuntimeEnvironment.getApplication();
        // the manager is a process-wide singleton: each test starts from a new one
        Field instance = AppnextAdManager.class.getDeclaredField("instance");
        instance.setAccessible(true);
        instance.set(null, null);
        Bitmap bitmap = Bitmap.createBitmap(4, 4, Bitmap.Config.ARGB_8888);
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        bitmap.compress(Bitmap.CompressFormat.PNG, 100, png);
        thumbnail = png.toByteArray();
        // Port 0 lets the system pick a free port, read back below into base; a backlog of 0 means
        // the system default.
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/config", exchange -> {
            requests.add(exchange.getRequestURI().getQuery());
            reply(exchange, answer.getBytes(UTF_8));
        });
        server.createContext("/thumb.png", exchange -> reply(exchange, thumbnail));
        server.start();
        base = "http://127.0.0.1:" + server.getAddress().getPort();
        // The earlier value is kept so tearDown can put it back.
        configUrl = System.getProperty("appnext.config.url");
        // The manager appends the app id after id=, which gives the query the first test checks,
        // starting id=app-1.
        System.setProperty("appnext.config.url", base + "/config?id=");
    }

    @After
    public void tearDown() {
        server.stop(0);
        System.setProperty("appnext.config.url", configUrl);
    }

    private static void reply(HttpExchange exchange, byte[] body) throws IOException {
        // A length of -1 tells HttpServer that no body follows, which is what the empty-answer
        // test sends; 0 would instead mean a chunked body of unknown length.
        exchange.sendResponseHeaders(200, body.length == 0 ? -1 : body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }

    /**
     * The title argument is spliced in as a raw JSON fragment with its own trailing comma, so
     * ad("") leaves out the title key entirely, which the error test relies on.
     */
    private String ad(String title) {
        return "{\"ads\":[{\"blurb\":\"Blurb\",\"thumbnail_url\":\"" + base + "/thumb.png\"," + title
                + "\"campaign\":\"camp\",\"id\":\"ad-1\",\"androPck\":\"com.example.game\",\"androAct\":\"Main\","
                + "\"pubapp\":\"pub\",\"affLink\":\"aff\",\"affLink1\":\"aff1\"}],"
                + "\"text\":{\"caption\":\"Caption\",\"play\":\"Play\"},\"shouldTerminate\":false,"
                + "\"pubapp\":\"pub\",\"zoneid\":\"zone\",\"rnd\":{\"cb\":\"cb\"}}";
    }

    private void load(String answer) {
        this.answer = answer;
        // The listener is set before showBubble starts the load, so the first callback cannot be
        // missed.
        AppnextAdManager.getInstance().setListener(new AppnextAdManager.AdListener() {
            public void onAdLoaded() {
                events.add("loaded");
            }

            public void onImageLoaded(String imageUrlPart) {
                events.add("image " + imageUrlPart);
            }

            public void onError() {
                events.add("error");
            }
        });
        Appnext appnext = new Appnext(app);
        appnext.setAppID("app-1");
        appnext.showBubble();
    }

    /**
     * Polls up to 400 times at 25 ms, about ten seconds, idling the main looper on each pass; the
     * final assert fails the test if the condition never held.
     */
    private static void waitFor(Callable<Boolean> done) throws Exception {
        for (int i = 0; i < 400 && !done.call(); i++) {
            Thread.sleep(25);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertTrue(done.call());
    }

    @Test
    public void loadsTheAdParsesItCachesItsThumbnailAndTellsTheListener() throws Exception {
        load(ad("\"title\":\"Title\","));
        waitFor(() -> events.contains("loaded"));

        // The adsid is the fixed id returned by the AdvertisingIdFetcher in this build.
        assertTrue(requests.get(0).startsWith("id=app-1&adsid=00000000-0000-0000-0000-000000000000&device="));
        assertTrue(requests.get(0).endsWith("&firsttime=1&canSave=false"));
        AdInfo ad = AppnextAdManager.getInstance().getAdResult();
        assertEquals("Title", ad.title);
        assertEquals("Caption", ad.caption);
        assertEquals("aff", ad.affLink);
        assertEquals("aff1", ad.affLink1);
        assertEquals("zone", ad.zoneId);
        assertTrue(AppnextAdManager.getInstance().isBitmapCached(base + "/thumb.png"));
        // The image callback must come before loaded, so the thumbnail is already cached when the
        // ad is reported.
        assertEquals(List.of("image " + base + "/thumb.png", "loaded"), events);
    }

    @Test
    public void emptyAnswerAndMissingFieldAreReportedAsErrors() throws Exception {
        // An empty body and then an ad without a title must each give error, and the second must
        // never give loaded.
        load("");
        waitFor(() -> events.contains("error"));

        // Cleared so the second wait cannot pass on the first error.
        events.clear();
        load(ad(""));
        waitFor(() -> events.contains("error"));
        assertFalse(events.contains("loaded"));
    }

    @Test
    public void adForAnInstalledPackageIsRetriedOnceThenReported() throws Exception {
        PackageInfo installed = new PackageInfo();
        installed.packageName = "com.example.game";
        // With the ad's package marked as installed, the manager turns the ad down; two requests
        // show one retry before the error.
        shadowOf(app.getPackageManager()).installPackage(installed);

        load(ad("\"title\":\"Title\","));
        waitFor(() -> events.contains("error"));
        assertEquals(2, requests.size());
        assertFalse(events.contains("loaded"));
    }

    @Test
    public void adTrackingIsNotLimitedWithoutPlayServices() {
        assertFalse(AdvertisingIdUtil.isAdTrackingLimited(app));
    }
}
