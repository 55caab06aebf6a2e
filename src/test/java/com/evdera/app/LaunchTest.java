package com.evdera.app;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.time.Duration;

/** J1 launch, J2 load error / retry / refresh, J7 play a requested track, J10 back button. */
@RunWith(RobolectricTestRunner.class)
public class LaunchTest {
    @After
    public void tearDown() throws Exception {
        AppTestSupport.reset();
    }

    static WebView app(MainActivity a) {
        return a.findViewById(R.id.webview);
    }

    static String asset(MainActivity a, String name) throws Exception {
        try (InputStream in = a.getAssets().open(name)) {
            return new String(in.readAllBytes(), StandardCharsets.UTF_8);
        }
    }

    @Test
    public void launchRevealsTheAppOnceSplashAndPageFinish() throws Exception {
        MainActivity a = AppTestSupport.launch().get();
        WebView splash = a.findViewById(R.id.splash_webview);
        assertEquals("file:///android_asset/splash.html", shadowOf(splash).getLastLoadedUrl());
        assertEquals(MainActivity.APP_URL, shadowOf(app(a)).getLastLoadedUrl());
        assertTrue(asset(a, "splash.html").contains("AndroidBridge.onSplashComplete()"));
        assertEquals("android.permission.POST_NOTIFICATIONS",
                shadowOf(a).getLastRequestedPermission().requestedPermissions[0]);
        AlarmManager am = (AlarmManager) a.getSystemService(Context.ALARM_SERVICE);
        assertNotNull(shadowOf(am).getNextScheduledAlarm());

        ((MainActivity.SplashBridge) shadowOf(splash).getJavascriptInterface("AndroidBridge")).onSplashComplete();
        AppTestSupport.idle();
        assertNotEquals(View.VISIBLE, app(a).getVisibility());

        shadowOf(app(a)).getWebViewClient().onPageFinished(app(a), MainActivity.APP_URL);
        assertEquals(asset(a, "media_bridge.js"), shadowOf(app(a)).getLastEvaluatedJavascript());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertEquals(View.VISIBLE, app(a).getVisibility());
        assertEquals(View.GONE, splash.getVisibility());
    }

    @Test
    public void splashTimeoutRevealsWithoutTheBridge() throws Exception {
        MainActivity a = AppTestSupport.launch().get();
        shadowOf(app(a)).getWebViewClient().onPageFinished(app(a), MainActivity.APP_URL);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(11));
        assertNotEquals(View.VISIBLE, app(a).getVisibility());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        assertEquals(View.VISIBLE, app(a).getVisibility());
    }

    @Test
    public void linksToOtherSitesOpenInTheBrowser() throws Exception {
        MainActivity a = AppTestSupport.launch().get();
        WebViewClient client = shadowOf(app(a)).getWebViewClient();
        shadowOf(a).clearNextStartedActivities();
        assertFalse(client.shouldOverrideUrlLoading(app(a), AppTestSupport.request(MainActivity.APP_URL + "/library", "GET", true)));
        assertNull(shadowOf(a).getNextStartedActivity());
        assertTrue(client.shouldOverrideUrlLoading(app(a), AppTestSupport.request("https://example.com/", "GET", true)));
        Intent view = shadowOf(a).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        assertEquals("https://example.com/", view.getDataString());
    }

    @Test
    public void rotationKeepsTheWebViewState() throws Exception {
        ActivityController<MainActivity> c = AppTestSupport.launch();
        shadowOf(app(c.get())).pushEntryToHistory(MainActivity.APP_URL + "/library");
        c.recreate();
        assertEquals(MainActivity.APP_URL + "/library", app(c.get()).getUrl());
    }

    @Test
    public void mainFrameErrorShowsErrorScreenAndRetryOrRefreshReload() throws Exception {
        MainActivity a = AppTestSupport.launch().get();
        WebViewClient client = shadowOf(app(a)).getWebViewClient();
        View error = a.findViewById(R.id.error_layout);

        client.onReceivedError(app(a), AppTestSupport.request(MainActivity.APP_URL + "/x.png", "GET", false), AppTestSupport.HOST_LOOKUP_ERROR);
        assertEquals(View.GONE, error.getVisibility());

        client.onReceivedError(app(a), AppTestSupport.request(MainActivity.APP_URL, "GET", true), AppTestSupport.HOST_LOOKUP_ERROR);
        client.onPageFinished(app(a), MainActivity.APP_URL);
        assertEquals(View.VISIBLE, error.getVisibility());
        assertEquals(View.GONE, app(a).getVisibility());

        app(a).loadUrl("about:blank");
        a.findViewById(R.id.btn_retry).performClick();
        assertEquals(View.GONE, error.getVisibility());
        assertEquals(View.VISIBLE, app(a).getVisibility());
        assertEquals(MainActivity.APP_URL, shadowOf(app(a)).getLastLoadedUrl());

        app(a).loadUrl("about:blank");
        shadowOf(a).clickMenuItem(2);
        assertEquals(MainActivity.APP_URL, shadowOf(app(a)).getLastLoadedUrl());
    }

    @Test
    public void mainFrameErrorKeepsTheWebViewWithACachedShell() throws Exception {
        MainActivity a = AppTestSupport.launch().get();
        AppTestSupport.serve("evdera.lovable.app/index.html", "<html>EvdeRa</html>");
        WebViewClient client = shadowOf(app(a)).getWebViewClient();
        assertNotNull(client.shouldInterceptRequest(app(a), AppTestSupport.request(MainActivity.APP_URL, "GET", true)));

        client.onReceivedError(app(a), AppTestSupport.request(MainActivity.APP_URL, "GET", true), AppTestSupport.HOST_LOOKUP_ERROR);
        AppTestSupport.idle();
        assertEquals(View.GONE, a.findViewById(R.id.error_layout).getVisibility());
        assertEquals(View.VISIBLE, app(a).getVisibility());
    }

    @Test
    public void requestedTrackIsKeptUntilRevealThenPlayedAtOnce() throws Exception {
        AppTestSupport.startStandIn();
        Intent play = new Intent("com.evdera.app.PLAY_TRACK").putExtra("title", "Kaavaalaa").putExtra("artist", "it's");
        ActivityController<MainActivity> c = Robolectric.buildActivity(MainActivity.class, play).setup();
        MainActivity a = c.get();
        AppTestSupport.idle();
        assertNull(shadowOf(app(a)).getLastEvaluatedJavascript());

        ((MainActivity.SplashBridge) shadowOf((WebView) a.findViewById(R.id.splash_webview))
                .getJavascriptInterface("AndroidBridge")).onSplashComplete();
        shadowOf(app(a)).getWebViewClient().onPageFinished(app(a), MainActivity.APP_URL);
        AppTestSupport.idle();
        assertTrue(shadowOf(app(a)).getLastEvaluatedJavascript()
                .contains("__triggerPlayTrackByName('Kaavaalaa',"));
        assertTrue(shadowOf(app(a)).getLastEvaluatedJavascript().contains("'it\\'s'"));

        c.newIntent(new Intent().putExtra("title", "  "));
        AppTestSupport.idle();
        assertTrue(shadowOf(app(a)).getLastEvaluatedJavascript().contains("'Kaavaalaa'"));
        c.newIntent(new Intent("com.evdera.app.PLAY_TRACK").putExtra("title", "Naa Ready"));
        AppTestSupport.idle();
        assertTrue(shadowOf(app(a)).getLastEvaluatedJavascript().contains("'Naa Ready'"));
    }

    @Test
    public void backMovesToBackWhilePlayingElseHistoryElseSecondPressExits() throws Exception {
        MainActivity a = AppTestSupport.launch().get();
        MusicPlaybackService.isMusicCurrentlyPlaying = true;
        a.onBackPressed();
        assertEquals("Music continues in the background", ShadowToast.getTextOfLatestToast());
        assertFalse(a.isFinishing());

        MusicPlaybackService.isMusicCurrentlyPlaying = false;
        shadowOf(app(a)).setCanGoBack(true);
        a.onBackPressed();
        assertEquals(1, shadowOf(app(a)).getGoBackInvocations());

        shadowOf(app(a)).setCanGoBack(false);
        a.onBackPressed();
        assertEquals("Press back again to exit", ShadowToast.getTextOfLatestToast());
        assertFalse(a.isFinishing());
        a.onBackPressed();
        assertTrue(a.isFinishing());
    }
}
