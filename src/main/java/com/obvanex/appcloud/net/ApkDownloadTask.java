/*
 * Downloads one update file in the background and installs it, keeping a status-bar notification
 * up to date along the way. onPreExecute posts a 0% entry, doInBackground streams the file into
 * the download folder and publishes whole percents, onProgressUpdate redraws only on change, and
 * onPostExecute shows the failed or finished state. All of these share one notification id, so
 * each state replaces the last. On success the install screen opens at once, and tapping the
 * notification opens it again.
 */
package com.obvanex.appcloud.net;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;
import android.widget.RemoteViews;
import android.widget.Toast;

import com.obvanex.appcloud.app_imusicapp4038.R;
import com.obvanex.appcloud.node.CacheDirUtils;

import java.io.File;

/**
 * Background download of an app update into the download folder, with its progress in a
 * notification; when done it starts the install.
 */
public final class ApkDownloadTask extends AsyncTask<String, Integer, File> {

	private final Context context;
	private final String fileName;
	private final int notifyId;
	/**
	 * Starts below any real percent, so the first published value always redraws the notification.
	 */
	private int lastPercent = -1;

	public ApkDownloadTask(Context context, String fileName) {
		// Holds the application context when there is one, since the task outlives the calling
		// screen.
		this.context = context.getApplicationContext() != null ? context.getApplicationContext() : context;
		this.fileName = fileName;
		// The same file name always gives the same id, so a second download of it reuses its
		// notification. The id is also the install PendingIntent's request code.
		this.notifyId = ("apk:" + fileName).hashCode();
	}

	/** The intent that installs an APK file. */
	public static Intent installIntent(File apk) {
		Intent intent = new Intent(Intent.ACTION_VIEW);
		intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		intent.setDataAndType(Uri.fromFile(apk), "application/vnd.android.package-archive");
		return intent;
	}

	/**
	 * Shows a download in the status bar with download_notification_layout: name, percent, bar and
	 * state text (status 0 done, 2 downloading, 3 failed); tapping it sends contentIntent.
	 */
	public static void notifyProgress(Context context, int id, String name, int percent, int status,
			PendingIntent contentIntent) {
		RemoteViews rv = new RemoteViews(context.getPackageName(), R.layout.download_notification_layout);
		rv.setTextViewText(R.id.download_notification_item_name, name);
		rv.setTextViewText(R.id.download_notification_item_tv, percent + "%");
		rv.setProgressBar(R.id.download_notification_progressBar1, 100, percent, false);
		// Any status other than 0 and 3 shows the downloading text.
		String state = status == 0 ? "下载完成" : (status == 3 ? "下载失败" : "下载中");
		rv.setTextViewText(R.id.download_notification_btn_control, state);
		// The notification can't be swiped away only while status is 2. In any other state a tap
		// clears it.
		Notification.Builder builder = new Notification.Builder(context).setSmallIcon(R.drawable.icon)
				.setContent(rv).setOngoing(status == 2).setAutoCancel(status != 2).setWhen(0);
		if (contentIntent != null) {
			builder.setContentIntent(contentIntent);
		}
		NotificationManager nm = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
		nm.notify(id, builder.getNotification());
	}

	@Override
	protected void onPreExecute() {
		notifyProgress(context, notifyId, fileName, 0, 2, null);
	}

	@Override
	protected File doInBackground(String... urls) {
		File file = new File(CacheDirUtils.getDir(context, CacheDirUtils.DIR_DOWNLOAD), fileName);
		return HttpHelper.downloadFile(context, urls[0], file, new HttpHelper.Progress() {
			@Override
			public boolean onProgress(long done, long total) {
				if (total > 0) {
					// Integer percent, e.g. done 512 of total 2048 gives 25. With an unknown total
					// (-1) no progress is published.
					publishProgress((int) (done * 100 / total));
				}
				// Returning false makes HttpHelper stop the transfer once the task is cancelled.
				return !isCancelled();
			}
		});
	}

	@Override
	protected void onProgressUpdate(Integer... values) {
		// Skips repeated percents, so the notification is redrawn at most once per percent.
		if (values[0] != lastPercent) {
			lastPercent = values[0];
			notifyProgress(context, notifyId, fileName, lastPercent, 2, null);
		}
	}

	@Override
	protected void onPostExecute(File file) {
		if (file == null) {
			// Keeps the bar at the last percent reached, or 0 when no progress arrived before the
			// failure.
			notifyProgress(context, notifyId, fileName, Math.max(lastPercent, 0), 3, null);
			Toast.makeText(context, "下载失败", Toast.LENGTH_SHORT).show();
			return;
		}
		Intent install = installIntent(file);
		// FLAG_UPDATE_CURRENT lets this intent replace one left from an earlier download of the
		// same file name.
		PendingIntent pi = PendingIntent.getActivity(context, notifyId, install,
				PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
		notifyProgress(context, notifyId, fileName, 100, 0, pi);
		context.startActivity(install);
	}
}
