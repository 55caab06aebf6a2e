/*
 * Keeps a local SQLite history of played tracks, one row per trimmed title and artist pair, and
 * reads it back for reminders and recent lists. recordTrackPlayed either raises the play count and
 * timestamp of a matching row or inserts a new row with count 1. The read methods order rows by
 * last-played time or by play count and turn each row into a TrackInfo through cursorToTrack.
 * getInstance hands out one shared helper, and every public data method is synchronized on it, so
 * calls through this helper run one at a time. Any schema version change discards all stored
 * history.
 */
package com.evdera.app;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;

import java.util.ArrayList;
import java.util.List;

public class MusicHistoryDbHelper extends SQLiteOpenHelper {

    private static final String TAG = "MusicHistoryDbHelper";
    private static final String DATABASE_NAME = "evdera_history.db";
    /**
     * Raising this number makes onUpgrade drop and recreate the table, which loses every stored
     * row.
     */
    private static final int DATABASE_VERSION = 1;

    public static final String TABLE_TRACKS = "track_history";
    public static final String COLUMN_ID = "id";
    public static final String COLUMN_TITLE = "title";
    public static final String COLUMN_ARTIST = "artist";
    public static final String COLUMN_ALBUM = "album";
    public static final String COLUMN_ARTWORK_URL = "artwork_url";
    public static final String COLUMN_LAST_PLAYED = "last_played_time";
    public static final String COLUMN_PLAY_COUNT = "play_count";

    /**
     * Created on first use and built from the application context, so the helper does not keep an
     * Activity alive.
     */
    private static MusicHistoryDbHelper instance;

    /**
     * Synchronized on the class, so two first callers on different threads cannot create two
     * helpers for the same database file.
     */
    public static synchronized MusicHistoryDbHelper getInstance(Context context) {
        if (instance == null) {
            instance = new MusicHistoryDbHelper(context.getApplicationContext());
        }
        return instance;
    }

    private MusicHistoryDbHelper(Context context) {
        super(context, DATABASE_NAME, null, DATABASE_VERSION);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        // play_count defaults to 1 and last_played_time is required. There is no unique
        // constraint, so one row per title and artist depends only on the lookup in
        // recordTrackPlayed.
        String createTableQuery = "CREATE TABLE " + TABLE_TRACKS + " (" +
                COLUMN_ID + " INTEGER PRIMARY KEY AUTOINCREMENT, " +
                COLUMN_TITLE + " TEXT NOT NULL, " +
                COLUMN_ARTIST + " TEXT, " +
                COLUMN_ALBUM + " TEXT, " +
                COLUMN_ARTWORK_URL + " TEXT, " +
                COLUMN_LAST_PLAYED + " INTEGER NOT NULL, " +
                COLUMN_PLAY_COUNT + " INTEGER NOT NULL DEFAULT 1" +
                ");";
        db.execSQL(createTableQuery);
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        // Every version change drops the table, so play history is discarded rather than migrated.
        db.execSQL("DROP TABLE IF EXISTS " + TABLE_TRACKS);
        onCreate(db);
    }

    /**
     * Records one play. A blank title, or one equal to "INSTA MUSIC" in any case, is ignored. A
     * missing artist is stored as "EvdeRa", so later plays with no artist still match the same
     * row; for example, two plays of "Song" with a null artist give one row with artist "EvdeRa"
     * and play_count 2.
     */
    public synchronized void recordTrackPlayed(String title, String artist, String album, String artworkUrl) {
        if (title == null || title.trim().isEmpty() || title.equalsIgnoreCase("INSTA MUSIC")) {
            return;
        }

        // Trimming before both the lookup and the insert makes " Song " and "Song" share a row.
        // Beyond that the match is on exact text, so "song" and "Song" become separate rows.
        String safeTitle = title.trim();
        String safeArtist = (artist == null || artist.trim().isEmpty()) ? "EvdeRa" : artist.trim();
        long now = System.currentTimeMillis();

        Cursor cursor = null;
        try {
            SQLiteDatabase db = getWritableDatabase();
            
            // Check if this track already exists
            String selection = COLUMN_TITLE + " = ? AND " + COLUMN_ARTIST + " = ?";
            String[] selectionArgs = {safeTitle, safeArtist};
            // Only id and play_count are read here; if several rows match, the first one returned
            // is the one updated.
            cursor = db.query(TABLE_TRACKS, new String[]{COLUMN_ID, COLUMN_PLAY_COUNT}, selection, selectionArgs, null, null, null);

            if (cursor != null && cursor.moveToFirst()) {
                long id = cursor.getLong(cursor.getColumnIndexOrThrow(COLUMN_ID));
                int playCount = cursor.getInt(cursor.getColumnIndexOrThrow(COLUMN_PLAY_COUNT));

                ContentValues values = new ContentValues();
                values.put(COLUMN_LAST_PLAYED, now);
                // The new count is computed from the value read above, not by an SQL increment;
                // the method's lock keeps two calls on this helper from reading the same count.
                values.put(COLUMN_PLAY_COUNT, playCount + 1);
                // A blank artwork URL or album leaves the stored value unchanged, so a play
                // without metadata does not erase earlier data.
                if (artworkUrl != null && !artworkUrl.trim().isEmpty()) {
                    values.put(COLUMN_ARTWORK_URL, artworkUrl.trim());
                }
                if (album != null && !album.trim().isEmpty()) {
                    values.put(COLUMN_ALBUM, album.trim());
                }

                db.update(TABLE_TRACKS, values, COLUMN_ID + " = ?", new String[]{String.valueOf(id)});
            } else {
                ContentValues values = new ContentValues();
                values.put(COLUMN_TITLE, safeTitle);
                values.put(COLUMN_ARTIST, safeArtist);
                // On insert, a null album or artwork URL is stored as an empty string, which the
                // reminder code treats as absent.
                values.put(COLUMN_ALBUM, album != null ? album.trim() : "");
                values.put(COLUMN_ARTWORK_URL, artworkUrl != null ? artworkUrl.trim() : "");
                values.put(COLUMN_LAST_PLAYED, now);
                values.put(COLUMN_PLAY_COUNT, 1);

                db.insert(TABLE_TRACKS, null, values);
            }
        } catch (Exception e) {
            // Failures are only logged. The caller gets no signal, and the play is simply not
            // recorded.
            Log.e(TAG, "Error recording track played: " + e.getMessage(), e);
        } finally {
            if (cursor != null) cursor.close();
        }
    }

    /**
     * Returns the row with the newest last_played_time, or null when the table is empty or the
     * query fails.
     */
    public synchronized TrackInfo getLastPlayedTrack() {
        Cursor cursor = null;
        try {
            SQLiteDatabase db = getReadableDatabase();
            cursor = db.query(TABLE_TRACKS, null, null, null, null, null, COLUMN_LAST_PLAYED + " DESC", "1");
            if (cursor != null && cursor.moveToFirst()) {
                return cursorToTrack(cursor);
            }
        } catch (Exception e) {
            Log.e(TAG, "Error fetching last played track: " + e.getMessage(), e);
        } finally {
            if (cursor != null) cursor.close();
        }
        return null;
    }

    /**
     * Takes up to five rows, ordered by play count with ties broken by recency, and returns one of
     * them at random. Returns null when the table is empty or on error.
     */
    public synchronized TrackInfo getFavoriteOrRecentTrack() {
        Cursor cursor = null;
        try {
            SQLiteDatabase db = getReadableDatabase();
            // Favorite tracks are those played most frequently, then most recently
            cursor = db.query(TABLE_TRACKS, null, null, null, null, null, COLUMN_PLAY_COUNT + " DESC, " + COLUMN_LAST_PLAYED + " DESC", "5");
            if (cursor != null && cursor.getCount() > 0) {
                // Pick a random track from the top 5
                int targetPos = (int) (Math.random() * cursor.getCount());
                cursor.moveToPosition(targetPos);
                return cursorToTrack(cursor);
            }
        } catch (Exception e) {
            Log.e(TAG, "Error fetching favorite track: " + e.getMessage(), e);
        } finally {
            if (cursor != null) cursor.close();
        }
        return null;
    }

    /**
     * Returns up to limit rows, newest first. On error it returns the rows collected so far,
     * possibly none, but never null.
     */
    public synchronized List<TrackInfo> getRecentTracks(int limit) {
        List<TrackInfo> tracks = new ArrayList<>();
        Cursor cursor = null;
        try {
            SQLiteDatabase db = getReadableDatabase();
            // A limit of zero or below is raised to 1, so at least one row is requested.
            String limitStr = String.valueOf(Math.max(1, limit));
            cursor = db.query(TABLE_TRACKS, null, null, null, null, null, COLUMN_LAST_PLAYED + " DESC", limitStr);
            if (cursor != null && cursor.moveToFirst()) {
                do {
                    tracks.add(cursorToTrack(cursor));
                } while (cursor.moveToNext());
            }
        } catch (Exception e) {
            Log.e(TAG, "Error fetching recent tracks: " + e.getMessage(), e);
        } finally {
            if (cursor != null) cursor.close();
        }
        return tracks;
    }

    public synchronized int getTrackCount() {
        Cursor cursor = null;
        try {
            SQLiteDatabase db = getReadableDatabase();
            // Counts stored rows, that is title and artist pairs, not the total number of plays.
            cursor = db.rawQuery("SELECT COUNT(*) FROM " + TABLE_TRACKS, null);
            if (cursor != null && cursor.moveToFirst()) {
                return cursor.getInt(0);
            }
        } catch (Exception e) {
            Log.e(TAG, "Error counting tracks: " + e.getMessage(), e);
            return 0;
        } finally {
            if (cursor != null) cursor.close();
        }
        return 0;
    }

    /**
     * Reads every column by name, so the cursor must include all of them; the callers above pass a
     * null projection, which selects every column.
     */
    private TrackInfo cursorToTrack(Cursor cursor) {
        long id = cursor.getLong(cursor.getColumnIndexOrThrow(COLUMN_ID));
        String title = cursor.getString(cursor.getColumnIndexOrThrow(COLUMN_TITLE));
        String artist = cursor.getString(cursor.getColumnIndexOrThrow(COLUMN_ARTIST));
        String album = cursor.getString(cursor.getColumnIndexOrThrow(COLUMN_ALBUM));
        String artworkUrl = cursor.getString(cursor.getColumnIndexOrThrow(COLUMN_ARTWORK_URL));
        long lastPlayedTime = cursor.getLong(cursor.getColumnIndexOrThrow(COLUMN_LAST_PLAYED));
        int playCount = cursor.getInt(cursor.getColumnIndexOrThrow(COLUMN_PLAY_COUNT));

        return new TrackInfo(id, title, artist, album, artworkUrl, lastPlayedTime, playCount);
    }

    /**
     * Holds one history row. The constructor turns a null artist into "EvdeRa" and a null album or
     * artwork URL into an empty string; the title is kept as given.
     */
    public static class TrackInfo {
        public long id;
        public String title;
        public String artist;
        public String album;
        public String artworkUrl;
        public long lastPlayedTime;
        public int playCount;

        public TrackInfo(long id, String title, String artist, String album, String artworkUrl, long lastPlayedTime, int playCount) {
            this.id = id;
            this.title = title;
            this.artist = (artist == null) ? "EvdeRa" : artist;
            this.album = (album == null) ? "" : album;
            this.artworkUrl = (artworkUrl == null) ? "" : artworkUrl;
            this.lastPlayedTime = lastPlayedTime;
            this.playCount = playCount;
        }
    }
}
