/*
 * Creates a new decorated media custom-view style for building notifications.
 */
package app.notify;

import android.app.Notification;

public abstract class NotificationStyles {

    public static Notification.DecoratedMediaCustomViewStyle createMediaStyle() {
        return new Notification.DecoratedMediaCustomViewStyle();
    }
}
