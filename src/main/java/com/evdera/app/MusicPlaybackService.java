/*
 * Runs a media library service that mirrors playback happening elsewhere in the app, so that
 * system media controls, the media notification and browsing controllers can see and control it.
 * The app pushes title, artist, artwork, upcoming track, play state and position through
 * onStartCommand intents. Those intents update the service fields, and requestPlayerStateUpdate
 * makes the inner EvdeRaPlayer rebuild its State from those fields on the main looper. Controller
 * commands flow the other way: the player's handle methods update the same fields and broadcast
 * play, pause, next, previous or seek intents restricted to this package, and browse selections
 * are forwarded to MainActivity. Play state also drives a partial wake lock, released after a
 * delay, and a receiver that pauses when audio becomes noisy. Artwork is decoded on a background
 * thread, cached by URL and applied only on the main thread.
 */
package com.evdera.app;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.Shader;
import android.graphics.SweepGradient;
import android.media.AudioManager;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.os.PowerManager;
import android.os.SystemClock;
import android.util.Base64;
import android.util.LruCache;

import androidx.media3.common.C;
import androidx.media3.common.MediaItem;
import androidx.media3.common.MediaMetadata;
import androidx.media3.common.Player;
import androidx.media3.common.SimpleBasePlayer;
import androidx.media3.common.Tracks;
import androidx.media3.session.DefaultMediaNotificationProvider;
import androidx.media3.session.LibraryResult;
import androidx.media3.session.MediaLibraryService;
import androidx.media3.session.MediaSession;
import androidx.media3.session.SessionCommands;

import com.google.common.collect.ImmutableList;
import com.google.common.util.concurrent.Futures;
import com.google.common.util.concurrent.ListenableFuture;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;

public class MusicPlaybackService extends MediaLibraryService {

    /**
     * Actions the app sends to this service through onStartCommand to push track metadata, play
     * state and position, or to stop the service.
     */
    public static final String ACTION_UPDATE_METADATA = "com.evdera.app.UPDATE_METADATA";
    public static final String ACTION_UPDATE_STATE    = "com.evdera.app.UPDATE_STATE";
    public static final String ACTION_UPDATE_POSITION = "com.evdera.app.UPDATE_POSITION";
    public static final String ACTION_STOP            = "com.evdera.app.STOP";

    /**
     * Intent extra keys shared by the inbound update intents, the outbound broadcasts and the
     * launch intent built in handleTrackSelectedFromCar.
     */
    public static final String EXTRA_TITLE        = "title";
    public static final String EXTRA_ARTIST       = "artist";
    public static final String EXTRA_ALBUM        = "album";
    public static final String EXTRA_ARTWORK_URL  = "artwork_url";
    public static final String EXTRA_UPCOMING_TITLE  = "upcoming_title";
    public static final String EXTRA_UPCOMING_ARTIST = "upcoming_artist";
    public static final String EXTRA_IS_PLAYING   = "is_playing";
    public static final String EXTRA_POSITION_MS  = "position_ms";
    public static final String EXTRA_DURATION_MS  = "duration_ms";
    public static final String EXTRA_SEEK_POSITION_MS = "seek_position_ms";

    /**
     * These action strings have two uses. onStartCommand accepts PLAY, PAUSE, PREV and NEXT as
     * commands, and sendActionToApp and sendSeekToApp broadcast them, together with SEEK and
     * PLAY_TRACK, back to this package.
     */
    public static final String ACTION_PLAY        = "com.evdera.app.PLAY";
    public static final String ACTION_PAUSE       = "com.evdera.app.PAUSE";
    public static final String ACTION_NEXT        = "com.evdera.app.NEXT";
    public static final String ACTION_PREV        = "com.evdera.app.PREV";
    public static final String ACTION_SEEK        = "com.evdera.app.SEEK";
    public static final String ACTION_PLAY_TRACK  = "com.evdera.app.PLAY_TRACK";

    /**
     * The channel created in createNotificationChannel and the notification id are both handed to
     * the media notification provider in onCreate, so the channel id must stay the same in both
     * places.
     */
    public static final String CHANNEL_ID      = "evdera_playback_v2";
    public static final int    NOTIFICATION_ID = 101;
    /**
     * Capacity of artworkDataCache; because sizeOf returns 1, this counts entries, not bytes.
     */
    private static final int   MAX_CACHE_ENTRIES = 30;

    /**
     * Static mirror of isPlaying, written wherever isPlaying changes and cleared in onDestroy;
     * volatile so that reads from other threads see the latest write.
     */
    public static volatile boolean isMusicCurrentlyPlaying = false;

    private MediaLibrarySession mediaSession;
    private EvdeRaPlayer customPlayer;

    private PowerManager.WakeLock wakeLock;
    private AudioManager audioManager;

    /**
     * Maps the original artwork URL, taken before any size rewrite, to PNG bytes already scaled to
     * at most 512 pixels a side. Each entry counts as 1, so the 31st distinct URL evicts the least
     * recently used one whatever the byte sizes.
     */
    private final LruCache<String, byte[]> artworkDataCache = new LruCache<String, byte[]>(MAX_CACHE_ENTRIES) {
        @Override
        protected int sizeOf(String key, byte[] value) {
            return 1;
        }
    };

    /**
     * getState reads these fields on every rebuild. It also treats the default title "INSTA MUSIC"
     * as meaning no track is loaded, so changing this default needs the same change there.
     */
    private String currentTitle      = "INSTA MUSIC";
    private String currentArtist     = "Playing";
    private String currentAlbum      = "INSTA MUSIC";
    private String currentArtworkUrl = "";
    /**
     * Artwork bytes shown now. They are reset to fallbackArtworkData whenever the URL changes,
     * then replaced when a download for that same URL finishes.
     */
    private byte[] currentArtworkData = null;
    /**
     * Rendered once in onCreate; it is null only if drawing or encoding threw.
     */
    private byte[] fallbackArtworkData = null;
    
    /**
     * Upcoming track pushed by the app; when the title is blank, getState publishes a one-item
     * playlist.
     */
    private String upcomingTitle = "";
    private String upcomingArtist = "";

    private boolean isPlaying         = false;
    /**
     * Last position and duration reported by the app, in milliseconds. lastPositionUpdateMs is the
     * elapsedRealtime stamp that getState extrapolates from while playing, and 0 means no report
     * has arrived yet.
     */
    private long currentPositionMs    = 0;
    private long currentDurationMs    = 0;
    private long lastPositionUpdateMs = 0;

    /**
     * Main-thread handler used for the delayed wake-lock release and for moving state refreshes
     * and artwork results off other threads.
     */
    private final Handler mainHandler = new Handler(Looper.getMainLooper());

    /**
     * Pauses when audio output becomes noisy, as when headphones are unplugged. It broadcasts
     * PAUSE to the app, then updates local state itself instead of waiting for the app to report
     * back. It is registered only while playing.
     */
    private final BroadcastReceiver noisyAudioReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (AudioManager.ACTION_AUDIO_BECOMING_NOISY.equals(intent.getAction())) {
                // This path does not unregister the receiver, so this check keeps a second noisy
                // event from sending another pause.
                if (isPlaying) {
                    sendActionToApp(ACTION_PAUSE);
                    isPlaying = false;
                    isMusicCurrentlyPlaying = false;
                    releaseWakeLock();
                    requestPlayerStateUpdate();
                }
            }
        }
    };
    private boolean isNoisyReceiverRegistered = false;

    /**
     * Stored once so that removeCallbacks can cancel exactly the runnable that releaseWakeLock
     * posted; a new method reference made on each call would be a different object and would not
     * match.
     */
    private final Runnable releaseWakeLockRunnable = this::releaseWakeLockNow;

    /**
     * Builds everything once, in order: the notification channel, then the fallback artwork so the
     * first getState already has an image, then the player on the main looper. After that come the
     * session wrapping the player with the browse callback, and finally the notification provider
     * using the same channel id and notification id.
     */
    @Override
    public void onCreate() {
        super.onCreate();
        createNotificationChannel();

        audioManager = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
        fallbackArtworkData = createFallbackArtworkBytes();
        currentArtworkData = fallbackArtworkData;

        customPlayer = new EvdeRaPlayer(Looper.getMainLooper());

        Intent sessionIntent = new Intent(this, MainActivity.class);
        // Brings an existing MainActivity to the front, instead of stacking a new copy, when the
        // session activity is opened from the notification or a controller.
        sessionIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
        PendingIntent sessionActivityPI = PendingIntent.getActivity(
                this, 0, sessionIntent,
                PendingIntent.FLAG_IMMUTABLE
        );

        MediaLibrarySession.Callback sessionCallback = new MediaLibrarySession.Callback() {
            // Starts from the library's default grant and adds transport, seek and playlist
            // commands so controllers may send the commands EvdeRaPlayer handles. getState lists
            // the same commands plus the metadata, timeline and current-item getters.
            @Override
            public MediaSession.ConnectionResult onConnect(MediaSession session, MediaSession.ControllerInfo controller) {
                MediaSession.ConnectionResult defaultResult = MediaLibrarySession.Callback.super.onConnect(session, controller);
                SessionCommands.Builder sessionCommands = defaultResult.availableSessionCommands.buildUpon();
                Player.Commands.Builder playerCommands = defaultResult.availablePlayerCommands.buildUpon();
                playerCommands.add(Player.COMMAND_PLAY_PAUSE);
                playerCommands.add(Player.COMMAND_STOP);
                playerCommands.add(Player.COMMAND_SEEK_TO_NEXT);
                playerCommands.add(Player.COMMAND_SEEK_TO_PREVIOUS);
                playerCommands.add(Player.COMMAND_SEEK_TO_NEXT_MEDIA_ITEM);
                playerCommands.add(Player.COMMAND_SEEK_TO_PREVIOUS_MEDIA_ITEM);
                playerCommands.add(Player.COMMAND_SEEK_TO_MEDIA_ITEM);
                playerCommands.add(Player.COMMAND_SEEK_FORWARD);
                playerCommands.add(Player.COMMAND_SEEK_BACK);
                playerCommands.add(Player.COMMAND_SEEK_IN_CURRENT_MEDIA_ITEM);
                playerCommands.add(Player.COMMAND_SET_MEDIA_ITEM);
                playerCommands.add(Player.COMMAND_CHANGE_MEDIA_ITEMS);

                return MediaSession.ConnectionResult.accept(sessionCommands.build(), playerCommands.build());
            }

            // Root of the browse tree: a browsable, not playable folder with id ROOT, whose
            // children come from getMediaItemsForParent.
            @Override
            public ListenableFuture<LibraryResult<MediaItem>> onGetLibraryRoot(MediaLibrarySession session, MediaSession.ControllerInfo controller, MediaLibraryService.LibraryParams params) {
                MediaMetadata rootMetadata = new MediaMetadata.Builder()
                        .setTitle("EvdeRa")
                        .setIsBrowsable(true)
                        .setIsPlayable(false)
                        .setFolderType(MediaMetadata.FOLDER_TYPE_MIXED)
                        .build();
                MediaItem rootItem = new MediaItem.Builder()
                        .setMediaId("ROOT")
                        .setMediaMetadata(rootMetadata)
                        .build();
                return Futures.immediateFuture(LibraryResult.ofItem(rootItem, params));
            }

            // Ignores page and pageSize and returns the whole child list for parentId; an unknown
            // id yields an empty list, not an error.
            @Override
            public ListenableFuture<LibraryResult<ImmutableList<MediaItem>>> onGetChildren(MediaLibrarySession session, MediaSession.ControllerInfo controller, String parentId, int page, int pageSize, MediaLibraryService.LibraryParams params) {
                List<MediaItem> childrenList = getMediaItemsForParent(parentId);
                return Futures.immediateFuture(LibraryResult.ofItemList(ImmutableList.copyOf(childrenList), params));
            }

            // Looks the id up by rebuilding every category list; an id that matches none gives
            // RESULT_ERROR_BAD_VALUE.
            @Override
            public ListenableFuture<LibraryResult<MediaItem>> onGetItem(MediaLibrarySession session, MediaSession.ControllerInfo controller, String mediaId) {
                MediaItem item = findMediaItemById(mediaId);
                if (item != null) {
                    return Futures.immediateFuture(LibraryResult.ofItem(item, null));
                }
                return Futures.immediateFuture(LibraryResult.ofError(LibraryResult.RESULT_ERROR_BAD_VALUE));
            }

            // Accepts any subscription without sending change notifications; the lists are rebuilt
            // on each request anyway.
            @Override
            public ListenableFuture<LibraryResult<Void>> onSubscribe(MediaLibrarySession session, MediaSession.ControllerInfo controller, String parentId, MediaLibraryService.LibraryParams params) {
                return Futures.immediateFuture(LibraryResult.ofVoid());
            }

            // Only the first added item is acted on, by handing it to the app as the track to
            // play; the list is returned as given.
            @Override
            public ListenableFuture<List<MediaItem>> onAddMediaItems(MediaSession session, MediaSession.ControllerInfo controller, List<MediaItem> mediaItems) {
                if (mediaItems != null && !mediaItems.isEmpty()) {
                    handleTrackSelectedFromCar(mediaItems.get(0));
                }
                return Futures.immediateFuture(mediaItems);
            }

            @Override
            public ListenableFuture<MediaSession.MediaItemsWithStartPosition> onSetMediaItems(MediaSession session, MediaSession.ControllerInfo controller, List<MediaItem> mediaItems, int startIndex, long startPositionMs) {
                if (mediaItems != null && !mediaItems.isEmpty()) {
                    // Clamps an out-of-range startIndex to the first item. For example, startIndex
                    // -1, or 5 for a three-item list, picks item 0, so a request without a usable
                    // start index still plays something.
                    int targetIndex = (startIndex >= 0 && startIndex < mediaItems.size()) ? startIndex : 0;
                    handleTrackSelectedFromCar(mediaItems.get(targetIndex));
                }
                // Not the default, which hands the list to onAddMediaItems and so plays the first item
                // after the chosen one.
                return Futures.immediateFuture(new MediaSession.MediaItemsWithStartPosition(mediaItems, startIndex, startPositionMs));
            }

            // Runs the search once to count matches and tells the controller how many results
            // exist; onGetSearchResult runs the same search again to serve pages.
            @Override
            public ListenableFuture<LibraryResult<Void>> onSearch(MediaLibrarySession session, MediaSession.ControllerInfo controller, String query, MediaLibraryService.LibraryParams params) {
                List<MediaItem> matchingTracks = searchTracks(query);
                session.notifySearchResultChanged(controller, query, matchingTracks.size(), params);
                return Futures.immediateFuture(LibraryResult.ofVoid(params));
            }

            @Override
            public ListenableFuture<LibraryResult<ImmutableList<MediaItem>>> onGetSearchResult(MediaLibrarySession session, MediaSession.ControllerInfo controller, String query, int page, int pageSize, MediaLibraryService.LibraryParams params) {
                List<MediaItem> results = searchTracks(query);
                // Worked pages for 11 results and pageSize 5: page 1 gives items 5 to 9, page 2
                // gives item 10 only, and page 3 starts at 15, past the end, so it returns an
                // empty list.
                int startIndex = Math.max(0, page * pageSize);
                int endIndex = Math.min(results.size(), startIndex + pageSize);
                List<MediaItem> paginatedResults = (startIndex < results.size()) ? results.subList(startIndex, endIndex) : new ArrayList<>();
                return Futures.immediateFuture(LibraryResult.ofItemList(ImmutableList.copyOf(paginatedResults), params));
            }

            // Resumption offers the old-hits list, or the featured list if that one is empty,
            // starting at index 0 and position 0.
            @Override
            public ListenableFuture<MediaSession.MediaItemsWithStartPosition> onPlaybackResumption(MediaSession session, MediaSession.ControllerInfo controller) {
                List<MediaItem> history = getOldHitTracks();
                if (history.isEmpty()) {
                    history = getFeaturedTracks();
                }
                return Futures.immediateFuture(new MediaSession.MediaItemsWithStartPosition(history, 0, 0L));
            }
        };

        // The session wraps customPlayer, so every controller command lands in EvdeRaPlayer's
        // handle methods; addSession registers it with this service so the service can drive the
        // media notification for it.
        mediaSession = new MediaLibrarySession.Builder(this, customPlayer, sessionCallback)
                .setSessionActivity(sessionActivityPI)
                .setId("EvdeRaSession")
                .build();
        addSession(mediaSession);

        // Uses the channel created at the start of onCreate; the provider posts its notification
        // under NOTIFICATION_ID.
        DefaultMediaNotificationProvider notificationProvider = new DefaultMediaNotificationProvider.Builder(this)
                .setChannelId(CHANNEL_ID)
                .setNotificationId(NOTIFICATION_ID)
                .build();
        notificationProvider.setSmallIcon(R.drawable.ic_music_note);
        setMediaNotificationProvider(notificationProvider);
    }

    /**
     * Every controller gets the same single session.
     */
    @Override
    public MediaLibrarySession onGetSession(MediaSession.ControllerInfo controllerInfo) {
        return mediaSession;
    }

    /**
     * Refreshes the player's published State. invalidateState has to run on the player's looper,
     * which is the main one here, so calls from other threads are posted there. The null check
     * covers calls arriving after onDestroy has cleared customPlayer.
     */
    private void requestPlayerStateUpdate() {
        if (Looper.myLooper() == Looper.getMainLooper()) {
            if (customPlayer != null) {
                customPlayer.refreshState();
            }
        } else {
            mainHandler.post(() -> {
                if (customPlayer != null) {
                    customPlayer.refreshState();
                }
            });
        }
    }

    /**
     * Cancels any pending delayed release first, so a pause followed by play within 25 seconds
     * keeps the lock held without a gap. The lock is not reference counted, so repeated acquires
     * need only one release. The 10,800,000 ms timeout, three hours, frees it even if no release
     * runs. Any failure is ignored, and playback continues without the lock.
     */
    private void acquireWakeLock() {
        mainHandler.removeCallbacks(releaseWakeLockRunnable);
        try {
            if (wakeLock == null) {
                PowerManager pm = (PowerManager) getSystemService(Context.POWER_SERVICE);
                if (pm != null) {
                    wakeLock = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "EvdeRa:PlaybackWakeLock");
                    wakeLock.setReferenceCounted(false);
                }
            }
            // Skipping acquire while the lock is held also means later play events do not restart
            // the three-hour timeout.
            if (wakeLock != null && !wakeLock.isHeld()) {
                wakeLock.acquire(3 * 60 * 60 * 1000L);
            }
        } catch (Exception ignored) {}
    }

    /**
     * Defers the release by 25 seconds instead of releasing now. Because any earlier pending
     * release is replaced, the 25 seconds count from the latest pause, stop or noisy event.
     */
    private void releaseWakeLock() {
        mainHandler.removeCallbacks(releaseWakeLockRunnable);
        mainHandler.postDelayed(releaseWakeLockRunnable, 25000L);
    }

    /**
     * Immediate release, run by the delayed runnable and by onDestroy.
     */
    private void releaseWakeLockNow() {
        try {
            if (wakeLock != null && wakeLock.isHeld()) {
                wakeLock.release();
            }
        } catch (Exception ignored) {}
    }

    /**
     * Every play event calls this, so the flag keeps the receiver from being registered twice; it
     * is set only after registration succeeds.
     */
    private void registerNoisyReceiver() {
        if (!isNoisyReceiverRegistered) {
            try {
                IntentFilter filter = new IntentFilter(AudioManager.ACTION_AUDIO_BECOMING_NOISY);
                registerReceiver(noisyAudioReceiver, filter);
                isNoisyReceiverRegistered = true;
            } catch (Exception ignored) {}
        }
    }

    /**
     * The flag is cleared even if unregistering throws, so a later play event registers the
     * receiver afresh.
     */
    private void unregisterNoisyReceiver() {
        if (isNoisyReceiverRegistered) {
            try {
                unregisterReceiver(noisyAudioReceiver);
            } catch (Exception ignored) {}
            isNoisyReceiverRegistered = false;
        }
    }

    /**
     * Notification channels exist only from API 26, so earlier versions skip this. The channel
     * uses default importance with sound and vibration turned off, and public lock-screen
     * visibility so the controls show there.
     */
    private void createNotificationChannel() {
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.O) {
            NotificationChannel channel = new NotificationChannel(
                    CHANNEL_ID,
                    "Music Playback",
                    NotificationManager.IMPORTANCE_DEFAULT
            );
            channel.setDescription("EvdeRa playback controls and media notification");
            channel.setShowBadge(true);
            channel.setLockscreenVisibility(Notification.VISIBILITY_PUBLIC);
            channel.enableVibration(false);
            channel.setSound(null, null);

            NotificationManager notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
            if (notificationManager != null) {
                notificationManager.createNotificationChannel(channel);
            }
        }
    }

    /**
     * Matches the trimmed query as a case-insensitive substring of title, artist and album, over
     * the old-hit and featured lists combined in that order; recent, mood and favorite items are
     * not searched. A blank query, or one with no match, returns the full old-hit list of nine
     * items instead of an empty result.
     */
    private List<MediaItem> searchTracks(String query) {
        List<MediaItem> results = new ArrayList<>();
        if (query == null || query.trim().isEmpty()) {
            return getOldHitTracks();
        }
        // Both the query and each field are lowercased with the same default-locale call, so both
        // sides are folded the same way.
        String normalized = query.toLowerCase().trim();
        List<MediaItem> allTracks = new ArrayList<>();
        allTracks.addAll(getOldHitTracks());
        allTracks.addAll(getFeaturedTracks());

        for (MediaItem item : allTracks) {
            if (item.mediaMetadata != null) {
                String title = item.mediaMetadata.title != null ? item.mediaMetadata.title.toString().toLowerCase() : "";
                String artist = item.mediaMetadata.artist != null ? item.mediaMetadata.artist.toString().toLowerCase() : "";
                String album = item.mediaMetadata.albumTitle != null ? item.mediaMetadata.albumTitle.toString().toLowerCase() : "";
                if (title.contains(normalized) || artist.contains(normalized) || album.contains(normalized)) {
                    results.add(item);
                }
            }
        }
        if (results.isEmpty()) {
            return getOldHitTracks();
        }
        return results;
    }

    /**
     * The root check accepts null, empty, "/", ROOT in any case, and anything starting with
     * uppercase ROOT such as "ROOT/x", so differing root ids all get the five category folders.
     * Other ids are matched case-insensitively, and an unknown id gives an empty list.
     */
    private List<MediaItem> getMediaItemsForParent(String parentId) {
        List<MediaItem> list = new ArrayList<>();
        if (parentId == null || parentId.isEmpty() || "ROOT".equalsIgnoreCase(parentId) || "/".equals(parentId) || parentId.startsWith("ROOT")) {
            list.add(createCategoryItem("CAT_RECENT", "Recently Played", "Your recent listening history", MediaMetadata.FOLDER_TYPE_TITLES));
            list.add(createCategoryItem("CAT_OLD_HITS", "Old Hits & Evergreen Classics", "Timeless 70s, 80s, 90s & Golden Era", MediaMetadata.FOLDER_TYPE_PLAYLISTS));
            list.add(createCategoryItem("CAT_TOP_HITS", "Top Hits & Trending", "Most popular tracks on EvdeRa", MediaMetadata.FOLDER_TYPE_PLAYLISTS));
            list.add(createCategoryItem("CAT_MOOD", "AI Mood Mixes", "Chill, Energy, Focus and Party vibes", MediaMetadata.FOLDER_TYPE_PLAYLISTS));
            list.add(createCategoryItem("CAT_FAVORITES", "Favorites & Library", "Saved songs and top tracks", MediaMetadata.FOLDER_TYPE_TITLES));
        }
        else if ("CAT_OLD_HITS".equalsIgnoreCase(parentId)) {
            list.addAll(getOldHitTracks());
        }
        else if ("CAT_RECENT".equalsIgnoreCase(parentId)) {
            // Reads up to 20 recent tracks from the history helper, each given an id prefixed
            // recent_ so it stays apart from the fixed ids. A null or empty history falls back to
            // the featured list.
            MusicHistoryDbHelper dbHelper = MusicHistoryDbHelper.getInstance(this);
            List<MusicHistoryDbHelper.TrackInfo> history = dbHelper.getRecentTracks(20);
            if (history != null && !history.isEmpty()) {
                for (MusicHistoryDbHelper.TrackInfo info : history) {
                    list.add(createPlayableItem("recent_" + info.id, info.title, info.artist, info.album, info.artworkUrl));
                }
            } else {
                list.addAll(getFeaturedTracks());
            }
        }
        else if ("CAT_TOP_HITS".equalsIgnoreCase(parentId)) {
            list.addAll(getFeaturedTracks());
        }
        else if ("CAT_MOOD".equalsIgnoreCase(parentId)) {
            // Mood mixes are fixed playable items; selecting one hands its title and artist to the
            // app like any track.
            list.add(createPlayableItem("mood_1", "Tamil Vibe Station", "Anirudh, AR Rahman, Yuvan", "AI Mood Mix", "https://c.saavncdn.com/222/Leo-Tamil-2023-20231019104033-500x500.jpg"));
            list.add(createPlayableItem("mood_2", "Late Night Chill", "EvdeRa AI", "Chillout", "https://images.unsplash.com/photo-1518609878373-06d740f60d8b?w=500&h=500&fit=crop"));
            list.add(createPlayableItem("mood_3", "High Energy Workout", "EvdeRa AI", "Workout", "https://images.unsplash.com/photo-1534528741775-53994a69daeb?w=500&h=500&fit=crop"));
            list.add(createPlayableItem("mood_4", "Focus & Deep Work", "EvdeRa AI", "Ambient", "https://images.unsplash.com/photo-1470225620780-dba8ba36b745?w=500&h=500&fit=crop"));
        }
        else if ("CAT_FAVORITES".equalsIgnoreCase(parentId)) {
            // One favourite or recent track, when the helper returns one, comes first, followed by
            // the featured list.
            MusicHistoryDbHelper dbHelper = MusicHistoryDbHelper.getInstance(this);
            MusicHistoryDbHelper.TrackInfo fav = dbHelper.getFavoriteOrRecentTrack();
            if (fav != null) {
                list.add(createPlayableItem("fav_" + fav.id, fav.title, fav.artist, fav.album, fav.artworkUrl));
            }
            list.addAll(getFeaturedTracks());
        }
        return list;
    }

    /**
     * Rebuilds the fixed items on every call; each carries an http artwork URI through
     * createPlayableItem.
     */
    private List<MediaItem> getOldHitTracks() {
        List<MediaItem> oldList = new ArrayList<>();
        oldList.add(createPlayableItem("old_1", "Pal Pal Dil Ke Paas", "Kishore Kumar", "Blackmail", "https://c.saavncdn.com/112/Blackmail-Hindi-1973-20221124115124-500x500.jpg"));
        oldList.add(createPlayableItem("old_2", "Tujhe Dekha To", "Lata Mangeshkar, Kumar Sanu", "Dilwale Dulhania Le Jayenge", "https://c.saavncdn.com/326/Dilwale-Dulhania-Le-Jayenge-Hindi-1995-20200924151745-500x500.jpg"));
        oldList.add(createPlayableItem("old_3", "Jotheyali Jothe Jotheyali", "S.P. Balasubrahmanyam, S. Janaki", "Geetha - Ilaiyaraaja", "https://c.saavncdn.com/978/Geetha-Kannada-1981-20200806085532-500x500.jpg"));
        oldList.add(createPlayableItem("old_4", "O Mere Dil Ke Chain", "Kishore Kumar, R.D. Burman", "Mere Jeevan Saathi", "https://c.saavncdn.com/393/Mere-Jeevan-Saathi-Hindi-1972-20221124115124-500x500.jpg"));
        oldList.add(createPlayableItem("old_5", "Chura Liya Hai Tumne Jo Dil Ko", "Asha Bhosle, Mohammed Rafi, R.D. Burman", "Yaadon Ki Baaraat", "https://c.saavncdn.com/123/Yaadon-Ki-Baaraat-Hindi-1973-20221124115124-500x500.jpg"));
        oldList.add(createPlayableItem("old_6", "Chinna Chinna Aasai", "Minmini, A.R. Rahman", "Roja", "https://c.saavncdn.com/001/Roja-Tamil-1992-20191024072834-500x500.jpg"));
        oldList.add(createPlayableItem("old_7", "Deepangal Pesum", "S.P.B. Charan, Sandhya, Ilaiyaraaja", "Devathai", "https://c.saavncdn.com/492/Devathai-Tamil-1997-20200806112234-500x500.jpg"));
        oldList.add(createPlayableItem("old_8", "Bohemian Rhapsody", "Queen", "A Night at the Opera", "https://c.saavncdn.com/514/A-Night-At-The-Opera-English-1975-20191206121434-500x500.jpg"));
        oldList.add(createPlayableItem("old_9", "Billie Jean", "Michael Jackson", "Thriller", "https://c.saavncdn.com/832/Thriller-English-1982-20200806141434-500x500.jpg"));
        return oldList;
    }

    private List<MediaItem> getFeaturedTracks() {
        List<MediaItem> featuredList = new ArrayList<>();
        featuredList.add(createPlayableItem("feat_1", "Hukum - Thalaivar Alappara", "Anirudh Ravichander", "Jailer", "https://c.saavncdn.com/264/Jailer-Tamil-2023-20230728194411-500x500.jpg"));
        featuredList.add(createPlayableItem("feat_2", "Arabic Kuthu - Beast Mode", "Anirudh Ravichander, Jonita Gandhi", "Beast", "https://c.saavncdn.com/352/Arabic-Kuthu-From-Beast-Tamil-2022-20220214174005-500x500.jpg"));
        featuredList.add(createPlayableItem("feat_3", "Naa Ready", "Thalapathy Vijay, Anirudh", "Leo", "https://c.saavncdn.com/222/Leo-Tamil-2023-20231019104033-500x500.jpg"));
        featuredList.add(createPlayableItem("feat_4", "Kaavaalaa", "Shilpa Rao, Anirudh Ravichander", "Jailer", "https://c.saavncdn.com/264/Jailer-Tamil-2023-20230728194411-500x500.jpg"));
        featuredList.add(createPlayableItem("feat_5", "Enjoy Enjaami", "Dhee ft. Arivu, Santhosh Narayanan", "Enjoy Enjaami", "https://c.saavncdn.com/022/Enjoy-Enjaami-Tamil-2021-20210305141011-500x500.jpg"));
        featuredList.add(createPlayableItem("feat_6", "Vathi Coming", "Anirudh Ravichander, Gana Balachandar", "Master", "https://c.saavncdn.com/835/Master-Tamil-2020-20200316091404-500x500.jpg"));
        return featuredList;
    }

    /**
     * Browsable folder item; being browsable and not playable tells controllers to open it rather
     * than play it.
     */
    private MediaItem createCategoryItem(String id, String title, String subtitle, int folderType) {
        MediaMetadata metadata = new MediaMetadata.Builder()
                .setTitle(title)
                .setSubtitle(subtitle)
                .setIsBrowsable(true)
                .setIsPlayable(false)
                .setFolderType(folderType)
                .build();
        return new MediaItem.Builder()
                .setMediaId(id)
                .setMediaMetadata(metadata)
                .build();
    }

    /**
     * Playable leaf item. Only values starting with http, which also covers https, become the
     * artwork URI. Other values, such as data: URLs, are left out, and a parse failure just leaves
     * the item without artwork.
     */
    private MediaItem createPlayableItem(String id, String title, String artist, String album, String artworkUrl) {
        MediaMetadata.Builder builder = new MediaMetadata.Builder()
                .setTitle(title)
                .setArtist(artist)
                .setAlbumTitle(album)
                .setIsBrowsable(false)
                .setIsPlayable(true)
                .setFolderType(MediaMetadata.FOLDER_TYPE_NONE);
        if (artworkUrl != null && !artworkUrl.trim().isEmpty()) {
            try {
                if (artworkUrl.startsWith("http")) {
                    builder.setArtworkUri(Uri.parse(artworkUrl));
                }
            } catch (Exception ignored) {}
        }
        return new MediaItem.Builder()
                .setMediaId(id)
                .setMediaMetadata(builder.build())
                .build();
    }

    /**
     * ROOT is built directly. Any other id is found by rebuilding the root folders and all five
     * categories, including the history reads, and the first item with an equal id wins. An id
     * from the history is found only if the helper still returns that track.
     */
    private MediaItem findMediaItemById(String mediaId) {
        if (mediaId == null) return null;
        if ("ROOT".equals(mediaId)) {
            return new MediaItem.Builder()
                    .setMediaId("ROOT")
                    .setMediaMetadata(new MediaMetadata.Builder()
                            .setTitle("EvdeRa")
                            .setIsBrowsable(true)
                            .setIsPlayable(false)
                            .setFolderType(MediaMetadata.FOLDER_TYPE_MIXED)
                            .build())
                    .build();
        }
        List<MediaItem> allItems = new ArrayList<>();
        allItems.addAll(getMediaItemsForParent("ROOT"));
        allItems.addAll(getMediaItemsForParent("CAT_RECENT"));
        allItems.addAll(getMediaItemsForParent("CAT_OLD_HITS"));
        allItems.addAll(getMediaItemsForParent("CAT_TOP_HITS"));
        allItems.addAll(getMediaItemsForParent("CAT_MOOD"));
        allItems.addAll(getMediaItemsForParent("CAT_FAVORITES"));
        for (MediaItem item : allItems) {
            if (mediaId.equals(item.mediaId)) {
                return item;
            }
        }
        return null;
    }

    /**
     * Turns a controller's browse selection into playback in the app. Local state is set and the
     * player refreshed first, so controllers show the chosen title at once. Then MainActivity
     * plays the track directly if an instance exists, or is launched with PLAY_TRACK extras, and a
     * PLAY_TRACK broadcast goes out in both cases. An item without a title is ignored, and only
     * title and artist reach the app, while album and artwork stay local.
     */
    private void handleTrackSelectedFromCar(MediaItem mediaItem) {
        if (mediaItem == null || mediaItem.mediaMetadata == null) return;
        String title = mediaItem.mediaMetadata.title != null ? mediaItem.mediaMetadata.title.toString() : "";
        String artist = mediaItem.mediaMetadata.artist != null ? mediaItem.mediaMetadata.artist.toString() : "";
        String album = mediaItem.mediaMetadata.albumTitle != null ? mediaItem.mediaMetadata.albumTitle.toString() : "";
        String artworkUrl = "";
        if (mediaItem.mediaMetadata.artworkUri != null) {
            artworkUrl = mediaItem.mediaMetadata.artworkUri.toString();
        }
        if (!title.isEmpty()) {
            currentTitle = title;
            // "EvdeRa" replaces an empty artist only for display; the app still receives the
            // raw, possibly empty, artist.
            currentArtist = !artist.isEmpty() ? artist : "EvdeRa";
            currentAlbum = album;
            currentArtworkUrl = artworkUrl;
            isPlaying = true;
            isMusicCurrentlyPlaying = true;
            acquireWakeLock();
            registerNoisyReceiver();
            requestPlayerStateUpdate();

            MainActivity mainActivity = MainActivity.getInstance();
            if (mainActivity != null) {
                mainActivity.playTrackDirectly(title, artist);
            } else {
                // No running activity: launch it with the track extras
                try {
                    Intent launchIntent = new Intent(this, MainActivity.class);
                    launchIntent.setAction(ACTION_PLAY_TRACK);
                    launchIntent.putExtra(EXTRA_TITLE, title);
                    launchIntent.putExtra(EXTRA_ARTIST, artist);
                    // NEW_TASK lets a service context start an activity; SINGLE_TOP reuses a copy
                    // already on top instead of creating another.
                    launchIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_SINGLE_TOP);
                    startActivity(launchIntent);
                } catch (Exception ignored) {}
            }

            // Also send as broadcast
            Intent playIntent = new Intent(ACTION_PLAY_TRACK);
            playIntent.putExtra(EXTRA_TITLE, title);
            playIntent.putExtra(EXTRA_ARTIST, artist);
            // setPackage limits the broadcast to receivers in this app.
            playIntent.setPackage(getPackageName());
            sendBroadcast(playIntent);
        }
    }

    /**
     * Draws a 512 by 512 placeholder image and encodes it as PNG. It has a diagonal gradient fill,
     * four faint concentric rings at radii 220 down to 145, a sweep-gradient ring at 115, filled
     * discs at 104, 36 and 12, and the caption INSTA MUSIC near the bottom edge. It returns null
     * on any failure, and getState then sets no artwork bytes.
     */
    private byte[] createFallbackArtworkBytes() {
        try {
            int size = 512;
            Bitmap bitmap = Bitmap.createBitmap(size, size, Bitmap.Config.ARGB_8888);
            Canvas canvas = new Canvas(bitmap);
            Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
            int[] colors = new int[]{0xFF0B0E14, 0xFF121824, 0xFF1C1328};
            Shader gradient = new LinearGradient(0, 0, size, size, colors, null, Shader.TileMode.CLAMP);
            paint.setShader(gradient);
            paint.setStyle(Paint.Style.FILL);
            canvas.drawRect(0, 0, size, size, paint);
            // The shader has to be cleared before the plain-colour strokes, or they would still
            // paint with the gradient.
            paint.setShader(null);
            float centerX = size / 2f;
            float centerY = size / 2f;
            float outerRadius = 220f;
            paint.setStyle(Paint.Style.STROKE);
            paint.setColor(0x20FFFFFF);
            paint.setStrokeWidth(2f);
            canvas.drawCircle(centerX, centerY, outerRadius, paint);
            paint.setColor(0x16FFFFFF);
            canvas.drawCircle(centerX, centerY, outerRadius - 25f, paint);
            canvas.drawCircle(centerX, centerY, outerRadius - 50f, paint);
            canvas.drawCircle(centerX, centerY, outerRadius - 75f, paint);
            int[] sweepColors = new int[]{0xFFFF5722, 0xFFFF8A00, 0xFFE11D48, 0xFF7C3AED, 0xFFFF5722};
            Shader sweepShader = new SweepGradient(centerX, centerY, sweepColors, null);
            // The ring is a stroke, so with width 22 it covers radii 104 to 126 around its 115
            // radius; the disc drawn next at 104 meets its inner edge.
            paint.setShader(sweepShader);
            paint.setStrokeWidth(22f);
            canvas.drawCircle(centerX, centerY, 115f, paint);
            paint.setShader(null);
            paint.setStyle(Paint.Style.FILL);
            paint.setColor(0xFF0F172A);
            canvas.drawCircle(centerX, centerY, 104f, paint);
            paint.setColor(0xFFFF5722);
            canvas.drawCircle(centerX, centerY, 36f, paint);
            paint.setColor(0xFFFFFFFF);
            canvas.drawCircle(centerX, centerY, 12f, paint);
            paint.setColor(0xEEFFFFFF);
            paint.setTextSize(28f);
            paint.setTextAlign(Paint.Align.CENTER);
            paint.setFakeBoldText(true);
            // The baseline sits 44 pixels above the bottom edge, at y 468, and CENTER alignment
            // centres the text on centerX.
            canvas.drawText("INSTA MUSIC", centerX, size - 44f, paint);
            return bitmapToByteArray(bitmap);
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * PNG is lossless, so the quality argument 90 has no effect on the output.
     */
    private static byte[] bitmapToByteArray(Bitmap bitmap) {
        if (bitmap == null) return null;
        ByteArrayOutputStream outputStream = new ByteArrayOutputStream();
        bitmap.compress(Bitmap.CompressFormat.PNG, 90, outputStream);
        return outputStream.toByteArray();
    }

    /**
     * Broadcast restricted to this package by setPackage; it carries only the action.
     */
    private void sendActionToApp(String action) {
        Intent intent = new Intent(action);
        intent.setPackage(getPackageName());
        sendBroadcast(intent);
    }

    /**
     * The seek position travels in EXTRA_SEEK_POSITION_MS, in milliseconds.
     */
    private void sendSeekToApp(long positionMs) {
        Intent intent = new Intent(ACTION_SEEK);
        intent.putExtra(EXTRA_SEEK_POSITION_MS, positionMs);
        intent.setPackage(getPackageName());
        sendBroadcast(intent);
    }

    /**
     * Entry point for updates from the app and for PLAY, PAUSE, PREV, NEXT and STOP commands. Like
     * other service lifecycle calls it runs on the main thread, so its field writes share that
     * thread with the player. A null intent, as on a sticky restart, or one without an action only
     * republishes the current state.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        super.onStartCommand(intent, flags, startId);
        if (intent == null || intent.getAction() == null) {
            requestPlayerStateUpdate();
            return START_STICKY;
        }
        String action = intent.getAction();

        // A blank title, artist or album keeps the previous value, so a partial update leaves the
        // other fields in place. The upcoming fields are always overwritten, so leaving them out
        // removes the second playlist item.
        if (ACTION_UPDATE_METADATA.equals(action)) {
            String title = intent.getStringExtra(EXTRA_TITLE);
            if (title != null && !title.trim().isEmpty()) {
                currentTitle = title;
            }
            String artist = intent.getStringExtra(EXTRA_ARTIST);
            if (artist != null && !artist.trim().isEmpty()) {
                currentArtist = artist;
            }
            String album = intent.getStringExtra(EXTRA_ALBUM);
            if (album != null && !album.trim().isEmpty()) {
                currentAlbum = album;
            }
            String upTitle = intent.getStringExtra(EXTRA_UPCOMING_TITLE);
            upcomingTitle = upTitle != null ? upTitle.trim() : "";
            
            String upArtist = intent.getStringExtra(EXTRA_UPCOMING_ARTIST);
            upcomingArtist = upArtist != null ? upArtist.trim() : "";

            // Play state changes here only when the extra is present; without it, the current
            // state, wake lock and receiver stay as they are.
            if (intent.hasExtra(EXTRA_IS_PLAYING)) {
                isPlaying = intent.getBooleanExtra(EXTRA_IS_PLAYING, true);
                isMusicCurrentlyPlaying = isPlaying;
                if (isPlaying) {
                    acquireWakeLock();
                    registerNoisyReceiver();
                } else {
                    releaseWakeLock();
                    unregisterNoisyReceiver();
                }
            }

            // A repeated URL does nothing, so pushing the same track twice costs no download. A
            // new URL shows the fallback first and then loads, or uses a cached copy at once. A
            // blank URL clears the URL and shows the fallback.
            String artworkUrl = intent.getStringExtra(EXTRA_ARTWORK_URL);
            if (artworkUrl != null && !artworkUrl.trim().isEmpty()) {
                if (!artworkUrl.equals(currentArtworkUrl)) {
                    currentArtworkUrl = artworkUrl;
                    currentArtworkData = fallbackArtworkData;
                    loadArtworkWithCache(artworkUrl);
                }
            } else {
                currentArtworkUrl = "";
                currentArtworkData = fallbackArtworkData;
            }
            requestPlayerStateUpdate();
        }
        else if (ACTION_UPDATE_STATE.equals(action)) {
            isPlaying = intent.getBooleanExtra(EXTRA_IS_PLAYING, false);
            isMusicCurrentlyPlaying = isPlaying;
            if (isPlaying) {
                acquireWakeLock();
                registerNoisyReceiver();
            } else {
                releaseWakeLock();
                unregisterNoisyReceiver();
            }
            lastPositionUpdateMs = SystemClock.elapsedRealtime();
            requestPlayerStateUpdate();
        }
        else if (ACTION_UPDATE_POSITION.equals(action)) {
            // Missing extras keep the previous values, and negative values are clamped to 0, so a
            // position of -200 becomes 0.
            currentPositionMs = Math.max(0, intent.getLongExtra(EXTRA_POSITION_MS, currentPositionMs));
            currentDurationMs = Math.max(0, intent.getLongExtra(EXTRA_DURATION_MS, currentDurationMs));
            if (intent.hasExtra(EXTRA_IS_PLAYING)) {
                isPlaying = intent.getBooleanExtra(EXTRA_IS_PLAYING, isPlaying);
                isMusicCurrentlyPlaying = isPlaying;
                if (isPlaying) {
                    acquireWakeLock();
                    registerNoisyReceiver();
                } else {
                    releaseWakeLock();
                    unregisterNoisyReceiver();
                }
            }
            lastPositionUpdateMs = SystemClock.elapsedRealtime();
            requestPlayerStateUpdate();
        }
        else if (ACTION_STOP.equals(action)) {
            isPlaying = false;
            isMusicCurrentlyPlaying = false;
            releaseWakeLock();
            unregisterNoisyReceiver();
            stopSelf();
            return START_NOT_STICKY;
        }
        else if (ACTION_PLAY.equals(action)) {
            sendActionToApp(ACTION_PLAY);
            isPlaying = true;
            isMusicCurrentlyPlaying = true;
            acquireWakeLock();
            registerNoisyReceiver();
            requestPlayerStateUpdate();
        }
        else if (ACTION_PAUSE.equals(action)) {
            sendActionToApp(ACTION_PAUSE);
            isPlaying = false;
            isMusicCurrentlyPlaying = false;
            releaseWakeLock();
            unregisterNoisyReceiver();
            requestPlayerStateUpdate();
        }
        else if (ACTION_PREV.equals(action)) {
            sendActionToApp(ACTION_PREV);
        }
        else if (ACTION_NEXT.equals(action)) {
            sendActionToApp(ACTION_NEXT);
        }
        // Any other action falls through with no change.
        return START_STICKY;
    }

    /**
     * Resolves the artwork for url into currentArtworkData. A blank url or a cache hit is applied
     * at once on the calling thread. Otherwise a new thread decodes a data:image URL or downloads
     * the image over HTTP, then scales, encodes and caches it and posts the result to the main
     * thread.
     */
    private void loadArtworkWithCache(String url) {
        if (url == null || url.trim().isEmpty()) {
            currentArtworkData = fallbackArtworkData;
            requestPlayerStateUpdate();
            return;
        }
        byte[] cachedData = artworkDataCache.get(url);
        if (cachedData != null) {
            currentArtworkData = cachedData;
            requestPlayerStateUpdate();
            return;
        }
        new Thread(() -> {
            HttpURLConnection connection = null;
            InputStream input = null;
            try {
                Bitmap bitmap = null;
                // For a data URL, the part after the first comma is decoded as Base64; without a
                // comma, bitmap stays null and nothing is applied.
                if (url.startsWith("data:image/")) {
                    int commaIndex = url.indexOf(',');
                    if (commaIndex != -1) {
                        String base64 = url.substring(commaIndex + 1);
                        byte[] imageBytes = Base64.decode(base64, Base64.DEFAULT);
                        bitmap = BitmapFactory.decodeByteArray(imageBytes, 0, imageBytes.length);
                    }
                } else {
                    // Ask for the larger artwork variant
                    String httpUrl = url;
                    // "150x150" is tested first because it contains "50x50", and the other order
                    // would turn it into "1500x500". A URL ending 150x150.jpg is fetched as
                    // 500x500.jpg, while the cache key stays the original url.
                    if (httpUrl.contains("150x150")) {
                        httpUrl = httpUrl.replace("150x150", "500x500");
                    } else if (httpUrl.contains("50x50")) {
                        httpUrl = httpUrl.replace("50x50", "500x500");
                    }

                    // Follow up to 5 redirects by hand
                    int redirectCount = 0;
                    String nextUrl = httpUrl;
                    // Each pass opens one connection. A 301, 302, 303, 307 or 308 with a non-empty
                    // Location moves to that target and counts one redirect, and after five
                    // redirects the loop ends with no bitmap. A redirect without a Location, or
                    // any other code, ends the loop, and only a 2xx body is decoded.
                    while (redirectCount < 5) {
                        URL urlObj = new URL(nextUrl);
                        connection = (HttpURLConnection) urlObj.openConnection();
                        connection.setRequestProperty("User-Agent", "EvdeRa/1.0 (Android)");
                        // The connection follows redirects on its own where it can, so the branch
                        // below sees only the redirects it returned unfollowed.
                        connection.setInstanceFollowRedirects(true);
                        connection.setConnectTimeout(8000);
                        connection.setReadTimeout(8000);
                        connection.setDoInput(true);
                        int responseCode = connection.getResponseCode();
                        if (responseCode == HttpURLConnection.HTTP_MOVED_PERM
                                || responseCode == HttpURLConnection.HTTP_MOVED_TEMP
                                || responseCode == HttpURLConnection.HTTP_SEE_OTHER
                                || responseCode == 307
                                || responseCode == 308) {
                            String location = connection.getHeaderField("Location");
                            if (location != null && !location.trim().isEmpty()) {
                                if (location.startsWith("/")) {
                                    location = urlObj.getProtocol() + "://" + urlObj.getHost() + location;
                                }
                                nextUrl = location;
                                // The redirected connection is closed and cleared before the next
                                // pass, so the finally block only has the last one left to close.
                                if (connection != null) {
                                    connection.disconnect();
                                    connection = null;
                                }
                                redirectCount++;
                                continue;
                            }
                        }
                        if (responseCode >= 200 && responseCode < 300) {
                            input = connection.getInputStream();
                            bitmap = BitmapFactory.decodeStream(input);
                        }
                        break;
                    }
                }

                if (bitmap != null) {
                    int w = bitmap.getWidth();
                    int h = bitmap.getHeight();
                    // Scales down to fit within 512 by 512, keeping the aspect ratio. For example,
                    // 1000 by 800 gives scale 0.512 and a 512 by 410 result. Smaller images are
                    // kept as they are, and each side is at least 1.
                    if (w > 512 || h > 512) {
                        float scale = Math.min((float) 512 / w, (float) 512 / h);
                        int tw = Math.max(1, Math.round(w * scale));
                        int th = Math.max(1, Math.round(h * scale));
                        bitmap = Bitmap.createScaledBitmap(bitmap, tw, th, true);
                    }
                    byte[] resultBytes = bitmapToByteArray(bitmap);
                    if (resultBytes != null) {
                        artworkDataCache.put(url, resultBytes);
                        // The download is cached in every case, but it is applied only if its URL
                        // is still the current one, checked on the main thread that sets it. This
                        // stops a slow download for an earlier track from replacing the artwork
                        // of a newer one.
                        mainHandler.post(() -> {
                            if (url.equals(currentArtworkUrl)) {
                                currentArtworkData = resultBytes;
                                requestPlayerStateUpdate();
                            }
                        });
                    }
                }
            } catch (Exception ignored) {
                // A failure fills in artwork only when none is set, so artwork that is already
                // shown is kept. The check runs on the main thread too.
                mainHandler.post(() -> {
                    if (currentArtworkData == null) {
                        currentArtworkData = fallbackArtworkData;
                        requestPlayerStateUpdate();
                    }
                });
            } finally {
                // Runs on every outcome, including success, failure and reaching the redirect
                // limit, closing the stream and the last connection.
                if (input != null) {
                    try {
                        input.close();
                    } catch (Exception ignored) {}
                }
                if (connection != null) {
                    try {
                        connection.disconnect();
                    } catch (Exception ignored) {}
                }
            }
        }).start();
    }

    /**
     * Cancels the pending delayed release before releasing at once, so the runnable cannot run
     * after teardown. The session is removed from the service before it is released, then the
     * player is released, and the cache and the static flag are cleared.
     */
    @Override
    public void onDestroy() {
        mainHandler.removeCallbacks(releaseWakeLockRunnable);
        releaseWakeLockNow();
        unregisterNoisyReceiver();

        if (mediaSession != null) {
            removeSession(mediaSession);
            mediaSession.release();
            mediaSession = null;
        }
        if (customPlayer != null) {
            customPlayer.release();
            customPlayer = null;
        }
        artworkDataCache.evictAll();
        isMusicCurrentlyPlaying = false;
        super.onDestroy();
    }

    /**
     * A player that plays no audio itself: it publishes the service fields as Media3 state and
     * turns controller commands into broadcasts to the app. It is built on the main looper, so
     * getState and the handle methods run on the same thread as onStartCommand.
     */
    private final class EvdeRaPlayer extends SimpleBasePlayer {

        public EvdeRaPlayer(Looper applicationLooper) {
            super(applicationLooper);
        }

        /**
         * Entry point for the service; invalidateState makes SimpleBasePlayer call getState again
         * and notify listeners of what changed.
         */
        public void refreshState() {
            invalidateState();
        }

        /**
         * Builds a fresh state from the service fields on every call. The playlist holds the
         * current track at index 0 and, when an upcoming title is set, a second item at index 1.
         * Artwork bytes fall back to fallbackArtworkData, and an http URL is also set as the
         * artwork URI.
         */
        @Override
        protected State getState() {
            Player.Commands availableCommands = new Player.Commands.Builder()
                    .add(Player.COMMAND_PLAY_PAUSE)
                    .add(Player.COMMAND_STOP)
                    .add(Player.COMMAND_SEEK_TO_NEXT)
                    .add(Player.COMMAND_SEEK_TO_PREVIOUS)
                    .add(Player.COMMAND_SEEK_TO_NEXT_MEDIA_ITEM)
                    .add(Player.COMMAND_SEEK_TO_PREVIOUS_MEDIA_ITEM)
                    .add(Player.COMMAND_SEEK_TO_MEDIA_ITEM)
                    .add(Player.COMMAND_SEEK_BACK)
                    .add(Player.COMMAND_SEEK_FORWARD)
                    .add(Player.COMMAND_GET_METADATA)
                    .add(Player.COMMAND_GET_TIMELINE)
                    .add(Player.COMMAND_SEEK_IN_CURRENT_MEDIA_ITEM)
                    .add(Player.COMMAND_GET_CURRENT_MEDIA_ITEM)
                    .add(Player.COMMAND_SET_MEDIA_ITEM)
                    .add(Player.COMMAND_CHANGE_MEDIA_ITEMS)
                    .build();

            MediaMetadata.Builder metadataBuilder = new MediaMetadata.Builder()
                    .setTitle(currentTitle)
                    .setArtist(currentArtist)
                    .setAlbumTitle(currentAlbum)
                    .setDisplayTitle(currentTitle);

            byte[] artworkToSet = (currentArtworkData != null) ? currentArtworkData : fallbackArtworkData;
            if (artworkToSet != null) {
                metadataBuilder.setArtworkData(artworkToSet, MediaMetadata.PICTURE_TYPE_FRONT_COVER);
            }
            if (currentArtworkUrl != null && !currentArtworkUrl.trim().isEmpty()) {
                try {
                    if (currentArtworkUrl.startsWith("http")) {
                        metadataBuilder.setArtworkUri(Uri.parse(currentArtworkUrl));
                    }
                } catch (Exception ignored) {}
            }

            MediaItem staticMediaItem = new MediaItem.Builder()
                    .setMediaId("evdera_current_track")
                    .setMediaMetadata(metadataBuilder.build())
                    .build();

            // Duration is converted to microseconds, so 180000 ms becomes 180,000,000 µs. A value
            // of 0 or less means unknown, so it becomes C.TIME_UNSET and the item is then not
            // seekable.
            long durationUs = currentDurationMs > 0 ? currentDurationMs * 1000L : C.TIME_UNSET;
            MediaItemData mediaItemData = new MediaItemData.Builder("evdera_current_track")
                    .setMediaItem(staticMediaItem)
                    .setTracks(Tracks.EMPTY)
                    .setDurationUs(durationUs)
                    .setIsSeekable(currentDurationMs > 0)
                    .build();
            
            List<MediaItemData> playlistData = new ArrayList<>();
            playlistData.add(mediaItemData);
            
            // The upcoming item borrows the current album, and also the current artist when no
            // upcoming artist was given; it has no duration.
            if (upcomingTitle != null && !upcomingTitle.trim().isEmpty()) {
                MediaMetadata upMetadata = new MediaMetadata.Builder()
                        .setTitle(upcomingTitle)
                        .setArtist(upcomingArtist != null && !upcomingArtist.trim().isEmpty() ? upcomingArtist : currentArtist)
                        .setAlbumTitle(currentAlbum)
                        .setDisplayTitle(upcomingTitle)
                        .build();
                MediaItem upMediaItem = new MediaItem.Builder()
                        .setMediaId("evdera_next_track")
                        .setMediaMetadata(upMetadata)
                        .build();
                MediaItemData upItemData = new MediaItemData.Builder("evdera_next_track")
                        .setMediaItem(upMediaItem)
                        .setTracks(Tracks.EMPTY)
                        .setIsSeekable(true)
                        .build();
                playlistData.add(upItemData);
            }

            // The default title INSTA MUSIC counts as no track. The state is READY when playing or
            // when a real title is set, and IDLE only when paused with no real track.
            boolean hasNoTrack = currentTitle == null || currentTitle.trim().isEmpty() || currentTitle.equalsIgnoreCase("INSTA MUSIC");
            int playbackState = (isPlaying || !hasNoTrack) ? Player.STATE_READY : Player.STATE_IDLE;

            return new State.Builder()
                    .setAvailableCommands(availableCommands)
                    .setPlayWhenReady(isPlaying, Player.PLAY_WHEN_READY_CHANGE_REASON_USER_REQUEST)
                    .setPlaybackState(playbackState)
                    .setPlaylist(playlistData)
                    .setCurrentMediaItemIndex(0)
                    .setContentPositionMs(() -> {
                        // Extrapolate the position since the last update while playing
                        if (isPlaying && lastPositionUpdateMs > 0) {
                            // For example, a last report of 30000 ms received 4500 ms ago gives
                            // 34500 ms, capped at the duration, so a 32000 ms track shows 32000.
                            // Without any report yet, or when paused, the stored position is
                            // returned as it is.
                            long elapsed = SystemClock.elapsedRealtime() - lastPositionUpdateMs;
                            long estimated = currentPositionMs + elapsed;
                            return currentDurationMs > 0 ? Math.min(estimated, currentDurationMs) : estimated;
                        }
                        return currentPositionMs;
                    })
                    .build();
        }

        /**
         * Play or pause from a controller updates local state, the wake lock and the noisy
         * receiver, then tells the app; a later UPDATE_STATE from the app overwrites these fields.
         */
        @Override
        protected ListenableFuture<?> handleSetPlayWhenReady(boolean playWhenReady) {
            isPlaying = playWhenReady;
            isMusicCurrentlyPlaying = isPlaying;
            if (isPlaying) {
                acquireWakeLock();
                registerNoisyReceiver();
            } else {
                releaseWakeLock();
                unregisterNoisyReceiver();
            }
            sendActionToApp(playWhenReady ? ACTION_PLAY : ACTION_PAUSE);
            invalidateState();
            return Futures.immediateVoidFuture();
        }

        /**
         * Next and previous, including a seek to the upcoming item at index 1, go to the app as
         * NEXT or PREV with no local change. Positional seeks send the position, store it and
         * restart extrapolation from now. Forward and back move 10 seconds: 175000 in a 180000 ms
         * track goes to 180000, and 4000 moved back goes to 0.
         */
        @Override
        protected ListenableFuture<?> handleSeek(int mediaItemIndex, long positionMs, int seekCommand) {
            // SEEK_TO_MEDIA_ITEM with index 0 is not caught here and is handled below as a seek
            // within the current track.
            if (seekCommand == Player.COMMAND_SEEK_TO_NEXT || seekCommand == Player.COMMAND_SEEK_TO_NEXT_MEDIA_ITEM || (mediaItemIndex > 0 && seekCommand == Player.COMMAND_SEEK_TO_MEDIA_ITEM)) {
                sendActionToApp(ACTION_NEXT);
            }
            else if (seekCommand == Player.COMMAND_SEEK_TO_PREVIOUS || seekCommand == Player.COMMAND_SEEK_TO_PREVIOUS_MEDIA_ITEM) {
                sendActionToApp(ACTION_PREV);
            }
            else if (seekCommand == Player.COMMAND_SEEK_IN_CURRENT_MEDIA_ITEM || seekCommand == Player.COMMAND_SEEK_TO_MEDIA_ITEM) {
                sendSeekToApp(positionMs);
                currentPositionMs = positionMs;
                lastPositionUpdateMs = SystemClock.elapsedRealtime();
                invalidateState();
            }
            else if (seekCommand == Player.COMMAND_SEEK_FORWARD) {
                // Without a known duration, a forward seek is not capped.
                long newPos = currentDurationMs > 0 ? Math.min(currentPositionMs + 10000L, currentDurationMs) : currentPositionMs + 10000L;
                sendSeekToApp(newPos);
                currentPositionMs = newPos;
                lastPositionUpdateMs = SystemClock.elapsedRealtime();
                invalidateState();
            }
            else if (seekCommand == Player.COMMAND_SEEK_BACK) {
                long newPos = Math.max(0L, currentPositionMs - 10000L);
                sendSeekToApp(newPos);
                currentPositionMs = newPos;
                lastPositionUpdateMs = SystemClock.elapsedRealtime();
                invalidateState();
            }
            return Futures.immediateVoidFuture();
        }

        @Override
        protected ListenableFuture<?> handleSetMediaItems(List<MediaItem> mediaItems, int startIndex, long startPositionMs) {
            // The session callback has handed the chosen item to the app; the playlist stays the
            // page's own until its next update.
            return Futures.immediateVoidFuture();
        }

        /**
         * Added items are accepted and ignored here; the chosen item has already reached the app
         * through onAddMediaItems in the session callback.
         */
        @Override
        protected ListenableFuture<?> handleAddMediaItems(int index, List<MediaItem> mediaItems) {
            return Futures.immediateVoidFuture();
        }

        /**
         * Stop pauses the app and keeps the service running; only ACTION_STOP through
         * onStartCommand calls stopSelf.
         */
        @Override
        protected ListenableFuture<?> handleStop() {
            isPlaying = false;
            isMusicCurrentlyPlaying = false;
            releaseWakeLock();
            unregisterNoisyReceiver();
            sendActionToApp(ACTION_PAUSE);
            invalidateState();
            return Futures.immediateVoidFuture();
        }
    }
}
