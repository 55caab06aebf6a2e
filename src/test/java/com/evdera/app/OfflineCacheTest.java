package com.evdera.app;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowNetworkCapabilities;
import org.robolectric.shadows.ShadowNetworkInfo;

import java.io.File;
import java.nio.charset.StandardCharsets;

/** J3: the offline cache of the app's pages and the network status for the page. */
@RunWith(RobolectricTestRunner.class)
public class OfflineCacheTest {
    @After
    public void tearDown() throws Exception {
        AppTestSupport.reset();
    }

    static String body(WebResourceResponse r) throws Exception {
        return new String(r.getData().readAllBytes(), StandardCharsets.UTF_8);
    }

    static ConnectivityManager cm(Context c) {
        return (ConnectivityManager) c.getSystemService(Context.CONNECTIVITY_SERVICE);
    }

    @Test
    public void appPagesAreKeptOnlineAndServedFromTheCacheOffline() throws Exception {
        MainActivity a = AppTestSupport.launch().get();
        WebView app = a.findViewById(R.id.webview);
        WebViewClient client = shadowOf(app).getWebViewClient();
        AppTestSupport.serve("evdera.lovable.app/index.html", "<html>v1</html>");
        AppTestSupport.serve("evdera.lovable.app/app.js", "run()");

        assertFalse(OfflineCacheManager.hasCachedShell(a));
        WebResourceResponse page = client.shouldInterceptRequest(app, AppTestSupport.request(MainActivity.APP_URL, "GET", true));
        assertEquals("text/html", page.getMimeType());
        assertEquals("utf-8", page.getEncoding());
        assertEquals("<html>v1</html>", body(page));
        assertNotNull(client.shouldInterceptRequest(app, AppTestSupport.request(MainActivity.APP_URL + "/app.js", "GET", false)));
        assertNull(client.shouldInterceptRequest(app, AppTestSupport.request("https://github.com/x.js", "GET", false)));
        assertNull(client.shouldInterceptRequest(app, AppTestSupport.request(MainActivity.APP_URL + "/api", "POST", false)));

        // Online but the server fails: the kept copy answers; an unknown page gets null.
        AppTestSupport.serve("evdera.lovable.app/index.html", "<html>v2</html>");
        new File(AppTestSupport.DATA.toFile(), "evdera.lovable.app/app.js").delete();
        assertEquals("run()", body(client.shouldInterceptRequest(app, AppTestSupport.request(MainActivity.APP_URL + "/app.js", "GET", false))));
        assertNull(client.shouldInterceptRequest(app, AppTestSupport.request(MainActivity.APP_URL + "/none", "GET", false)));

        shadowOf(cm(a)).setActiveNetworkInfo(null);
        assertEquals("<html>v1</html>", body(client.shouldInterceptRequest(app, AppTestSupport.request(MainActivity.APP_URL, "GET", true))));
        assertTrue(OfflineCacheManager.hasCachedShell(a));

        MainActivity.MediaBridge bridge = (MainActivity.MediaBridge) shadowOf(app).getJavascriptInterface("Android");
        assertFalse(bridge.isOnline());
        JSONObject status = new JSONObject(bridge.getNetworkStatus());
        assertFalse(status.getBoolean("online"));
        assertEquals("none", status.getString("type"));
        assertEquals("offline", status.getString("quality"));
    }

    @Test
    public void staleEntriesAreDroppedAtLaunch() throws Exception {
        MainActivity a = AppTestSupport.launch().get();
        AppTestSupport.serve("evdera.lovable.app/index.html", "<html>v1</html>");
        WebView app = a.findViewById(R.id.webview);
        shadowOf(app).getWebViewClient().shouldInterceptRequest(app, AppTestSupport.request(MainActivity.APP_URL, "GET", true));
        assertTrue(OfflineCacheManager.hasCachedShell(a));

        Robolectric.buildActivity(MainActivity.class).setup();
        assertTrue(OfflineCacheManager.hasCachedShell(a));
        for (File f : new File(a.getCacheDir(), "offline_cache").listFiles()) {
            f.setLastModified(System.currentTimeMillis() - OfflineCacheManager.MAX_AGE_MS - 60000);
        }
        Robolectric.buildActivity(MainActivity.class).setup();
        assertFalse(OfflineCacheManager.hasCachedShell(a));
    }

    @Test
    public void networkStatusGivesTypeMeteredAndQuality() throws Exception {
        MainActivity a = AppTestSupport.launch().get();
        ConnectivityManager cm = cm(a);
        shadowOf(cm).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
        MainActivity.MediaBridge bridge = (MainActivity.MediaBridge)
                shadowOf((WebView) a.findViewById(R.id.webview)).getJavascriptInterface("MediaBridge");
        int[] kbps = {20000, 5000, 800, 100};
        String[] quality = {"excellent", "good", "fair", "poor"};
        for (int i = 0; i < kbps.length; i++) {
            android.net.NetworkCapabilities caps = ShadowNetworkCapabilities.newInstance();
            shadowOf(caps).setLinkDownstreamBandwidthKbps(kbps[i]);
            shadowOf(cm).setNetworkCapabilities(cm.getActiveNetwork(), caps);
            JSONObject status = new JSONObject(bridge.getNetworkStatus());
            assertTrue(bridge.isOnline());
            assertTrue(status.getBoolean("online"));
            assertEquals("wifi", status.getString("type"));
            assertEquals(kbps[i], status.getInt("downstreamKbps"));
            assertEquals(quality[i], status.getString("quality"));
        }
    }
}
