/*
 * Saves urls[0] under fileName in the download folder and reports each changed whole percent to
 * the handler. onPostExecute shows a toast on failure, or signals the handler and starts the
 * install on success; in both cases a context that is an Activity is then finished.
 */
package com.obvanex.appcloud.task;

import android.app.Activity;
import android.content.Context;
import android.os.AsyncTask;
import android.os.Handler;
import android.widget.Toast;

import com.obvanex.appcloud.net.ApkDownloadTask;
import com.obvanex.appcloud.net.HttpHelper;
import com.obvanex.appcloud.node.CacheDirUtils;

import java.io.File;

/**
 * Forced-update download for DownloadDialog: saves the APK in the download folder, sends
 * what 0 (arg1 percent) while loading and what 1 when done, then starts the install and closes the dialog.
 */
public class DownloadFileTask extends AsyncTask<String, Integer, File> {

	private final Context context;
	private final String fileName;
	private final Handler handler;
	private int lastPercent = -1;

	public DownloadFileTask(Context context, String fileName, Handler handler) {
		this.context = context;
		this.fileName = fileName;
		this.handler = handler;
	}

	@Override
	protected File doInBackground(String... urls) {
		File file = new File(CacheDirUtils.getDir(context, CacheDirUtils.DIR_DOWNLOAD), fileName);
		return HttpHelper.downloadFile(context, urls[0], file, new HttpHelper.Progress() {
			@Override
			public boolean onProgress(long done, long total) {
				if (total > 0) {
					// The percent is computed only when the length is known; 500 of 2000 bytes
					// gives 25.
					publishProgress((int) (done * 100 / total));
				}
				return !isCancelled();
			}
		});
	}

	@Override
	protected void onProgressUpdate(Integer... values) {
		if (values[0] != lastPercent) {
			lastPercent = values[0];
			// arg1 carries the percent; arg2 is always 0.
			handler.obtainMessage(0, lastPercent, 0).sendToTarget();
		}
	}

	@Override
	protected void onPostExecute(File file) {
		if (file == null) {
			Toast.makeText(context, "下载失败", Toast.LENGTH_SHORT).show();
		} else {
			handler.sendEmptyMessage(1);
			context.startActivity(ApkDownloadTask.installIntent(file));
		}
		// Runs after a failure as well, so the screen closes even when no install starts.
		if (context instanceof Activity) {
			((Activity) context).finish();
		}
	}
}
