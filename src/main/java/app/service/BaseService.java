package app.service;

import android.app.Notification;
import android.app.Service;
import android.content.Intent;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.text.TextUtils;

import app.util.NotificationHelper;

/**
 * Base Service für die App.
 */
public class BaseService extends Service {

	// an incoming call (ReceiverService): ACTION_CALL with the call link and the extras title, message and expiration,
	// shown in the foreground until the call expires
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent != null && Intent.ACTION_CALL.equals(intent.getAction())) {
			Notification notification = NotificationHelper.buildSimpleNotification(intent.getStringExtra("title"),
					intent.getStringExtra("message"), intent.getData(), null, "call");
			// Uses foreground id 1 for every call, so a later call replaces the same notification.
			startForeground(1, notification);
			String expiration = intent.getStringExtra("expiration");
			if (!TextUtils.isEmpty(expiration)) {
				// expiration must be epoch milliseconds as a decimal string, or parseLong throws.
				// A time already past gives a non-positive delay, so the service stops almost at
				// once.
				new Handler(Looper.getMainLooper()).postDelayed(() -> {
					stopForeground(true);
					stopSelf(startId);
				}, Long.parseLong(expiration) - System.currentTimeMillis());
			}
		}
		// After being killed, the service is not restarted by the system.
		return START_NOT_STICKY;
	}

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}
}
