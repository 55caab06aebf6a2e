/*
 * Receives the alarm broadcast set by MusicReminderScheduler and passes only the check-reminder
 * action on to triggerReminder.
 */
package com.evdera.app;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class MusicReminderReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        if (intent == null) return;

        String action = intent.getAction();
        if (MusicReminderScheduler.ACTION_CHECK_REMINDER.equals(action)) {
            MusicReminderScheduler.triggerReminder(context);
        }
    }
}
