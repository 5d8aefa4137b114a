/*
 * Handles a fired reminder alarm by reading the id and body extras and posting a notification
 * keyed by the id's hash, or by the body's hash when there is no id.
 */
package org.quatelor.usfe;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/** Fires at an alarm's time and posts the reminder notification. */
public final class ReminderReceiver extends BroadcastReceiver {

    @Override public void onReceive(Context context, Intent intent) {
        final String id = intent.getStringExtra(Reminders.EXTRA_ID);
        final String body = intent.getStringExtra(Reminders.EXTRA_BODY);
        if (body == null || body.isEmpty()) return;

        Reminders.ensureChannel(context);
        // An empty tag makes post skip the tap action that would reopen the app.
        final String tag = id == null ? "" : "task:" + id;
        Reminders.post(context, id == null ? body.hashCode() : id.hashCode(), tag, body);
    }
}
