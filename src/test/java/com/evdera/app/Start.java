/*
 * Runs the app once so a person can see the result. main starts the local HTTPS file server on the
 * data folder (default stubs/data) with the trust store named by javax.net.ssl.trustStore, runs
 * Screen through JUnit, prints any failure traces and exits with 0 or 1. Screen launches
 * MainActivity under Robolectric and plays the WebView engine's part by calling the splash bridge
 * and the app page's WebViewClient by hand. It then advances the main looper past the startup
 * timers and prints view visibility, loaded URLs, the permission asked for, the last toast, any
 * open dialog and the posted notifications.
 */
package com.evdera.app;

import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.os.Looper;
import android.view.View;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.junit.runner.notification.Failure;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.nio.file.Path;
import java.time.Duration;

import standin.StandInServer;

/**
 * README's start command: launches MainActivity under Robolectric, this machine's Android host,
 * plays the WebView engine's part (the splash page's AndroidBridge call, the main page's load
 * through the WebViewClient) and prints what the screen shows.
 */
public class Start {
    public static void main(String[] args) throws Exception {
        StandInServer.start(Path.of(args.length > 0 ? args[0] : "stubs/data"),
                Path.of(System.getProperty("javax.net.ssl.trustStore")));
        // Running through JUnitCore gives Screen the Robolectric runner and its Android
        // environment, which main alone does not have.
        Result result = JUnitCore.runClasses(Screen.class);
        for (Failure f : result.getFailures()) System.err.println(f.getTrace());
        System.exit(result.wasSuccessful() ? 0 : 1);
    }

    @RunWith(RobolectricTestRunner.class)
    public static class Screen {
        @Test
        public void run() throws Exception {
            MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
            WebView app = activity.findViewById(R.id.webview);
            WebView splash = activity.findViewById(R.id.splash_webview);

            // The engine: the splash page calls its bridge, the app page loads through the client.
            ((MainActivity.SplashBridge) shadowOf(splash).getJavascriptInterface("AndroidBridge")).onSplashComplete();
            WebViewClient client = shadowOf(app).getWebViewClient();
            client.onPageStarted(app, MainActivity.APP_URL, null);
            // The page body is fetched through the client's shouldInterceptRequest; a null
            // response is treated as unreachable and reported to the client as a host lookup
            // error.
            WebResourceResponse page = client.shouldInterceptRequest(app,
                    AppTestSupport.request(MainActivity.APP_URL, "GET", true));
            if (page != null) {
                System.out.println("App page: " + page.getMimeType() + ", " + page.getData().readAllBytes().length + " bytes");
                client.onPageFinished(app, MainActivity.APP_URL);
            } else {
                System.out.println("App page: not reachable");
                client.onReceivedError(app, AppTestSupport.request(MainActivity.APP_URL, "GET", true),
                        AppTestSupport.HOST_LOOKUP_ERROR);
            }

            // Past the 3.5 s update check, its answer from the server, and the 12 s splash timeout.
            Looper main = Looper.getMainLooper();
            // 3600 ms passes the 3.5 s update check; the wait for its dialog may run out without
            // one, and 9 more seconds bring the clock past the 12 s splash timeout.
            shadowOf(main).idleFor(Duration.ofMillis(3600));
            AppTestSupport.idleUntil(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
            shadowOf(main).idleFor(Duration.ofSeconds(9));

            System.out.println("Views:");
            // Each of the three views is printed as visible, gone or invisible.
            for (int id : new int[] {R.id.webview, R.id.splash_webview, R.id.error_layout}) {
                View v = activity.findViewById(id);
                String state = v.getVisibility() == View.VISIBLE ? "visible" : v.getVisibility() == View.GONE ? "gone" : "invisible";
                System.out.println("  " + activity.getResources().getResourceEntryName(id) + ": " + state);
            }
            System.out.println("Loaded: webview " + shadowOf(app).getLastLoadedUrl()
                    + ", splash_webview " + shadowOf(splash).getLastLoadedUrl());
            // Only the first permission of the last request is printed.
            System.out.println("Permission asked: " + shadowOf(activity).getLastRequestedPermission().requestedPermissions[0]);
            Application context = RuntimeEnvironment.getApplication();
            if (ShadowToast.getLatestToast() != null) {
                System.out.println("Last toast: " + ShadowToast.getTextOfLatestToast());
            }
            AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
            // An open dialog is printed with its positive, neutral and negative button texts.
            if (dialog != null && dialog.isShowing()) {
                System.out.println("Dialog: " + shadowOf(dialog).getTitle() + "\n" + shadowOf(dialog).getMessage());
                System.out.println("  [" + dialog.getButton(AlertDialog.BUTTON_POSITIVE).getText() + "] ["
                        + dialog.getButton(AlertDialog.BUTTON_NEUTRAL).getText() + "] ["
                        + dialog.getButton(AlertDialog.BUTTON_NEGATIVE).getText() + "]");
            }
            NotificationManager nm = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
            for (Notification n : shadowOf(nm).getAllNotifications()) {
                System.out.println("Notification [" + n.getChannelId() + "]: "
                        + n.extras.getCharSequence(Notification.EXTRA_TITLE) + " - "
                        + n.extras.getCharSequence(Notification.EXTRA_TEXT));
            }
        }
    }
}
