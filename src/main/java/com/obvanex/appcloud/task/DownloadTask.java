/*
 * Updates the shared DownloadItem in place and hands that same object to the handler on each post.
 * onPreExecute marks it downloading, the progress callback stores sizes and posts at most once
 * every 500 ms, and onPostExecute sets done or failed, posts once more and then calls the
 * listener. AsyncTask does not call onPostExecute for a cancelled task, so a cancelled item keeps
 * the downloading status.
 */
package com.obvanex.appcloud.task;

import android.content.Context;
import android.os.AsyncTask;
import android.os.Handler;
import android.os.SystemClock;

import com.obvanex.appcloud.core.appui.beans.DownloadItem;
import com.obvanex.appcloud.net.HttpHelper;

/**
 * Downloads one song (type 1) or video (type 2) of DownloadMgrService into the download folder,
 * resuming a partial file, and posts progress to the service's handler (what 0, arg1 type, obj item).
 */
public class DownloadTask extends AsyncTask<Void, Void, Boolean> {

	/** Called when the download ends, finished or failed (not when cancelled). */
	public interface OnCompleteListener {
		void onComplete(DownloadTask task);
	}

	private static final long PROGRESS_INTERVAL_MS = 500;

	private final DownloadItem item;
	private final Context context;
	private final Handler taskHandler;
	private final int type;
	private final OnCompleteListener listener;
	/**
	 * Starts at 0, so the first callback normally posts at once, since uptimeMillis counts from
	 * boot.
	 */
	private long lastPost = 0;

	public DownloadTask(DownloadItem item, Context context, Handler taskHandler, int type,
			OnCompleteListener listener) {
		this.item = item;
		this.context = context;
		this.taskHandler = taskHandler;
		this.type = type;
		this.listener = listener;
	}

	public final DownloadItem getItem() {
		return item;
	}

	private void postProgress() {
		taskHandler.obtainMessage(0, type, 0, item).sendToTarget();
	}

	@Override
	protected void onPreExecute() {
		item.setStatus(DownloadItem.STATUS_DOWNLOADING);
		postProgress();
	}

	@Override
	protected Boolean doInBackground(Void... params) {
		boolean ok = HttpHelper.download(context, item.getUrl(), item.getFile(context), true,
				new HttpHelper.Progress() {
					@Override
					public boolean onProgress(long done, long total) {
						// These setters run on the worker thread while the handler may read the
						// same item.
						item.setDownloadedSize(done);
						if (total > 0) {
							item.setTotalSize(total);
						}
						long now = SystemClock.uptimeMillis();
						if (now - lastPost >= PROGRESS_INTERVAL_MS) {
							lastPost = now;
							postProgress();
						}
						return !isCancelled();
					}
				});
		if (ok && item.getTotalSize() <= 0) {
			// When the server sends no length, 12000 downloaded bytes with a total of 0 become
			// 12000 of 12000, so a finished item reads as full.
			item.setTotalSize(item.getDownloadedSize());
		}
		return ok;
	}

	@Override
	protected void onPostExecute(Boolean ok) {
		item.setStatus(ok ? DownloadItem.STATUS_DONE : DownloadItem.STATUS_FAILED);
		postProgress();
		if (listener != null) {
			listener.onComplete(this);
		}
	}
}
