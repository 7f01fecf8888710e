package com.obvanex.appcloud.core.appui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.view.KeyEvent;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.obvanex.appcloud.activity.DownloadDialog;
import com.obvanex.appcloud.app_imusicapp4038.AppHost;
import com.obvanex.appcloud.app_imusicapp4038.AppMain;
import com.obvanex.appcloud.app_imusicapp4038.AppTest;
import com.obvanex.appcloud.app_imusicapp4038.R;
import com.obvanex.appcloud.core.appui.api.LocalPreference_API;
import com.obvanex.appcloud.node.CacheDirUtils;

import java.io.File;
import java.util.Arrays;
import java.util.Collections;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

public class UpdateCheckerTest extends AppTest {

	private AppMain app;

	private Dialog startToDialog() throws Exception {
		app = Robolectric.buildActivity(AppMain.class).setup().get();
		return nextDialog(null);
	}

	/**
	 * Returns the newest dialog once it differs from old; after about ten seconds it returns
	 * whatever is latest, which may still be old.
	 */
	private static Dialog nextDialog(Dialog old) throws Exception {
		for (int i = 0; i < 200 && ShadowDialog.getLatestDialog() == old; i++) {
			AppHost.idle(50);
		}
		return ShadowDialog.getLatestDialog();
	}

	/**
	 * Consumes started activities in order; returns null if none appears within about ten seconds.
	 */
	private static Intent started() throws Exception {
		Intent in = null;
		for (int i = 0; i < 200 && in == null; i++) {
			AppHost.idle(50);
			in = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
		}
		return in;
	}

	private File apk() {
		return new File(CacheDirUtils.getDir(RuntimeEnvironment.getApplication(), "download"), "1.2.2_app-2.apk");
	}

	/**
	 * Toasts are counted before the check, so only a toast shown by this check ends the wait.
	 */
	private String hint() throws Exception {
		int n = ShadowToast.shownToastCount();
		new UpdateChecker(app).checkUpdate(null);
		for (int i = 0; i < 200 && ShadowToast.shownToastCount() == n; i++) {
			AppHost.idle(50);
		}
		return ShadowToast.getTextOfLatestToast();
	}

	@Test
	public void optionalUpdateCancelsOrDownloadsInBackground() throws Exception {
		server.latestVersionCode = 2;
		app = startApp();
		// startApp already waited for the home page, and by then the update dialog is up, so no
		// polling is needed here.
		Dialog d = ShadowDialog.getLatestDialog();
		assertTrue(AppHost.texts(d.getWindow().getDecorView()).containsAll(Arrays.asList("1.2", "2026-12-01", "64KB", "修复问题，提升稳定性")));
		d.findViewById(R.id.btn_cancel).performClick();
		assertFalse(d.isShowing());
		// A manual check after cancelling shows a fresh dialog; nextDialog(d) waits until it
		// replaces the cancelled one.
		new UpdateChecker(app).checkUpdate(null);
		nextDialog(d).findViewById(R.id.btn_update).performClick();
		assertEquals(Uri.fromFile(apk()), started().getData());
		// 64 × 1024 bytes matches the 64KB size that the dialog listed.
		assertEquals(64 * 1024, apk().length());
		NotificationManager nm = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
		assertEquals(Uri.fromFile(apk()), shadowOf(shadowOf(nm).getAllNotifications().get(0).contentIntent).getSavedIntent().getData());
		// The download report is sent in the background, so it needs real time before the request
		// log is checked.
		AppHost.idle(300);
		assertTrue(server.requests.contains("/report?appid=4038&type=2&node=&label=down_1.2.2_app-2.apk"));
	}

	@Test
	public void forcedUpdateDownloadsInDialogAndBackExits() throws Exception {
		server.latestVersionCode = 2;
		// upgradeMode 1 makes the update forced: the cancel button is hidden and the dialog cannot
		// be cancelled.
		server.upgradeMode = 1;
		Dialog d = startToDialog();
		assertEquals(View.GONE, d.findViewById(R.id.btn_cancel).getVisibility());
		assertFalse(shadowOf(d).isCancelable());
		d.findViewById(R.id.btn_update).performClick();
		// In forced mode the update button starts the download screen instead of downloading in
		// the background; its intent is kept so the screen can be run below.
		Intent download = started();
		new UpdateChecker(app).checkUpdate(null);
		// Back on a forced dialog finishes the app instead of dismissing the dialog.
		nextDialog(d).dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		assertTrue(app.isFinishing());
		// Building DownloadDialog from the captured intent performs the download; at 100% it
		// starts the installer and finishes itself.
		DownloadDialog dd = Robolectric.buildActivity(DownloadDialog.class, download).setup().get();
		assertEquals(Uri.fromFile(apk()), started().getData());
		assertEquals("安装包大小64KB", ((TextView) dd.findViewById(R.id.tv_filesize)).getText().toString());
		assertEquals("100%", ((TextView) dd.findViewById(R.id.tv_progress)).getText().toString());
		assertEquals(100, ((ProgressBar) dd.findViewById(R.id.progress_bar)).getProgress());
		assertTrue(dd.isFinishing());
	}

	@Test
	public void downloadedVersionInstalls() throws Exception {
		server.latestVersionCode = 2;
		// An existing package file for version 2 makes the dialog offer btn_sure, which installs
		// without downloading again.
		assertTrue(apk().createNewFile());
		startToDialog().findViewById(R.id.btn_sure).performClick();
		assertEquals(Uri.fromFile(apk()), started().getData());
		assertTrue(app.isFinishing());
	}

	@Test
	public void homeAndRedirectUrlsReplaceHome() throws Exception {
		server.homeUrl = server.root() + "interaction";
		assertEquals(server.homeUrl, AppHost.pageUrl(startApp()));
		// redirectUrl is set while homeUrl is still set, and it takes precedence on the next
		// start.
		server.redirectUrl = server.root() + "rings";
		assertEquals(server.redirectUrl, AppHost.pageUrl(startApp()));
	}

	@Test
	public void hintsForNoUpdateServerDownAndNoNetwork() throws Exception {
		app = startApp();
		assertEquals(app.getString(R.string.check_update_no_update), hint());
		server.stop();
		assertEquals(app.getString(R.string.check_update_check_failed), hint());
		shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
		assertEquals(app.getString(R.string.check_update_net_err), hint());
	}

	@Test
	public void splashImageLoadedOnceAndShownNextStart() throws Exception {
		server.iconImg = server.root() + "files/splash.png";
		assertEquals(server.iconImg, new LocalPreference_API(startApp()).getString("splash_img", ""));
		BitmapDrawable shown = (BitmapDrawable) startApp().controller.progress.backgroundImage.getDrawable();
		assertEquals(40, shown.getBitmap().getWidth());
		assertEquals(1, Collections.frequency(server.requests, "/files/splash.png"));
	}
}
