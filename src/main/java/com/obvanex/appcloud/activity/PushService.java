package com.obvanex.appcloud.activity;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;

import com.obvanex.appcloud.app_imusicapp4038.R;

/** Posts push messages to the status bar. */
public final class PushService {

	private PushService() {
	}

	/**
	 * Shows the message (a string resource) as a notification under the push's notify id
	 * (a number, or any text); tapping it opens the app.
	 */
	public static void pushMessage(Context context, String notifyId, int messageResId) {
		int id;
		try {
			// A numeric notify id is used as it is.
			id = Integer.parseInt(notifyId);
		} catch (Exception e) {
			// Any other text maps to its hash, so the same text always replaces the same
			// notification. A null id hashes the text "null".
			id = String.valueOf(notifyId).hashCode();
		}
		Notification.Builder builder = new Notification.Builder(context).setSmallIcon(R.drawable.icon)
				.setContentTitle(context.getApplicationInfo().loadLabel(context.getPackageManager()))
				.setContentText(context.getString(messageResId)).setAutoCancel(true);
		Intent launch = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
		if (launch != null) {
			// The id is also the request code, so each notify id gets its own PendingIntent;
			// FLAG_UPDATE_CURRENT refreshes one already made for it.
			builder.setContentIntent(PendingIntent.getActivity(context, id, launch,
					PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE));
		}
		NotificationManager nm = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
		nm.notify(id, builder.getNotification());
	}
}
