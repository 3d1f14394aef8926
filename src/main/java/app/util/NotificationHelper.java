/*
 * Builds every app notification through one private builder, so all kinds share the same channel
 * setup, the same tap intent into the main activity and the same title fallback. The public
 * methods differ only in what they add before build(): a group from the sender, a timestamp
 * shifted by a delay, or an unread count. On Android O and later, the first notification of a type
 * creates that type's channel, and later notifications of that type reuse it. Each notification
 * carries its own PendingIntent, so tapping it delivers its own URI and extras.
 */
package app.util;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.text.TextUtils;

import androidx.core.app.NotificationCompat;

import de.teldatix.android.eyeguidecf.EyeGuideCFApp;
import de.teldatix.android.eyeguidecf.activities.EgcfFragmentActivity;

/**
 * Builds the app's notifications. A tap opens the target URI in the main activity, with the extras given;
 * each kind of notification (push_remote, push_local, reminder, beacon, innovation, chat) has its own channel.
 */
public abstract class NotificationHelper {

    private static NotificationCompat.Builder builder(String title, String text, Uri target, StringEntry[] extras, String type) {
        Context context = EyeGuideCFApp.getInstance().getApplicationContext();
        // A null or empty type goes to the "default" channel, and the type string is used as both
        // the channel id and its visible name.
        String channel = TextUtils.isEmpty(type) ? "default" : type;
        // Channels exist only from API 26. The lookup returns null until the channel has been
        // created once, so each type is registered on first use only.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationManager manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
            if (manager.getNotificationChannel(channel) == null) {
                manager.createNotificationChannel(new NotificationChannel(channel, channel, NotificationManager.IMPORTANCE_DEFAULT));
            }
        }

        // The ACTION_VIEW action and the data are set only when there is a target, so a
        // notification without a URI just brings up the activity with its extras.
        Intent intent = new Intent(context, EgcfFragmentActivity.class);
        if (target != null) {
            intent.setAction(Intent.ACTION_VIEW);
            intent.setData(target);
        }
        if (extras != null) {
            for (StringEntry extra : extras) {
                intent.putExtra(extra.getKey(), extra.getValue());
            }
        }
        // NEW_TASK is needed because the activity is started from the application context.
        // SINGLE_TOP delivers the intent to an instance already on top instead of stacking a new
        // one.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_SINGLE_TOP);
        // Intents that differ only in their extras count as equal for PendingIntent. A fresh
        // object's hash code gives each call its own request code, so FLAG_UPDATE_CURRENT does not
        // overwrite the extras of another notification still shown. FLAG_IMMUTABLE is required
        // when targeting Android 12 and later.
        PendingIntent pendingIntent = PendingIntent.getActivity(context, new Object().hashCode(), intent,
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);

        // An empty title falls back to the app's label. BigTextStyle lets long text expand, and
        // auto-cancel removes the notification once it is tapped.
        return new NotificationCompat.Builder(context, channel)
                .setSmallIcon(context.getApplicationInfo().icon)
                .setContentTitle(TextUtils.isEmpty(title) ? context.getApplicationInfo().loadLabel(context.getPackageManager()) : title)
                .setContentText(text)
                .setStyle(new NotificationCompat.BigTextStyle().bigText(text))
                .setContentIntent(pendingIntent)
                .setAutoCancel(true);
    }

    /** A notification grouped by its sender. */
    public static Notification buildNotificationWithTag(String title, String text, Uri target, StringEntry[] extras, String type, String sender) {
        NotificationCompat.Builder builder = builder(title, text, target, extras, type);
        // Without a sender the notification stays ungrouped.
        if (!TextUtils.isEmpty(sender)) {
            builder.setGroup(sender);
        }
        return builder.build();
    }

    /** A notification that is shown {@code delaySeconds} after it is built. */
    public static Notification buildNotificationWithType(String title, String text, Uri target, StringEntry[] extras, String type, int delaySeconds) {
        // Only the displayed timestamp moves. With delaySeconds 90 it reads now + 90,000 ms. The
        // long literal keeps large delays from overflowing int.
        return builder(title, text, target, extras, type)
                .setWhen(System.currentTimeMillis() + delaySeconds * 1000L)
                .build();
    }

    /** A notification with the number of unread items, if known (-1 otherwise). */
    public static Notification buildNotification(String title, String text, int count, Uri target, StringEntry[] extras, String type) {
        NotificationCompat.Builder builder = builder(title, text, target, extras, type);
        // Both 0 and the unknown value -1 leave the badge number unset.
        if (count > 0) {
            builder.setNumber(count);
        }
        return builder.build();
    }

    /**
     * Adds nothing to the shared builder.
     */
    public static Notification buildSimpleNotification(String title, String text, Uri target, StringEntry[] extras, String type) {
        return builder(title, text, target, extras, type).build();
    }
}
