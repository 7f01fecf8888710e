/*
 * Drives the download service through the page's audio script calls. It downloads one song, checks
 * the file and the notification's open intent, and checks that a repeat download is refused. It
 * then queues a second song and restarts the service to finish it. Last, it deletes songs, checks
 * the low-space refusal, and checks that nothing comes back after every song is deleted.
 */
package com.obvanex.appcloud.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.app.NotificationManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;

import com.obvanex.appcloud.app_imusicapp4038.AppHost;
import com.obvanex.appcloud.app_imusicapp4038.AppMain;
import com.obvanex.appcloud.app_imusicapp4038.AppTest;
import com.obvanex.appcloud.app_imusicapp4038.R;
import com.obvanex.appcloud.core.appui.beans.DownloadItem;
import com.obvanex.appcloud.node.Constants;

import java.io.File;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowStatFs;
import org.robolectric.shadows.ShadowToast;

import standin.AppServer;

public class DownloadMgrServiceTest extends AppTest {

	private String song(int id, String name) {
		// JSON for one playlist song whose url is files/<id>.mp3 on the test server.
		return "{\"id\":" + id + ",\"name\":\"" + name + "\",\"artist\":\"周杰伦\",\"url\":\"" + server.root() + "files/" + id + ".mp3\"}";
	}

	private static void waitFinished(int n) throws Exception {
		// Polls up to 200 times with 50 ms of idle each, about 10 s, until n songs are finished.
		for (int i = 0; i < 200 && DownloadMgrService.getFinishedSongs().size() < n; i++) {
			AppHost.idle(50);
		}
	}

	@Test
	public void songsDownloadPersistResumeAndDelete() throws Exception {
		AppMain app = startApp();
		// Large block counts for the root path let the free-space check pass; the later
		// registration with 100, 1, 1 makes it fail.
		ShadowStatFs.registerStats("/", 100000, 100000, 100000);
		DownloadMgrService service = Robolectric.buildService(DownloadMgrService.class).create().get();
		// Binding to the service class returns this instance's binder.
		shadowOf(app.getApplication()).setComponentNameAndServiceForBindService(new ComponentName(app, DownloadMgrService.class), service.onBind(null));
		AppHost.js(app, "audio", "setPlaylistAuto", "[" + song(1001, "晴天") + "," + song(1002, "七里香") + "]");
		AppHost.js(app, "audio", "download", "[1001]");
		waitFinished(1);
		DownloadItem first = DownloadMgrService.getFinishedSongs().get(0);
		File file = first.getFile(app);
		assertEquals(AppServer.mp3(20).length, file.length());
		Intent open = shadowOf(shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).getNotification(0).contentIntent).getSavedIntent();
		assertEquals(AppMain.class.getName(), open.getComponent().getClassName());
		assertEquals(Constants.TARGET_DOWNLOAD_MGR, open.getStringExtra("target"));
		// The notification opens AppMain at the download manager page with this app's id.
		assertEquals(server.root() + "downloadmgr?appid=4038", open.getStringExtra(Constants.EXTRA_FIND_URL));
		AppHost.js(app, "audio", "download", "[1001]");
		assertEquals(app.getString(R.string.already_loaded), ShadowToast.getTextOfLatestToast());
		AppHost.js(app, "audio", "download", "[1002]");
		AppHost.js(app, "audio", "playPos", 1);
		AppHost.js(app, "audio", "downloadMusic");
		assertEquals(app.getString(R.string.in_downloading_list), ShadowToast.getTextOfLatestToast());
		service.onDestroy();
		AppHost.idle(300);
		// Removes any partial copy of the second song, which was still queued when the service was
		// destroyed, so the next instance must fetch it again.
		new File(file.getParent(), "七里香-周杰伦.mp3").delete();
		service = Robolectric.buildService(DownloadMgrService.class).create().get();
		waitFinished(2);
		// The restarted service completed the second song at its full length.
		assertEquals(AppServer.mp3(15).length, new File(file.getParent(), "七里香-周杰伦.mp3").length());
		service.deleteItem(first, 1);
		// deleteItem removes the file as well as the list entry.
		assertFalse(file.exists());
		assertEquals(1, DownloadMgrService.getFinishedSongs().size());
		ShadowStatFs.registerStats("/", 100, 1, 1);
		AppHost.js(app, "audio", "download", "[1002]");
		assertEquals("空间不足", ShadowToast.getTextOfLatestToast());
		// with every song deleted, the next start brings none back
		service.deleteItem(DownloadMgrService.getFinishedSongs().get(0), 1);
		service.onDestroy();
		Robolectric.buildService(DownloadMgrService.class).create();
		AppHost.idle(500);
		assertEquals(0, DownloadMgrService.getFinishedSongs().size() + DownloadMgrService.getDownloadingSongs().size());
	}
}
