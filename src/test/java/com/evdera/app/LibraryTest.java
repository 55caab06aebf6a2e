package com.evdera.app;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.webkit.WebView;

import androidx.media3.common.MediaItem;
import androidx.media3.session.LibraryResult;
import androidx.media3.session.MediaBrowser;
import androidx.media3.session.MediaSession;
import androidx.media3.session.MediaSessionService;
import androidx.media3.session.SessionToken;

import com.google.common.collect.ImmutableList;
import com.google.common.util.concurrent.ListenableFuture;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

import java.util.ArrayList;
import java.util.List;

/** J6: the car / media browser library. */
@RunWith(RobolectricTestRunner.class)
public class LibraryTest {
    private Application context;
    private ServiceController<MusicPlaybackService> service;
    private MediaBrowser browser;

    @Before
    public void setUp() throws Exception {
        context = RuntimeEnvironment.getApplication();
        service = Robolectric.buildService(MusicPlaybackService.class).create();
        ComponentName name = new ComponentName(context, MusicPlaybackService.class);
        Intent bind = new Intent(MediaSessionService.SERVICE_INTERFACE).setComponent(name);
        shadowOf(context).setComponentNameAndServiceForBindServiceForIntent(bind, name, service.get().onBind(bind));
        ListenableFuture<MediaBrowser> future = new MediaBrowser.Builder(context, new SessionToken(context, name)).buildAsync();
        browser = AppTestSupport.await(future);
    }

    @After
    public void tearDown() throws Exception {
        browser.release();
        service.destroy();
        AppTestSupport.reset();
    }

    private List<String> ids(ListenableFuture<LibraryResult<ImmutableList<MediaItem>>> future) throws Exception {
        List<String> ids = new ArrayList<>();
        for (MediaItem item : AppTestSupport.await(future).value) ids.add(item.mediaId);
        return ids;
    }

    @Test
    public void browsingGivesEachCategory() throws Exception {
        MediaItem root = AppTestSupport.await(browser.getLibraryRoot(null)).value;
        assertEquals("ROOT", root.mediaId);
        assertEquals(List.of("CAT_RECENT", "CAT_OLD_HITS", "CAT_TOP_HITS", "CAT_MOOD", "CAT_FAVORITES"),
                ids(browser.getChildren("ROOT", 0, 50, null)));
        assertEquals(9, ids(browser.getChildren("CAT_OLD_HITS", 0, 50, null)).size());
        assertEquals(6, ids(browser.getChildren("CAT_TOP_HITS", 0, 50, null)).size());
        assertEquals(4, ids(browser.getChildren("CAT_MOOD", 0, 50, null)).size());
        assertEquals("feat_1", ids(browser.getChildren("CAT_RECENT", 0, 50, null)).get(0));

        MusicHistoryDbHelper.getInstance(context).recordTrackPlayed("Hukum", "Anirudh", "Jailer", "");
        long id = MusicHistoryDbHelper.getInstance(context).getLastPlayedTrack().id;
        assertEquals(List.of("recent_" + id), ids(browser.getChildren("CAT_RECENT", 0, 50, null)));
        List<String> favorites = ids(browser.getChildren("CAT_FAVORITES", 0, 50, null));
        assertEquals("fav_" + id, favorites.get(0));
        assertEquals(7, favorites.size());

        assertEquals("Bohemian Rhapsody", AppTestSupport.await(browser.getItem("old_8")).value.mediaMetadata.title.toString());
        assertEquals(LibraryResult.RESULT_ERROR_BAD_VALUE, AppTestSupport.await(browser.getItem("nope")).resultCode);
    }

    @Test
    public void searchIsPaged() throws Exception {
        AppTestSupport.await(browser.search("kishore", null));
        assertEquals(List.of("old_1", "old_4"), ids(browser.getSearchResult("kishore", 0, 10, null)));
        assertEquals(List.of("old_4"), ids(browser.getSearchResult("kishore", 1, 1, null)));
        assertEquals(List.of(), ids(browser.getSearchResult("kishore", 1, 10, null)));
        assertEquals(9, ids(browser.getSearchResult("no such song", 0, 50, null)).size());
    }

    @Test
    public void playbackResumptionOffersTheOldHits() throws Exception {
        // Only System UI reaches this callback; the test plays its part.
        MediaSession session = service.get().getSessions().get(0);
        Object impl = AppTestSupport.field(session, "impl");
        MediaSession.Callback callback = (MediaSession.Callback) AppTestSupport.field(impl, "callback");
        MediaSession.MediaItemsWithStartPosition resumption =
                AppTestSupport.await(callback.onPlaybackResumption(session, session.getConnectedControllers().get(0)));
        assertEquals(9, resumption.mediaItems.size());
        assertEquals("old_1", resumption.mediaItems.get(0).mediaId);
        assertEquals(0, resumption.startIndex);
    }

    @Test
    public void choosingAnItemMakesTheAppPlayIt() throws Exception {
        MediaItem first = AppTestSupport.await(browser.getItem("old_9")).value;
        MediaItem chosen = AppTestSupport.await(browser.getItem("old_8")).value;
        browser.setMediaItem(chosen);
        assertTrue(AppTestSupport.idleUntil(() -> shadowOf(context).peekNextStartedActivity() != null));
        Intent launch = shadowOf(context).getNextStartedActivity();
        assertEquals(MusicPlaybackService.ACTION_PLAY_TRACK, launch.getAction());
        assertEquals("Bohemian Rhapsody", launch.getStringExtra("title"));
        assertEquals("Queen", launch.getStringExtra("artist"));

        MainActivity a = AppTestSupport.launch().get();
        WebView app = a.findViewById(R.id.webview);
        browser.setMediaItems(List.of(first, chosen), 1, 0);
        assertTrue(AppTestSupport.idleUntil(() -> shadowOf(app).getLastEvaluatedJavascript() != null));
        AppTestSupport.idle();
        assertTrue(shadowOf(app).getLastEvaluatedJavascript().contains("__triggerPlayTrackByName('Bohemian Rhapsody',"));
    }
}
