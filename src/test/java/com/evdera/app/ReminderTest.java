/*
 * Tests the music reminders. The interval set through the page's MediaBridge schedules or cancels
 * an AlarmManager alarm. Firing that alarm posts a notification built from the play history. A
 * reminder is held back by the cooldown, by playback, by the app being in front, by muted
 * notifications or by the enabled preference. fire acts as the host: it clears earlier
 * notifications, fires the next alarm, idles and drains MusicReminderScheduler's
 * backgroundExecutor, so a null result means nothing was posted for that alarm. Static flags a
 * test changes are set back within the same test.
 */
package com.evdera.app;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.webkit.WebView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowToast;

/** J8: music reminders. */
@RunWith(RobolectricTestRunner.class)
public class ReminderTest {
    private Application context;
    private AlarmManager alarms;
    private NotificationManager notifications;
    private SharedPreferences prefs;

    @Before
    public void setUp() {
        context = RuntimeEnvironment.getApplication();
        alarms = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        notifications = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        // These are the same preferences the scheduler reads, so tests can move the last reminder
        // time or turn reminders off directly.
        prefs = context.getSharedPreferences(MusicReminderScheduler.PREFS_NAME, Context.MODE_PRIVATE);
    }

    @After
    public void tearDown() throws Exception {
        AppTestSupport.reset();
    }

    /**
     * Returns -1 when no alarm is pending, as after the interval is set to Off.
     */
    private long nextAlarm() {
        ShadowAlarmManager.ScheduledAlarm alarm = shadowOf(alarms).peekNextScheduledAlarm();
        return alarm == null ? -1 : alarm.triggerAtTime;
    }

    /** Delivers the scheduled alarm, as the host does, and waits for the reminder's work. */
    private Notification fire() throws Exception {
        // Clearing first means any notification found afterwards came from this alarm.
        notifications.cancelAll();
        shadowOf(alarms).fireAlarm(shadowOf(alarms).peekNextScheduledAlarm());
        AppTestSupport.idle();
        // The notification is built on the scheduler's background executor, named here by its
        // field, so the lookup waits for that queued work.
        AppTestSupport.drain(MusicReminderScheduler.class, "backgroundExecutor");
        return shadowOf(notifications).getNotification(MusicReminderScheduler.NOTIFICATION_ID);
    }

    @Test
    public void intervalFromThePageSchedulesOrCancelsTheAlarm() throws Exception {
        ActivityController<MainActivity> c = AppTestSupport.launch();
        MainActivity.MediaBridge bridge = (MainActivity.MediaBridge)
                shadowOf((WebView) c.get().findViewById(R.id.webview)).getJavascriptInterface("MediaBridge");
        // The interval arrives as display text; "10 min" should put the alarm about 600000 ms
        // ahead of now, within 5 s.
        bridge.setReminderInterval("10 min");
        AppTestSupport.idle();
        assertEquals(System.currentTimeMillis() + 10 * 60000L, nextAlarm(), 5000);
        bridge.setReminderInterval("1 hour");
        AppTestSupport.idle();
        assertEquals(System.currentTimeMillis() + 60 * 60000L, nextAlarm(), 5000);

        // Off cancels the alarm and also reads back as reminders disabled.
        bridge.setReminderInterval("Off");
        AppTestSupport.idle();
        assertEquals(-1, nextAlarm());
        assertFalse(bridge.getRemindersEnabled());
        // Enabling again schedules at once, with no idle step, one hour ahead.
        bridge.setRemindersEnabled(true);
        assertEquals(System.currentTimeMillis() + 60 * 60000L, nextAlarm(), 5000);
        assertTrue(bridge.getRemindersEnabled());
    }

    @Test
    public void alarmPostsTheNextCategoryFromTheHistoryAndItsTapResumes() throws Exception {
        // One recorded track gives the reminder an artist to name.
        MusicHistoryDbHelper.getInstance(context).recordTrackPlayed("Hukum", "Anirudh", "Jailer", "");
        MusicReminderScheduler.schedulePeriodicReminders(context);

        Notification first = fire();
        assertEquals(MusicReminderScheduler.CHANNEL_ID, first.getChannelId());
        assertEquals("New Release from Anirudh", first.extras.getCharSequence(Notification.EXTRA_TITLE).toString());
        assertNotNull(first.getLargeIcon());
        // Firing also leaves a next alarm scheduled, so reminders keep repeating.
        assertNotEquals(-1, nextAlarm());

        // Within the cooldown nothing is posted; past it, the next category follows.
        assertNull(fire());
        // Setting the stored last reminder time one second past the cooldown lets the next fire
        // post.
        prefs.edit().putLong(MusicReminderScheduler.KEY_LAST_REMINDER_TIME,
                System.currentTimeMillis() - MusicReminderScheduler.MIN_COOLDOWN_MS - 1000).commit();
        // Titles move through categories: after a new release comes a new album for the same
        // artist.
        assertEquals("New Album Available from Anirudh",
                fire().extras.getCharSequence(Notification.EXTRA_TITLE).toString());

        // The first notification's tap intent, opened as a new MainActivity, resumes the last
        // played track, as its toast shows.
        Intent tap = shadowOf(first.contentIntent).getSavedIntent();
        Robolectric.buildActivity(MainActivity.class, tap).setup();
        assertEquals("Resuming Hukum", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void reminderIsSkippedWhilePlayingInFrontDisabledOrMuted() throws Exception {
        // No history is recorded here, so the title that is finally posted falls back to the
        // followed-artists text.
        MusicReminderScheduler.schedulePeriodicReminders(context);
        MusicPlaybackService.isMusicCurrentlyPlaying = true;
        assertNull(fire());
        MusicPlaybackService.isMusicCurrentlyPlaying = false;

        MainActivity.isAppInForeground = true;
        assertNull(fire());
        MainActivity.isAppInForeground = false;

        shadowOf(notifications).setNotificationsEnabled(false);
        assertNull(fire());
        shadowOf(notifications).setNotificationsEnabled(true);

        prefs.edit().putBoolean(MusicReminderScheduler.KEY_REMINDERS_ENABLED, false).commit();
        // With reminders off, even a direct triggerReminder posts nothing.
        MusicReminderScheduler.triggerReminder(context);
        AppTestSupport.drain(MusicReminderScheduler.class, "backgroundExecutor");
        assertNull(shadowOf(notifications).getNotification(MusicReminderScheduler.NOTIFICATION_ID));
        prefs.edit().putBoolean(MusicReminderScheduler.KEY_REMINDERS_ENABLED, true).commit();

        Notification n = fire();
        assertEquals("New Release from Your Followed Artists", n.extras.getCharSequence(Notification.EXTRA_TITLE).toString());
    }
}
