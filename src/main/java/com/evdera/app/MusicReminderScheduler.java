/*
 * Posts periodic music reminder notifications using a one-shot alarm that sets itself again each
 * time. schedulePeriodicReminders arms an alarm for now plus the stored interval. When it fires,
 * MusicReminderReceiver calls triggerReminder, which first arms the next alarm and then, on a
 * single background thread, checks the setting, playback, foreground state, notification
 * permission and a 15-minute cooldown. The notification text rotates through six categories, with
 * the rotation stored in shared preferences, and is filled from a track picked by
 * MusicHistoryDbHelper. The artwork is downloaded, or drawn as a fallback when that fails.
 * cancelReminders ends the cycle by cancelling a PendingIntent equal to the scheduled one.
 */
package com.evdera.app;

import android.app.AlarmManager;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.os.Build;

import androidx.core.app.NotificationCompat;
import androidx.core.app.NotificationManagerCompat;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class MusicReminderScheduler {

    private static final String TAG = "MusicReminderScheduler";
    public static final String PREFS_NAME = "evdera_reminder_prefs";
    public static final String KEY_LAST_REMINDER_TIME = "last_reminder_time";
    public static final String KEY_LAST_CATEGORY_INDEX = "last_category_index";
    /**
     * An absent value counts as enabled; every read in this class defaults to true.
     */
    public static final String KEY_REMINDERS_ENABLED = "reminders_enabled";
    /**
     * Stored in minutes. It defaults to 30 when absent and is raised to at least 10 only at
     * scheduling time.
     */
    public static final String KEY_REMINDER_INTERVAL_MIN = "reminder_interval_min";
    
    public static final String CHANNEL_ID = "evdera_reminders";
    /**
     * A fixed id, so each new reminder replaces the previous one instead of adding another
     * notification.
     */
    public static final int NOTIFICATION_ID = 202;
    /**
     * A reminder is skipped when less than this much time has passed since the last one that was
     * posted.
     */
    public static final long MIN_COOLDOWN_MS = 15 * 60 * 1000L; // 15 minutes
    public static final long REMINDER_INTERVAL_MS = 30 * 60 * 1000L; // 30 minutes default
    public static final String ACTION_CHECK_REMINDER = "com.evdera.app.ACTION_CHECK_REMINDER";

    /**
     * A single thread runs reminder triggers one after another. apply() updates the in-memory
     * preferences at once, so a second trigger already sees the first one's saved timestamp and is
     * stopped by the cooldown.
     */
    private static final ExecutorService backgroundExecutor = Executors.newSingleThreadExecutor();

    /**
     * Does nothing below API 26, where channels do not exist. Creating a channel that already
     * exists only updates its name and description, so the repeated calls from scheduling and
     * posting create no duplicates.
     */
    public static void createNotificationChannel(Context context) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            CharSequence name = "Music Releases & Recommendations";
            String description = "Releases from your followed artists, trending playlist tracks, and new music drops";
            int importance = NotificationManager.IMPORTANCE_DEFAULT;
            NotificationChannel channel = new NotificationChannel(CHANNEL_ID, name, importance);
            channel.setDescription(description);
            channel.setShowBadge(true);
            channel.enableVibration(true);
            NotificationManager nm = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
            if (nm != null) {
                nm.createNotificationChannel(channel);
            }
        }
    }

    /**
     * Arms one alarm for now plus the interval. It does not repeat on its own, so reminders
     * continue only because triggerReminder calls this again. For example, an interval of 30
     * minutes sets the trigger 1,800,000 ms ahead.
     */
    public static void schedulePeriodicReminders(Context context) {
        if (context == null) return;
        SharedPreferences prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        boolean remindersEnabled = prefs.getBoolean(KEY_REMINDERS_ENABLED, true);
        if (!remindersEnabled) {
            android.util.Log.d(TAG, "Reminders disabled by user preference; skipping scheduling.");
            return;
        }

        createNotificationChannel(context);
        try {
            AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
            if (alarmManager == null) return;

            Intent intent = new Intent(context, MusicReminderReceiver.class);
            intent.setAction(ACTION_CHECK_REMINDER);

            // Request code 1001 with this component and action is what cancelReminders rebuilds in
            // order to match. Setting an alarm with an equal PendingIntent replaces the earlier
            // alarm, so only one alarm is pending at a time.
            PendingIntent pi = PendingIntent.getBroadcast(context, 1001, intent, 
                    PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);

            long intervalMinutes = prefs.getLong(KEY_REMINDER_INTERVAL_MIN, 30);
            // Stored values below 10, including 0 or negative ones, become 10, so alarms cannot
            // fire back to back.
            if (intervalMinutes < 10) intervalMinutes = 10; // Safety minimum

            long nextTriggerTime = System.currentTimeMillis() + (intervalMinutes * 60 * 1000L);
            // RTC_WAKEUP uses wall-clock time and wakes the device; the allow-while-idle variant
            // also lets the alarm fire during Doze.
            alarmManager.setAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, nextTriggerTime, pi);
            android.util.Log.d(TAG, "Scheduled next reminder check in " + intervalMinutes + " minutes");
        } catch (Exception e) {
            android.util.Log.e(TAG, "Failed to schedule reminders: " + e.getMessage(), e);
        }
    }

    /**
     * Saves the value unchanged and, if reminders are enabled, arms the alarm again from now,
     * replacing the pending one.
     */
    public static void setReminderIntervalMinutes(Context context, long minutes) {
        if (context == null) return;
        SharedPreferences prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        prefs.edit().putLong(KEY_REMINDER_INTERVAL_MIN, minutes).apply();
        if (prefs.getBoolean(KEY_REMINDERS_ENABLED, true)) {
            schedulePeriodicReminders(context);
        }
    }

    /**
     * Rebuilds an intent with the same component, action and request code as the scheduled one, so
     * cancel finds it. The enabled preference is left as it is, so a later schedule call starts
     * the cycle again.
     */
    public static void cancelReminders(Context context) {
        if (context == null) return;
        try {
            AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
            if (alarmManager == null) return;

            Intent intent = new Intent(context, MusicReminderReceiver.class);
            intent.setAction(ACTION_CHECK_REMINDER);

            PendingIntent pi = PendingIntent.getBroadcast(context, 1001, intent, 
                    PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
            alarmManager.cancel(pi);
            android.util.Log.d(TAG, "Cancelled periodic music reminders alarm");
        } catch (Exception e) {
            android.util.Log.e(TAG, "Error cancelling reminders: " + e.getMessage());
        }
    }

    /**
     * The next alarm is armed on the calling thread before any check, so the cycle continues even
     * when this round is skipped or fails. Only a disabled preference stops it, because
     * schedulePeriodicReminders then returns early.
     */
    public static void triggerReminder(final Context context) {
        if (context == null) return;

        // Schedule next trigger before any processing
        schedulePeriodicReminders(context);

        // The artwork download and the database query can block, so they run on the executor
        // rather than on the receiver's thread.
        backgroundExecutor.execute(() -> {
            try {
                SharedPreferences prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
                if (!prefs.getBoolean(KEY_REMINDERS_ENABLED, true)) {
                    android.util.Log.d(TAG, "Reminders disabled in settings; aborting trigger.");
                    return;
                }

                // Skip posting if music is currently playing
                if (MusicPlaybackService.isMusicCurrentlyPlaying) {
                    android.util.Log.d(TAG, "Music is currently playing; skipping reminder.");
                    return;
                }

                // Skip posting if app is in the foreground
                if (MainActivity.isAppInForeground) {
                    android.util.Log.d(TAG, "App is currently in foreground; skipping reminder.");
                    return;
                }

                // Check whether notifications are enabled for the app
                NotificationManagerCompat nmc = NotificationManagerCompat.from(context);
                if (!nmc.areNotificationsEnabled()) {
                    android.util.Log.d(TAG, "Notifications are disabled by user; skipping.");
                    return;
                }

                // The stored time is 0 when nothing has been posted yet, so the first check always
                // passes the cooldown.
                long lastReminderTime = prefs.getLong(KEY_LAST_REMINDER_TIME, 0);
                long now = System.currentTimeMillis();

                // Enforce cooldown
                if (now - lastReminderTime < MIN_COOLDOWN_MS) {
                    android.util.Log.d(TAG, "Cooldown active; skipping reminder.");
                    return;
                }

                // Get local track info
                MusicHistoryDbHelper.TrackInfo track = MusicHistoryDbHelper.getInstance(context).getFavoriteOrRecentTrack();
                
                String targetTitle = null;
                String targetArtist = null;
                if (track != null) {
                    // The "EvdeRa" artist that the history stores for unknown artists, and the
                    // "INSTA MUSIC" title, are filtered out, so the templates use their generic
                    // wording instead of these placeholders.
                    if (track.artist != null && !track.artist.trim().isEmpty() && !track.artist.equalsIgnoreCase("EvdeRa")) {
                        targetArtist = track.artist.trim();
                    }
                    if (track.title != null && !track.title.trim().isEmpty() && !track.title.equalsIgnoreCase("INSTA MUSIC")) {
                        targetTitle = track.title.trim();
                    }
                }

                // Round-robin rotating Notification Triggers
                int lastCatIdx = prefs.getInt(KEY_LAST_CATEGORY_INDEX, -1);
                int nextCatIdx = (lastCatIdx + 1) % 6; // 6 categories
                
                String notificationTitle;
                String notificationText;
                String notificationCategoryName;

                // Cases 0, 1 and 4 use the artist, case 3 uses the title, and cases 2 and 5 are
                // fixed text. The default branch catches any other index, for example -2 from a
                // stored value of -3.
                switch (nextCatIdx) {
                    case 0:
                        // New Song from Followed Artists
                        notificationCategoryName = "Followed Artist";
                        if (targetArtist != null) {
                            notificationTitle = "New Release from " + targetArtist;
                            notificationText = targetArtist + " just released a brand new single. Stream it now on EvdeRa.";
                        } else {
                            notificationTitle = "New Release from Your Followed Artists";
                            notificationText = "A followed artist just dropped a new song. Tap to hear it first.";
                        }
                        break;
                    case 1:
                        // New Album or EP
                        notificationCategoryName = "Album Drop";
                        if (targetArtist != null) {
                            notificationTitle = "New Album Available from " + targetArtist;
                            notificationText = "The wait is over. " + targetArtist + " released a brand new album. Listen to every track on EvdeRa.";
                        } else {
                            notificationTitle = "A New Album or EP is Available";
                            notificationText = "A brand new studio album and EP are now available. Tap to explore fresh tracks.";
                        }
                        break;
                    case 2:
                        // Updated Saved Playlist
                        notificationCategoryName = "Playlist Update";
                        notificationTitle = "Your Favourite Playlist Was Updated";
                        notificationText = "Fresh releases and hand-picked additions were added to your playlist. Check out what's new today.";
                        break;
                    case 3:
                        // Trending Track in a Playlist
                        notificationCategoryName = "Trending Track";
                        if (targetTitle != null) {
                            notificationTitle = "Trending in Your Playlist";
                            notificationText = "\"" + targetTitle + "\" by " + (targetArtist != null ? targetArtist : "EvdeRa") + " is climbing the charts today. Turn it up now.";
                        } else {
                            notificationTitle = "A Song in Your Playlist is Trending";
                            notificationText = "A popular track from your library is trending right now. Join other listeners today.";
                        }
                        break;
                    case 4:
                        // Suggested Song based on Taste
                        notificationCategoryName = "Taste Match";
                        notificationTitle = "A New Song Matches Your Music Taste";
                        if (targetArtist != null) {
                            notificationText = "Based on your recent listening of " + targetArtist + ", we found a new track curated for your sound.";
                        } else {
                            notificationText = "We found a brand new release tailored to your music taste. Tap to listen.";
                        }
                        break;
                    case 5:
                    default:
                        // New Release in Favorite Genre
                        notificationCategoryName = "Genre Release";
                        notificationTitle = "New Release in Your Favourite Genre";
                        notificationText = "The hottest new drop from your favorite language and genre just landed on EvdeRa. Stream now.";
                        break;
                }

                // Load track album artwork bitmap
                Bitmap largeIcon = null;
                // The artwork is fetched synchronously on this background thread; if the download
                // fails, the drawn icon is used instead.
                if (track != null && track.artworkUrl != null && !track.artworkUrl.trim().isEmpty()) {
                    largeIcon = downloadArtwork(track.artworkUrl);
                }
                if (largeIcon == null) {
                    largeIcon = createFallbackIcon();
                }

                // Deep-link intent
                Intent openIntent = new Intent(context, MainActivity.class);
                // CLEAR_TOP together with SINGLE_TOP reuses a MainActivity already at the top of
                // the stack, which then receives these extras through onNewIntent instead of being
                // created again.
                openIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
                openIntent.putExtra("from_reminder", true);
                openIntent.putExtra("notification_category", nextCatIdx);
                
                // Resume extras are added only when a usable title was found; the artist extra may
                // then be an empty string.
                if (targetTitle != null) {
                    openIntent.putExtra("resume_title", targetTitle);
                    openIntent.putExtra("resume_artist", targetArtist != null ? targetArtist : "");
                }

                // Because the request code 2001 is fixed and FLAG_UPDATE_CURRENT is set, each
                // reminder overwrites the extras of the previous PendingIntent, in line with the
                // single notification id.
                PendingIntent contentPi = PendingIntent.getActivity(context, 2001, openIntent,
                        PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);

                // The "Listen Now" action and a tap on the notification share contentPi, so both
                // open the app with the same extras.
                NotificationCompat.Builder builder = new NotificationCompat.Builder(context, CHANNEL_ID)
                        .setSmallIcon(R.drawable.ic_music_note)
                        .setColor(0xFFFF5722)
                        .setContentTitle(notificationTitle)
                        .setContentText(notificationText)
                        .setSubText(notificationCategoryName)
                        .setStyle(new NotificationCompat.BigTextStyle()
                                .bigText(notificationText)
                                .setSummaryText("EvdeRa • " + notificationCategoryName))
                        .setPriority(NotificationCompat.PRIORITY_DEFAULT)
                        .setAutoCancel(true)
                        .setContentIntent(contentPi)
                        .addAction(R.drawable.ic_play, "Listen Now", contentPi);

                if (largeIcon != null) {
                    builder.setLargeIcon(largeIcon);
                }

                NotificationManager nm = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
                if (nm != null) {
                    // The channel is created again just before posting, because on API 26 and
                    // above a notification sent to a missing channel is not shown.
                    createNotificationChannel(context);
                    // The timestamp and category index are saved only after a notification is
                    // posted, so a skipped attempt neither starts the cooldown nor moves the
                    // rotation on.
                    nm.notify(NOTIFICATION_ID, builder.build());

                    // Update SharedPreferences
                    prefs.edit()
                            .putLong(KEY_LAST_REMINDER_TIME, now)
                            .putInt(KEY_LAST_CATEGORY_INDEX, nextCatIdx)
                            .apply();
                    android.util.Log.d(TAG, "Successfully posted music notification [" + notificationCategoryName + "]: " + notificationTitle);
                }

            } catch (Exception e) {
                // Any exception, including a failed database read, ends this attempt after logging
                // it; the next alarm was already armed.
                android.util.Log.e(TAG, "Error triggering reminder: " + e.getMessage(), e);
            }
        });
    }

    /**
     * Returns a decoded bitmap only for an HTTP 200 response within the 4 s connect and 5 s read
     * limits. Any other status, a malformed URL, an exception or undecodable data gives null.
     */
    private static Bitmap downloadArtwork(String url) {
        java.net.HttpURLConnection connection = null;
        try {
            java.net.URL urlObj = new java.net.URL(url);
            connection = (java.net.HttpURLConnection) urlObj.openConnection();
            connection.setConnectTimeout(4000);
            connection.setReadTimeout(5000);
            connection.setDoInput(true);
            connection.connect();
            if (connection.getResponseCode() == java.net.HttpURLConnection.HTTP_OK) {
                try (java.io.InputStream is = connection.getInputStream()) {
                    return android.graphics.BitmapFactory.decodeStream(is);
                }
            }
        } catch (Exception e) {
            // Silently fail; the caller falls back to a generated icon
        } finally {
            // Disconnects on every path, including the return from inside the try block.
            if (connection != null) connection.disconnect();
        }
        return null;
    }

    /**
     * Draws a 192×192 icon: a dark filled circle of radius 96 that fills the square, an orange
     * ring 7 px wide at radius 78, and an orange centre dot of radius 24. It returns null if an
     * Exception is thrown while drawing.
     */
    private static Bitmap createFallbackIcon() {
        try {
            int width = 192;
            int height = 192;
            Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
            Canvas canvas = new Canvas(bitmap);
            Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);

            // Dark background circle
            paint.setColor(0xFF14171E);
            canvas.drawCircle(96, 96, 96, paint);

            // Orange Glow Ring
            paint.setStyle(Paint.Style.STROKE);
            paint.setStrokeWidth(7f);
            paint.setColor(0xFFFF5722);
            canvas.drawCircle(96, 96, 78, paint);

            // Central Orange Note Dot
            paint.setStyle(Paint.Style.FILL);
            paint.setColor(0xFFFF5722);
            canvas.drawCircle(96, 96, 24, paint);

            return bitmap;
        } catch (Exception e) {
            return null;
        }
    }
}
