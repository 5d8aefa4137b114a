package org.quatelor.usfe;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Build;
import android.util.Log;

import java.util.HashSet;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Task reminders delivered on-device. {@link #sync} mirrors the given
 * schedule into AlarmManager, and each fired alarm posts a local notification.
 *
 * The scheduled ids are persisted in SharedPreferences so that the next sync
 * can cancel alarms whose ids are no longer present.
 */
public final class Reminders {

    static final String CHANNEL = "reminders";
    static final String EXTRA_ID = "id";
    static final String EXTRA_BODY = "body";

    private static final String PREFS = "usfe-reminders";
    private static final String KEY_IDS = "scheduled";

    private Reminders() {}

    /** Replace the alarm schedule with {@code json} (a JSON array of
     *  {@code {id, body, at}} entries), cancelling any ids no longer present. */
    public static synchronized void sync(final Activity activity, final String json) {
        // The application context keeps alarms, prefs and notifications from holding the Activity.
        final Context ctx = activity.getApplicationContext();
        ensureChannel(ctx);

        final AlarmManager am = (AlarmManager) ctx.getSystemService(Context.ALARM_SERVICE);
        final SharedPreferences prefs = ctx.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
        // This is copied because the set returned by getStringSet must not be modified.
        final Set<String> previous = new HashSet<>(
            prefs.getStringSet(KEY_IDS, new HashSet<String>()));
        final Set<String> next = new HashSet<>();

        // A bad entry ends the loop. Ids read before it are kept, and any previous id not yet read
        // is cancelled below.
        try {
            final JSONArray arr = new JSONArray(json);
            for (int i = 0; i < arr.length(); i++) {
                final JSONObject o = arr.getJSONObject(i);
                final String id = o.getString("id");
                final String body = o.getString("body");
                // This is epoch milliseconds for RTC_WAKEUP, and a time already past fires at
                // once.
                final long at = o.getLong("at");
                // A repeated id maps to the same PendingIntent, so its later entry replaces the
                // earlier alarm.
                next.add(id);
                final PendingIntent pi = pendingFor(ctx, id, body);
                // Fire at the exact instant, never batched — but only when the
                // exact-alarm grant is held (from API 31).
                // Without it set*Exact throws SecurityException, so fall back to
                // an inexact while-idle alarm: the reminder still fires, just late.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S
                    && !am.canScheduleExactAlarms()) {
                    am.setAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, at, pi);
                } else {
                    am.setExactAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, at, pi);
                }
            }
        } catch (Exception e) {
            Log.w("usfe", "reminder sync: bad payload: " + e);
        }

        for (String id : previous) {
            // PendingIntent matching ignores extras, so an empty body still finds the alarm by
            // action, receiver and id hash.
            if (!next.contains(id)) am.cancel(pendingFor(ctx, id, ""));
        }
        // The next sync diffs against exactly this set, even after a failed parse.
        prefs.edit().putStringSet(KEY_IDS, next).apply();
    }

    /** Post a notification immediately. */
    public static void notify(final Activity activity, final String tag, final String body) {
        final Context ctx = activity.getApplicationContext();
        ensureChannel(ctx);
        // The same tag gives the same notification id, so a repeat replaces the shown one. A null
        // tag throws here.
        post(ctx, tag.hashCode(), tag, body);
    }

    static void post(final Context ctx, final int notifId, final String tag, final String body) {
        PendingIntent content = null;
        Intent launch = ctx.getPackageManager().getLaunchIntentForPackage(ctx.getPackageName());
        if (launch != null && !tag.isEmpty()) {
            launch.putExtra("org.quatelor.gfx.OPEN", tag);
            // NEW_TASK is needed to start an activity from a receiver's context. SINGLE_TOP reuses
            // a running top instance instead of stacking another.
            launch.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_SINGLE_TOP);
            // A per-tag request code keeps each notification's OPEN extra separate, and
            // UPDATE_CURRENT refreshes it when a tag is reused.
            content = PendingIntent.getActivity(ctx, tag.hashCode(), launch,
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        }
        final Notification.Builder b = new Notification.Builder(ctx, CHANNEL)
            // Built-in Android icon.
            .setSmallIcon(android.R.drawable.ic_popup_reminder)
            .setContentTitle("Locus reminder")
            .setContentText(body)
            .setStyle(new Notification.BigTextStyle().bigText(body))
            .setAutoCancel(true);
        if (content != null) b.setContentIntent(content);

        final NotificationManager nm =
            (NotificationManager) ctx.getSystemService(Context.NOTIFICATION_SERVICE);
        nm.notify(notifId, b.build());
    }

    static void ensureChannel(final Context ctx) {
        final NotificationManager nm =
            (NotificationManager) ctx.getSystemService(Context.NOTIFICATION_SERVICE);
        // This creates the channel only when it is missing, and it is also called from the
        // receiver before posting.
        if (nm.getNotificationChannel(CHANNEL) == null) {
            final NotificationChannel ch = new NotificationChannel(
                CHANNEL, "Reminders", NotificationManager.IMPORTANCE_HIGH);
            ch.setDescription("Task reminders at their fire time");
            nm.createNotificationChannel(ch);
        }
    }

    private static PendingIntent pendingFor(final Context ctx, final String id, final String body) {
        final Intent i = new Intent(ctx, ReminderReceiver.class)
            .setAction("org.quatelor.usfe.REMINDER")
            .putExtra(EXTRA_ID, id)
            .putExtra(EXTRA_BODY, body);
        // requestCode must be stable per id so (un)schedule/cancel match.
        return PendingIntent.getBroadcast(ctx, id.hashCode(), i,
            PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
    }
}
