/*
 * Starts an app download when a start broadcast arrives, and keeps per-id state in a static map. A
 * stored value of 0 or 2 lets the download start, and the value becomes 1 just before the task
 * launches. A repeat broadcast for an id that still holds 1 is therefore ignored. Only the value 0
 * first pushes a notice through PushService.
 */
package com.obvanex.appcloud.activity;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

import com.obvanex.appcloud.app_imusicapp4038.R;
import com.obvanex.appcloud.node.Constants;
import com.obvanex.appcloud.task.DownloadAppTask;

import java.util.HashMap;

public class DownloadAppReceiver extends BroadcastReceiver {

	/**
	 * Held only in process memory. Keys are String.valueOf(id), so id 7 is stored under "7".
	 */
	public static HashMap<String, Integer> downloadStatus = new HashMap<String, Integer>();
	
	@Override
	public void onReceive(Context context, Intent intent) {

		// Only a start broadcast starts a download; a finish broadcast starts nothing.
		if (!Constants.ACTION_DOWNLOAD_START.equals(intent.getAction()))
			return;

		String url = intent.getStringExtra(Constants.EXTRA_FIND_URL);
		
		Log.i("DownloadAppReceiver", "download url  : "
				+ intent.getStringExtra(Constants.EXTRA_FIND_URL));

		// A broadcast without an "id" extra gets 0, so all such broadcasts share the key "0".
		int id = intent.getIntExtra("id", 0);

		if (!downloadStatus.containsKey(String.valueOf(id)))
			downloadStatus.put(String.valueOf(id), 0);

		Log.i("DownloadAppReceiver", "id : -- " + id + "   key : "
				+ String.valueOf(downloadStatus.get(String.valueOf(id))));

		if (downloadStatus.get(String.valueOf(id)).intValue() == 0
				|| downloadStatus.get(String.valueOf(id)).intValue() == 2) {

			Log.i("DownloadAppReceiver", "first");
			String title = intent.getStringExtra("title");
			String notify_id = intent.getStringExtra("notify_id");
			if (downloadStatus.get(String.valueOf(id)).intValue() == 0) {
				Log.i("DownloadAppReceiver", "msgRefernum---");
				PushService.pushMessage(context, notify_id, R.string.msgRefernum);
			}
			downloadStatus.put(String.valueOf(id), 1);
			new DownloadAppTask(context, id, notify_id, title).execute(url);
		}
	}

}
