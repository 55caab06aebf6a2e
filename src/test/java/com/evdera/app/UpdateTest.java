/*
 * Tests the update flow in UpdateManager against files served through AppTestSupport.serve. A
 * version.json with a newer versionCode leads to an offer dialog and notification, then the
 * download, then an installer intent whose content URI reads back the served bytes. Other tests
 * cover the up-to-date toast for every manual way to start a check, a failed download followed by
 * retry, and the releases API answer when version.json is absent. launch drops the activity starts
 * made at launch, so the next started activity is the installer. Background work is awaited by
 * draining UpdateManager's executor and idling.
 */
package com.evdera.app;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.TextView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.time.Duration;

/** J9: the app update, against the stand-in server. */
@RunWith(RobolectricTestRunner.class)
public class UpdateTest {
    static final String DIR = AppTestSupport.UPDATE_DIR;
    static final String APK_URL = "https://" + DIR + "app-release.apk";
    /**
     * The served package bytes, which the installer's content URI must read back exactly.
     */
    static final byte[] APK = "stand-in package 1.5".getBytes(StandardCharsets.UTF_8);

    private Application context;
    private ActivityController<MainActivity> controller;

    @Before
    public void setUp() {
        context = RuntimeEnvironment.getApplication();
        // Install permission is granted by default; the first test withholds it to reach the
        // permission dialog.
        shadowOf(context.getPackageManager()).setCanRequestPackageInstalls(true);
    }

    @After
    public void tearDown() throws Exception {
        AppTestSupport.reset();
    }

    private static void serveVersion(int code) throws Exception {
        // Serves version.json with the given versionCode: 5 is offered as an update, while 1 gives
        // the up-to-date answer for v1.0.
        AppTestSupport.serve(DIR + "version.json", "{\"versionCode\": " + code + ", \"versionName\": \"1.5\","
                + " \"releaseNotes\": \"Faster start\", \"apkUrl\": \"" + APK_URL + "\"}");
    }

    private MainActivity launch() throws Exception {
        controller = AppTestSupport.launch();
        // Drops the notification permission request that the launch starts.
        while (shadowOf(controller.get()).getNextStartedActivity() != null) {}
        return controller.get();
    }

    private static AlertDialog awaitDialog(String title) throws Exception {
        // Polls until the latest dialog is showing with exactly this title; the assertion message
        // names the title waited for.
        assertTrue(title, AppTestSupport.idleUntil(() -> {
            AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
            return d != null && d.isShowing() && title.equals(String.valueOf(shadowOf(d).getTitle()));
        }));
        return ShadowAlertDialog.getLatestAlertDialog();
    }

    /** The installer intent that the update starts, and the bytes its content URI reads. */
    private byte[] awaitInstall(MainActivity a) throws Exception {
        // Polls until an activity start is recorded, then checks that it views a package archive
        // through the app's provider authority.
        assertTrue(AppTestSupport.idleUntil(() -> shadowOf(a).peekNextStartedActivity() != null));
        Intent install = shadowOf(a).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, install.getAction());
        assertEquals("application/vnd.android.package-archive", install.getType());
        assertEquals("com.evdera.app.provider", install.getData().getAuthority());
        // The bytes read through the content URI show that the installer points at the file that
        // was downloaded.
        try (InputStream in = context.getContentResolver().openInputStream(install.getData())) {
            return in.readAllBytes();
        }
    }

    @Test
    public void newerVersionIsOfferedDownloadedAndInstalledOnceAllowed() throws Exception {
        serveVersion(5);
        AppTestSupport.serve(DIR + "app-release.apk", APK);
        // Withholding the permission stops the update at the permission dialog.
        shadowOf(context.getPackageManager()).setCanRequestPackageInstalls(false);
        MainActivity a = launch();
        // 3600 ms reaches the automatic check made 3.5 s after launch.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(3600));

        AlertDialog offer = awaitDialog("New Update Available");
        assertTrue(shadowOf(offer).getMessage().toString().contains("New version: v1.5"));
        assertTrue(shadowOf(offer).getMessage().toString().contains("Faster start"));
        NotificationManager nm = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        assertEquals("EvdeRa Update Available", shadowOf(nm).getNotification(UpdateManager.NOTIFICATION_ID_UPDATE)
                .extras.getCharSequence(Notification.EXTRA_TITLE).toString());

        offer.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        AppTestSupport.idle();
        // The download has finished, so the progress notification reads ready, yet no installer
        // starts while the permission is withheld.
        awaitDialog("Install Permission Required");
        assertEquals("EvdeRa Update Ready", shadowOf(nm).getNotification(UpdateManager.NOTIFICATION_ID_PROGRESS)
                .extras.getCharSequence(Notification.EXTRA_TITLE).toString());
        assertNull(shadowOf(a).peekNextStartedActivity());

        shadowOf(context.getPackageManager()).setCanRequestPackageInstalls(true);
        // Pausing and resuming runs the permission check again; once it is allowed, the install
        // starts.
        controller.pause().resume();
        assertArrayEquals(APK, awaitInstall(a));
    }

    @Test
    public void upToDateIsToldOnEveryManualStartAndNotOnTheAutoCheck() throws Exception {
        serveVersion(1);
        MainActivity a = launch();
        // The automatic check finds version 1 and, unlike a manual check, shows neither a toast
        // nor a dialog.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(3600));
        AppTestSupport.drain(UpdateManager.class, "executor");
        assertNull(ShadowToast.getLatestToast());
        assertNull(ShadowAlertDialog.getLatestAlertDialog());

        WebView app = a.findViewById(R.id.webview);
        WebView splash = a.findViewById(R.id.splash_webview);
        // Six ways to start a manual check: menu item 1, the check button, the page's Android
        // interface, the splash bridge, a new intent with EXTRA_CHECK_UPDATE, and a fresh activity
        // launched with that extra.
        Runnable[] starts = {
            () -> shadowOf(a).clickMenuItem(1),
            () -> a.findViewById(R.id.btn_check_updates).performClick(),
            () -> ((MainActivity.MediaBridge) shadowOf(app).getJavascriptInterface("Android")).checkForUpdates(),
            () -> ((MainActivity.SplashBridge) shadowOf(splash).getJavascriptInterface("AndroidBridge")).checkForUpdates(),
            () -> controller.newIntent(new Intent().putExtra(UpdateManager.EXTRA_CHECK_UPDATE, true)),
            () -> Robolectric.buildActivity(MainActivity.class,
                    new Intent().putExtra(UpdateManager.EXTRA_CHECK_UPDATE, true)).setup(),
        };
        for (Runnable start : starts) {
            int before = shadowOf(context).getShownToasts().size();
            start.run();
            AppTestSupport.idle();
            AppTestSupport.drain(UpdateManager.class, "executor");
            // Each manual check adds two toasts, the latest being the up-to-date text with the
            // installed version.
            assertEquals(before + 2, shadowOf(context).getShownToasts().size());
            assertEquals("EvdeRa is up to date (v1.0)", ShadowToast.getTextOfLatestToast());
        }

        // After reset the next manual check is expected to fail and to say so in its toast.
        AppTestSupport.reset();
        shadowOf(a).clickMenuItem(1);
        AppTestSupport.drain(UpdateManager.class, "executor");
        assertTrue(ShadowToast.getTextOfLatestToast().startsWith("Unable to check for updates"));
    }

    @Test
    public void failedDownloadShowsTheFailureAndRetryDownloadsAgain() throws Exception {
        serveVersion(5);
        MainActivity a = launch();
        // No APK is served in this test, so the download gets a 404 response.
        shadowOf(a).clickMenuItem(1);
        awaitDialog("New Update Available").getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        AppTestSupport.idle();

        AlertDialog progress = ShadowAlertDialog.getLatestAlertDialog();
        TextView status = progress.findViewById(R.id.update_status_text);
        assertTrue(AppTestSupport.idleUntil(() -> status.getText().toString().startsWith("Download failed")));
        // The status text carries the HTTP status, and the action button becomes a visible Retry.
        assertEquals("Download failed: Server response HTTP 404", status.getText().toString());
        Button action = progress.findViewById(R.id.btn_update_action);
        assertEquals(View.VISIBLE, action.getVisibility());
        assertEquals("Retry", action.getText().toString());

        // Serving the APK now lets the Retry click download it and reach the installer.
        AppTestSupport.serve(DIR + "app-release.apk", APK);
        action.performClick();
        AppTestSupport.idle();
        assertArrayEquals(APK, awaitInstall(a));
    }

    @Test
    public void releasesApiAnswersWhenVersionJsonIsMissing() throws Exception {
        // With no version.json served, the check falls back to the releases API: the release name
        // becomes the offered version, giving "vEvdeRa 2.0", the body becomes the notes, and the
        // asset URL becomes the download.
        String apk = DIR + "EvdeRa-2.0.apk";
        AppTestSupport.serve("api.github.com/repos/example-dev/EvdeRa-Android/releases/tags/latest-apk",
                "{\"tag_name\": \"latest-apk\", \"name\": \"EvdeRa 2.0\", \"body\": \"From the releases API\","
                + " \"assets\": [{\"name\": \"EvdeRa-2.0.apk\", \"browser_download_url\": \"https://" + apk + "\"}]}");
        AppTestSupport.serve(apk, "package 2.0");
        MainActivity a = launch();
        shadowOf(a).clickMenuItem(1);
        AlertDialog offer = awaitDialog("New Update Available");
        assertTrue(shadowOf(offer).getMessage().toString().contains("New version: vEvdeRa 2.0"));
        assertTrue(shadowOf(offer).getMessage().toString().contains("From the releases API"));
        offer.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        AppTestSupport.idle();
        assertEquals("package 2.0", new String(awaitInstall(a), StandardCharsets.UTF_8));
    }
}
