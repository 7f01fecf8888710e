/*
 * Sends the same start broadcast twice and checks that the app is downloaded only once. It waits
 * for id 41 to reach status 2, then checks the text of notification 77, the number of
 * notifications, the saved file's name and size, and the install intent. After a finish broadcast
 * it still sees only one request for the file.
 */
package com.obvanex.appcloud.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;

import com.obvanex.appcloud.app_imusicapp4038.AppHost;
import com.obvanex.appcloud.app_imusicapp4038.AppMain;
import com.obvanex.appcloud.app_imusicapp4038.AppTest;
import com.obvanex.appcloud.app_imusicapp4038.R;
import com.obvanex.appcloud.node.CacheDirUtils;
import com.obvanex.appcloud.node.Constants;

import java.io.File;
import java.util.Collections;

import org.junit.Test;
import org.robolectric.shadows.ShadowNotificationManager;

public class DownloadAppReceiverTest extends AppTest {

	@Test
	public void pushedAppDownloadsOnce() throws Exception {
		AppMain app = startApp();
		String url = server.root() + "files/pushed.apk";
		Intent start = new Intent(Constants.ACTION_DOWNLOAD_START).putExtra(Constants.EXTRA_FIND_URL, url).putExtra("id", 41)
				.putExtra("title", "推荐应用").putExtra("notify_id", "77");
		app.sendBroadcast(start);
		app.sendBroadcast(start);
		// Polls up to 200 times with 50 ms of idle each, about 10 s in all.
		for (int i = 0; i < 200 && !Integer.valueOf(2).equals(DownloadAppReceiver.downloadStatus.get("41")); i++) {
			AppHost.idle(50);
		}
		ShadowNotificationManager nm = shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE));
		assertEquals(app.getString(R.string.msgRefernum), nm.getNotification(77).extras.getCharSequence("android.text").toString());
		// Only two notifications exist, even though the broadcast was sent twice.
		assertEquals(2, nm.size());
		File apk = new File(CacheDirUtils.getDir(app, "download"), Constants.toFileName(url) + ".apk");
		assertEquals(64 * 1024, apk.length());
		// The install intent points at the URI of the saved file.
		assertEquals(Uri.fromFile(apk), shadowOf(app.getApplication()).getNextStartedActivity().getData());
		app.sendBroadcast(new Intent(Constants.ACTION_DOWNLOAD_FINISH).putExtras(start));
		AppHost.idle(500);
		assertEquals(1, Collections.frequency(server.requests, "/files/pushed.apk"));
	}
}
