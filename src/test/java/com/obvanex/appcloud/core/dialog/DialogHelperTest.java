/*
 * Checks that dialogs raised from page script through the "dialog" and "showdialog" APIs show the
 * expected message and button labels, and that tapping or dismissing them loads the named callback
 * in the page as a javascript: URL. The tap helper drives one dialog from start to finish. It
 * calls the API, takes the latest alert dialog, checks its texts, clicks a button or dismisses it,
 * lets the main looper run and returns the page URL. A second test repeats one check after a
 * window opened with page.open has been closed, so the dialog has to attach to the home activity.
 */
package com.obvanex.appcloud.core.dialog;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.view.KeyEvent;

import com.obvanex.appcloud.activity.AppcloudActivity;
import com.obvanex.appcloud.app_imusicapp4038.AppHost;
import com.obvanex.appcloud.app_imusicapp4038.AppMain;
import com.obvanex.appcloud.app_imusicapp4038.AppTest;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

public class DialogHelperTest extends AppTest {

	/**
	 * Activity under test. Each test sets it before calling tap, because tap reads it.
	 */
	private AppMain a;

	/** Shows a page's dialog, checks its message and buttons, taps one and returns the page URL. */
	private String tap(String api, String method, String message, String ok, String cancel, int button, Object... args) throws Exception {
		AppHost.js(a, api, method, args);
		AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals(message, shadowOf(d).getMessage().toString());
		assertEquals(ok, d.getButton(AlertDialog.BUTTON_POSITIVE).getText().toString());
		assertEquals(cancel, d.getButton(AlertDialog.BUTTON_NEGATIVE).getText().toString());
		// AlertDialog button ids are negative constants, so 0 cannot clash with them; it selects a
		// plain dismiss, as for alerts that have no buttons.
		if (button == 0) {
			d.dismiss();
		} else {
			d.getButton(button).performClick();
		}
		// Callbacks reach the page asynchronously, so the looper runs before the URL is read.
		AppHost.idle(0);
		return AppHost.pageUrl(a);
	}

	@Test
	public void pageDialogsRunTheirCallbacksInThePage() throws Exception {
		a = startApp();
		String home = AppHost.pageUrl(a);
		int ok = AlertDialog.BUTTON_POSITIVE, no = AlertDialog.BUTTON_NEGATIVE;
		assertEquals("javascript:onOk()", tap("dialog", "showConfirm", "删除?", "确定", "", ok, "T", "删除?", "onOk"));
		assertEquals("javascript:onNo()", tap("dialog", "showConfirmWithCancel", "C", "确定", "取消", no, "T", "C", "onYes", "onNo"));
		assertEquals("javascript:b()", tap("dialog", "showCustomDialog", "C", "好", "取消", no, "T", "C", "好", null, "a", "b"));
		// Reloading home lets the next showAlert, which has no callback, be checked by the URL
		// staying equal to home instead of the previous javascript: URL.
		a.layoutManager.loadPage(home);
		assertEquals(home, tap("dialog", "showAlert", "Hi", "", "", 0, "T", "Hi"));
		assertEquals("javascript:closed()", tap("dialog", "showAlertWithCallback", "Hi", "", "", 0, "T", "Hi", "closed"));
		assertEquals("javascript:done()", tap("dialog", "showOkDialog", "C", "确定", "", ok, "T", "C", null, "done"));
		assertEquals("javascript:back()", tap("showdialog", "handleShowDialog", "Body", "Go", "取消", no, "{\"title\":\"T\",\"content\":\"Body\",\"okTitle\":\"Go\",\"cancelCallback\":\"back\"}"));
		AlertDialog last = ShadowAlertDialog.getLatestAlertDialog();
		// A truncated JSON body must not open a new dialog, so the latest dialog is still the one
		// from the previous step.
		AppHost.js(a, "showdialog", "handleShowDialog", "{\"content\":");
		assertEquals(last, ShadowAlertDialog.getLatestDialog());
	}

	/** After a window opened by page.open has closed, the home page's dialog shows on the home window and runs its callback there. */
	@Test
	public void dialogAfterAClosedWindowShowsOnTheHomeWindow() throws Exception {
		// The controller is built by hand instead of through startApp so the home activity can be
		// paused and resumed around the second window.
		ActivityController<AppMain> home = Robolectric.buildActivity(AppMain.class).setup();
		a = home.get();
		AppHost.waitForPage(a);
		AppHost.js(a, "page", "open", "{\"href\":\"" + server.root() + "rings?appid=4038\"}");
		home.pause();
		ActivityController<AppcloudActivity> window = Robolectric.buildActivity(AppcloudActivity.class,
				shadowOf(a).getNextStartedActivityForResult().intent).setup();
		AppHost.waitForPage(window.get());
		// Back on the opened window finishes it, and the destroy that follows leaves only the home
		// activity alive for the final dialog.
		window.get().onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		assertTrue(window.get().isFinishing());
		window.pause().stop().destroy();
		home.resume();
		assertEquals("javascript:onOk()", tap("dialog", "showConfirm", "删除?", "确定", "", AlertDialog.BUTTON_POSITIVE, "T", "删除?", "onOk"));
	}
}
