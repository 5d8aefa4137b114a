/*
 * Tests the reminder library through a Robolectric Activity, with Robolectric shadows of
 * AlarmManager and NotificationManager standing in for the system services. Reminders.sync takes a
 * JSON list of reminders and turns it into scheduled alarms. A fired alarm reaches
 * ReminderReceiver, which posts a notification. Reminders.notify posts a notification at once.
 * Each test gets a fresh activity and shadows from setUp, and asserts on what the shadows
 * recorded.
 */
package org.quatelor.usfe;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static org.robolectric.shadows.ShadowAlarmManager.WINDOW_EXACT;
import static org.robolectric.shadows.ShadowAlarmManager.WINDOW_HEURISTIC;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;

import java.util.TreeSet;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowAlarmManager.ScheduledAlarm;
import org.robolectric.shadows.ShadowNotificationManager;

/** The three jobs as an app calls them: its Activity handed to the library. */
@RunWith(RobolectricTestRunner.class)
public final class RemindersTest {

    private Activity activity;
    private ShadowAlarmManager alarms;
    private ShadowNotificationManager notes;

    @Before public void setUp() {
        activity = Robolectric.buildActivity(Activity.class).setup().get();
        // The shadow records every alarm the library schedules or cancels, so assertAlarms can
        // read back the live set.
        alarms = shadowOf(activity.getSystemService(AlarmManager.class));
        notes = shadowOf(activity.getSystemService(NotificationManager.class));
    }

    @Test public void syncSetsExactAlarmsAndCancelsDroppedIds() {
        // The exact-alarm grant is set before syncing, so the alarm window depends only on this
        // flag.
        ShadowAlarmManager.setCanScheduleExactAlarms(true);
        sync("[{'id':'a','body':'Call Ana','at':1000},{'id':'b','body':'Pay rent','at':2000}]");
        assertAlarms("[a@1000, b@2000]", WINDOW_EXACT);
        sync("[{'id':'b','body':'Pay rent','at':3000}]");
        // Syncing a list without "a" removes a's alarm, and b is rescheduled to 3000 rather than
        // added a second time.
        assertAlarms("[b@3000]", WINDOW_EXACT);
    }

    @Test public void syncWithoutExactGrantIsInexactAndBadEntryKeepsEarlierIds() {
        ShadowAlarmManager.setCanScheduleExactAlarms(false);
        sync("[{'id':'a','body':'x','at':1000},{'id':'b','body':'y','at':2000},"
            + "{'id':'c','body':'z','at':3000}]");
        assertAlarms("[a@1000, b@2000, c@3000]", WINDOW_HEURISTIC);
        // The second entry lacks its body: "a" is read before it, "b" and "c" never are.
        sync("[{'id':'a','body':'x','at':4000},{'id':'b','at':5000},{'id':'c','body':'z','at':6000}]");
        // The earlier alarms for b and c are gone as well, so the entries read before the bad one
        // still replace the whole set.
        assertAlarms("[a@4000]", WINDOW_HEURISTIC);
    }

    @Test public void firedAlarmPostsReminderThatOpensTheApp() throws Exception {
        addLaunchActivity();
        sync("[{'id':'a','body':'Call Ana','at':1000}]");
        final ScheduledAlarm alarm = alarms.getScheduledAlarms().get(0);
        alarm.operation.send();
        // The same alarm is sent twice; one notification is asserted, since the second post
        // carries id "a".hashCode() and replaces the first.
        alarm.operation.send();
        // Both broadcasts are queued on the main looper, and the receiver only runs once it is
        // idled.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(1, notes.size());
        final Notification n = notes.getNotification("a".hashCode());
        assertEquals("Locus reminder", n.extras.getString(Notification.EXTRA_TITLE));
        assertEquals("Call Ana", n.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
        assertEquals("task:a", open(n));

        activity.sendBroadcast(new Intent(activity, ReminderReceiver.class)
            .setAction("org.quatelor.usfe.REMINDER")
            .putExtra(Reminders.EXTRA_ID, "b").putExtra(Reminders.EXTRA_BODY, ""));
        shadowOf(Looper.getMainLooper()).idle();
        // The count stays at 1, so a broadcast with an empty body posts nothing for "b".
        assertEquals(1, notes.size());
    }

    @Test public void notifyPostsAtOnceAndReplacesByTag() {
        addLaunchActivity();
        Reminders.notify(activity, "task:7", "Call Ana");
        // Both calls use the tag "task:7", so the second replaces the first under id
        // "task:7".hashCode().
        Reminders.notify(activity, "task:7", "Call Ana at noon");
        assertEquals(1, notes.size());
        final Notification n = notes.getNotification("task:7".hashCode());
        assertEquals("Call Ana at noon", n.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
        assertEquals("task:7", open(n));

        Reminders.notify(activity, "", "Stretch");
        // With an empty tag the notification is posted but has no content intent.
        assertNull(notes.getNotification("".hashCode()).contentIntent);
    }

    private void sync(final String json) {
        // The JSON is written with single quotes for readability, and this swaps them for double
        // quotes before the library parses it.
        Reminders.sync(activity, json.replace('\'', '"'));
    }

    /** Every alarm is an RTC_WAKEUP while-idle one with the given window, listed as id@at. */
    private void assertAlarms(final String expected, final long window) {
        // A TreeSet sorts the alarms, so the expected string does not depend on scheduling order;
        // its toString gives "[a@1000, b@2000]".
        final TreeSet<String> seen = new TreeSet<>();
        for (ScheduledAlarm alarm : alarms.getScheduledAlarms()) {
            assertEquals(AlarmManager.RTC_WAKEUP, alarm.getType());
            assertEquals(window, alarm.getWindowLengthMs());
            assertTrue(alarm.isAllowWhileIdle());
            seen.add(shadowOf(alarm.operation).getSavedIntent().getStringExtra(Reminders.EXTRA_ID)
                + "@" + alarm.getTriggerAtMs());
        }
        assertEquals(expected, seen.toString());
    }

    private static String open(final Notification n) {
        // The notification's content intent must carry the tag under this extra key; the tests
        // compare it to "task:a" or "task:7".
        return shadowOf(n.contentIntent).getSavedIntent().getStringExtra("org.quatelor.gfx.OPEN");
    }

    /** The app's part: a launch activity for the package. */
    private void addLaunchActivity() {
        final ComponentName main = new ComponentName(activity.getPackageName(), "app.Main");
        final IntentFilter filter = new IntentFilter(Intent.ACTION_MAIN);
        filter.addCategory(Intent.CATEGORY_LAUNCHER);
        // Without a MAIN/LAUNCHER activity, the package would have no launch target for a
        // notification to open.
        shadowOf(activity.getPackageManager()).addActivityIfNotPresent(main);
        shadowOf(activity.getPackageManager()).addIntentFilterForActivity(main, filter);
    }
}
