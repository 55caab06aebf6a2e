/*
 * Exercises playback in both directions through MainActivity's MediaBridge, the object the page
 * calls. Metadata and position sent by the page must reach MusicPlaybackService's media session
 * and the play history. Commands sent through a MediaController must come back to the page as
 * evaluated JavaScript. Bridge calls only record service start intents under Robolectric, so each
 * test idles and then calls deliverStartedServices before it can connect a controller. tearDown
 * destroys any service that was built, then resets shared state through AppTestSupport.
 */
package com.evdera.app;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.AudioManager;
import android.util.Base64;
import android.webkit.WebView;

import androidx.media3.common.MediaMetadata;
import androidx.media3.session.MediaController;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

import java.io.ByteArrayOutputStream;

/** J4 now playing from the page, J5 controls from outside the page. */
@RunWith(RobolectricTestRunner.class)
public class PlaybackTest {
    private Application context;
    private MainActivity activity;
    private WebView app;
    private MainActivity.MediaBridge bridge;
    /**
     * Built lazily by deliverStartedServices from the first recorded start intent, and stays null
     * in a test that never starts the service, which tearDown checks before destroying it.
     */
    private ServiceController<MusicPlaybackService> service;

    @Before
    public void setUp() throws Exception {
        context = RuntimeEnvironment.getApplication();
        activity = AppTestSupport.launch().get();
        app = activity.findViewById(R.id.webview);
        // Robolectric's shadow keeps the objects passed to addJavascriptInterface, so the test
        // calls the same instance the page reaches under the name MediaBridge.
        bridge = (MainActivity.MediaBridge) shadowOf(app).getJavascriptInterface("MediaBridge");
    }

    @After
    public void tearDown() throws Exception {
        if (service != null) service.destroy();
        AppTestSupport.reset();
    }

    /** The host's part: hands each intent that the app started on to the service. */
    private MusicPlaybackService deliverStartedServices() {
        Intent intent;
        // Drains every start intent recorded so far: the service is created once, from the first
        // intent, and every intent, the first included, then gets its own onStartCommand.
        while ((intent = shadowOf(context).getNextStartedService()) != null) {
            if (service == null) service = org.robolectric.Robolectric.buildService(MusicPlaybackService.class, intent).create();
            service.withIntent(intent).startCommand(0, 1);
        }
        // At least one start intent must have been recorded in this test before the first call, or
        // service is still null here.
        return service.get();
    }

    private MediaController connect(MusicPlaybackService s) throws Exception {
        // The controller connects to the first session the service holds; AppTestSupport.await
        // takes the future from buildAsync and returns the controller.
        return AppTestSupport.await(new MediaController.Builder(context, s.getSessions().get(0).getToken()).buildAsync());
    }

    private void awaitJs(String fragment) throws Exception {
        // Polls until the latest script evaluated in the WebView contains the fragment; on failure
        // the message shows the last script seen.
        assertTrue("page got " + shadowOf(app).getLastEvaluatedJavascript(), AppTestSupport.idleUntil(() -> {
            String js = shadowOf(app).getLastEvaluatedJavascript();
            return js != null && js.contains(fragment);
        }));
        // Evaluating an empty script makes it the latest one, so a later awaitJs for the same
        // text, such as the second pause after the noisy broadcast, cannot pass on this old call.
        app.evaluateJavascript("", null);
    }

    /**
     * A blank bitmap of the given size, encoded as a PNG data URI, lets the test check the artwork
     * by its decoded width and height alone.
     */
    private static String pngDataUri(int w, int h) {
        Bitmap b = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        b.compress(Bitmap.CompressFormat.PNG, 100, out);
        return "data:image/png;base64," + Base64.encodeToString(out.toByteArray(), Base64.NO_WRAP);
    }

    @Test
    public void pageMetadataReachesTheSessionAndTheHistory() throws Exception {
        // One upcoming track is sent along with the current one, so the queue should hold two
        // items, with the upcoming title at index 1.
        bridge.updateMetadataWithUpcoming("Hukum", "Anirudh", "Jailer", pngDataUri(3, 2), true, "Kaavaalaa", "Shilpa Rao");
        AppTestSupport.idle();
        MusicPlaybackService s = deliverStartedServices();
        MediaController controller = connect(s);

        MediaMetadata m = controller.getMediaMetadata();
        assertEquals("Hukum", m.title.toString());
        assertEquals("Anirudh", m.artist.toString());
        assertEquals("Jailer", m.albumTitle.toString());
        assertTrue(controller.getPlayWhenReady());
        assertEquals(2, controller.getMediaItemCount());
        assertEquals("Kaavaalaa", controller.getMediaItemAt(1).mediaMetadata.title.toString());
        // Artwork bytes may arrive after the text fields, so this polls until they decode to the 3
        // by 2 bitmap that was sent.
        assertTrue(AppTestSupport.idleUntil(() -> {
            byte[] art = controller.getMediaMetadata().artworkData;
            Bitmap b = art == null ? null : BitmapFactory.decodeByteArray(art, 0, art.length);
            return b != null && b.getWidth() == 3 && b.getHeight() == 2;
        }));

        // The page sends seconds and the controller reports milliseconds: 215 becomes 215000, and
        // 42.5 becomes 42500, allowing 1000 ms of drift while playing.
        bridge.updatePlaybackInfo(42.5, 215, true);
        AppTestSupport.idle();
        // Delivers any start intent this call recorded to the same service; with none, the loop is
        // skipped.
        deliverStartedServices();
        assertTrue(AppTestSupport.idleUntil(() -> controller.getDuration() == 215000));
        assertEquals(42500, controller.getCurrentPosition(), 1000);

        // Playing on the channel and id that the service sets.
        Notification n = shadowOf(s).getLastForegroundNotification();
        assertEquals(MusicPlaybackService.NOTIFICATION_ID, shadowOf(s).getLastForegroundNotificationId());
        assertEquals(MusicPlaybackService.CHANNEL_ID, n.getChannelId());

        // Only playing, real titles land in the history.
        bridge.updateMetadata("INSTA MUSIC", "EvdeRa", "", "", true);
        bridge.updateMetadata("  ", "EvdeRa", "", "", true);
        bridge.updateMetadata("Paused Song", "EvdeRa", "", "", false);
        AppTestSupport.idle();
        MusicHistoryDbHelper history = MusicHistoryDbHelper.getInstance(context);
        // Only the track from the start of the test is counted.
        assertEquals(1, history.getTrackCount());
        assertEquals("Hukum", history.getLastPlayedTrack().title);
    }

    @Test
    public void outsideControlsReachThePage() throws Exception {
        bridge.updateMetadataWithUpcoming("Hukum", "Anirudh", "Jailer", "", true, "Kaavaalaa", "");
        bridge.updatePlaybackInfo(42.5, 215, true);
        AppTestSupport.idle();
        MusicPlaybackService s = deliverStartedServices();
        MediaController controller = connect(s);

        // The controller's commands are not applied to a player here; each one becomes a script
        // call in the page, and the test waits for it before sending the next.
        controller.pause();
        awaitJs("__triggerMediaAction('pause')");
        // Pausing also clears the service's static playing flag, the same flag that ReminderTest
        // sets by hand.
        assertFalse(MusicPlaybackService.isMusicCurrentlyPlaying);
        controller.play();
        awaitJs("__triggerMediaAction('play')");
        controller.seekToNext();
        awaitJs("__triggerMediaAction('nexttrack')");
        controller.seekToPrevious();
        awaitJs("__triggerMediaAction('previoustrack')");
        controller.seekTo(90500);
        // The seek position reaches the page in seconds: 90500 ms becomes 90.5.
        awaitJs("__triggerMediaSeek(90.5)");

        // The audio-becoming-noisy broadcast, sent when output leaves headphones, is answered as a
        // pause.
        context.sendBroadcast(new Intent(AudioManager.ACTION_AUDIO_BECOMING_NOISY));
        awaitJs("__triggerMediaAction('pause')");
        assertFalse(MusicPlaybackService.isMusicCurrentlyPlaying);

        // Action strings delivered as start commands drive the page in the same way as the
        // controller.
        service.withIntent(new Intent(MusicPlaybackService.ACTION_NEXT)).startCommand(0, 9);
        awaitJs("__triggerMediaAction('nexttrack')");
        service.withIntent(new Intent(MusicPlaybackService.ACTION_STOP)).startCommand(0, 10);
        // ACTION_STOP ends the service through stopSelf, which Robolectric records.
        assertTrue(shadowOf(s).isStoppedBySelf());
    }
}
