package com.evdera.app;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.view.View;
import android.webkit.WebView;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class LaunchTest {
    @After
    public void tearDown() throws Exception {
        AppTestSupport.reset();
    }

    @Test
    public void launchShowsSplashThenApp() throws Exception {
        MainActivity activity = AppTestSupport.launch().get();
        WebView app = activity.findViewById(R.id.webview);
        WebView splash = activity.findViewById(R.id.splash_webview);
        assertEquals(MainActivity.APP_URL, shadowOf(app).getLastLoadedUrl());
        assertEquals("file:///android_asset/splash.html", shadowOf(splash).getLastLoadedUrl());
        assertNotNull(activity.findViewById(R.id.btn_retry));
        assertNotNull(activity.findViewById(R.id.btn_check_updates));
        assertEquals(View.GONE, activity.findViewById(R.id.error_layout).getVisibility());
    }
}
