package com.evdera.app;

import static org.junit.Assert.*;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.List;

/** J11: the play history. */
@RunWith(RobolectricTestRunner.class)
public class HistoryTest {
    @After
    public void tearDown() throws Exception {
        AppTestSupport.reset();
    }

    @Test
    public void recordsCountUpAndListMostRecentFirst() throws Exception {
        MusicHistoryDbHelper history = MusicHistoryDbHelper.getInstance(RuntimeEnvironment.getApplication());
        assertNull(history.getLastPlayedTrack());
        assertNull(history.getFavoriteOrRecentTrack());

        history.recordTrackPlayed("Hukum", "Anirudh", "", "");
        Thread.sleep(5);
        history.recordTrackPlayed("Kaavaalaa", null, "Jailer", "https://x/k.jpg");
        Thread.sleep(5);
        history.recordTrackPlayed(" Hukum ", "Anirudh", "Jailer", "https://x/h.jpg");
        history.recordTrackPlayed("INSTA MUSIC", "Anirudh", "", "");
        history.recordTrackPlayed(" ", "Anirudh", "", "");

        assertEquals(2, history.getTrackCount());
        MusicHistoryDbHelper.TrackInfo last = history.getLastPlayedTrack();
        assertEquals("Hukum", last.title);
        assertEquals(2, last.playCount);
        assertEquals("Jailer", last.album);
        assertEquals("https://x/h.jpg", last.artworkUrl);

        List<MusicHistoryDbHelper.TrackInfo> recent = history.getRecentTracks(10);
        assertEquals("Hukum", recent.get(0).title);
        assertEquals("Kaavaalaa", recent.get(1).title);
        assertEquals("EvdeRa", recent.get(1).artist);
        assertEquals(1, history.getRecentTracks(1).size());
        assertTrue(List.of("Hukum", "Kaavaalaa").contains(history.getFavoriteOrRecentTrack().title));
    }
}
