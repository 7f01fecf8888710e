/*
 * Downloads one pushed app in the background and keeps a single notification for it up to date.
 * onPreExecute shows that notification at 0%. doInBackground saves the file under a name made from
 * the URL and publishes whole percents, and onProgressUpdate re-posts only the ones that changed.
 * onPostExecute records the id as finished, then shows either the failure state or a completed
 * notification whose tap installs the file, and starts the install at once.
 */
package com.obvanex.appcloud.task;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;

import com.obvanex.appcloud.activity.DownloadAppReceiver;
import com.obvanex.appcloud.net.ApkDownloadTask;
import com.obvanex.appcloud.net.HttpHelper;
import com.obvanex.appcloud.node.CacheDirUtils;
import com.obvanex.appcloud.node.Constants;

import java.io.File;

/**
 * Downloads an app offered by a push message, with progress in a notification, then starts its
 * install; the id is marked finished (status 2) in DownloadAppReceiver.downloadStatus either way.
 */
public class DownloadAppTask extends AsyncTask<String, Integer, File> {

	private final Context context;
	private final int id;
	private final String title;
	private int lastPercent = -1;

	public DownloadAppTask(Context context, int id, String notifyId, String title) {
		this.context = context.getApplicationContext() != null ? context.getApplicationContext() : context;
		this.id = id;
		this.title = title;
	}

	/** Notification id of this download: one per pushed app. */
	private int notificationId() {
		// Depends only on id, so every update for one app replaces the same notification; id 41
		// always hashes the text "app:41".
		return ("app:" + id).hashCode();
	}

	private String name() {
		return title == null ? String.valueOf(id) : title;
	}

	@Override
	protected void onPreExecute() {
		ApkDownloadTask.notifyProgress(context, notificationId(), name(), 0, 2, null);
	}

	@Override
	protected File doInBackground(String... urls) {
		String url = urls[0];
		if (url == null) {
			return null;
		}
		String fileName = Constants.toFileName(url) + ".apk";
		File file = new File(CacheDirUtils.getDir(context, CacheDirUtils.DIR_DOWNLOAD), fileName);
		return HttpHelper.downloadFile(context, url, file, new HttpHelper.Progress() {
			@Override
			public boolean onProgress(long done, long total) {
				if (total > 0) {
					// Runs only when the length is known; 32768 of 65536 bytes gives 3276800 /
					// 65536 = 50, multiplied before dividing in long arithmetic.
					publishProgress((int) (done * 100 / total));
				}
				return !isCancelled();
			}
		});
	}

	@Override
	protected void onProgressUpdate(Integer... values) {
		// Many chunks map to the same percent; re-posting only on a change limits the notification
		// to about a hundred updates.
		if (values[0] != lastPercent) {
			lastPercent = values[0];
			ApkDownloadTask.notifyProgress(context, notificationId(), name(), lastPercent, 2, null);
		}
	}

	@Override
	protected void onPostExecute(File file) {
		DownloadAppReceiver.downloadStatus.put(String.valueOf(id), 2);
		if (file == null) {
			// Keeps the last percent shown, or 0 when no progress arrived.
			ApkDownloadTask.notifyProgress(context, notificationId(), name(), Math.max(lastPercent, 0), 3, null);
			return;
		}
		Intent install = ApkDownloadTask.installIntent(file);
		PendingIntent pi = PendingIntent.getActivity(context, notificationId(), install,
				PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
		ApkDownloadTask.notifyProgress(context, notificationId(), name(), 100, 0, pi);
		context.startActivity(install);
	}
}
