/*
 * Tests how the main activity navigates through key presses and navigator.open, how start and new
 * intents choose the page and the picture viewer mode, and how the app exits. key passes a
 * key-down straight to onKeyDown and idles 200 ms so posted work runs. Some tests read or change
 * shared static state, such as AppState.active, Constants.fitsSystemWindows and the BackHandler
 * and ExitListener singletons.
 */
package com.obvanex.appcloud.activity;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.KeyEvent;
import android.view.View;

import com.lib.app.core.BackHandler;
import com.obvanex.appcloud.app_imusicapp4038.AppHost;
import com.obvanex.appcloud.app_imusicapp4038.AppMain;
import com.obvanex.appcloud.app_imusicapp4038.AppTest;
import com.obvanex.appcloud.core.listeners.ExitListener;
import com.obvanex.appcloud.core.listeners.lifecycle.ActivityExitListener;
import com.obvanex.appcloud.node.AppState;
import com.obvanex.appcloud.node.Constants;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

public class NavigationTest extends AppTest {

	private static void key(AppcloudActivity a, int code) throws Exception {
		a.onKeyDown(code, new KeyEvent(KeyEvent.ACTION_DOWN, code));
		AppHost.idle(200);
	}

	/** navigator.open loads a page or runs a script; BACK goes back (then leaves), MENU shows the popup. */
	@Test
	public void keysAndOpen() throws Exception {
		AppMain a = startApp();
		String home = AppHost.pageUrl(a);
		// active is set first, so the check after BACK shows that BACK cleared it.
		AppState.active = true;
		// The singleton's count is taken as a baseline, so only the presses in this test are
		// counted.
		int backs = BackHandler.getInstance().getBackPressCount();
		// open takes JSON with an href; an http link loads that page after idling.
		a.controller.navigator.open("{\"href\":\"" + server.root() + "rings?appid=4038\"}");
		AppHost.idle(300);
		assertEquals(server.root() + "rings?appid=4038", AppHost.pageUrl(a));
		// A javascript: href is already reported as the page URL with no idle in between.
		a.controller.navigator.open("{\"href\":\"javascript:go()\"}");
		assertEquals("javascript:go()", AppHost.pageUrl(a));
		key(a, KeyEvent.KEYCODE_BACK);
		assertEquals(home, AppHost.pageUrl(a));
		// The first BACK returns to home without finishing and clears the active flag.
		assertFalse(a.isFinishing() || AppState.active);
		assertEquals(backs + 1, BackHandler.getInstance().getBackPressCount());
		key(a, KeyEvent.KEYCODE_MENU);
		assertTrue(shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().isShowing());
		// With the popup open, the next BACK finishes the activity.
		key(a, KeyEvent.KEYCODE_BACK);
		assertTrue(a.isFinishing());
	}

	/** Start URL flags and picture extras; AppMain reopened for the download manager shows that page. */
	@Test
	public void startIntent() throws Exception {
		// Only create() runs for this activity, which is enough to check its status-bar and root
		// layout flags.
		AppcloudActivity r = Robolectric.buildActivity(AppcloudActivity.class,
				new Intent().putExtra(Constants.EXTRA_FIND_URL, server.root() + "ring?ringid=5")).create().get();
		// fits keeps the static flag's value from the time of create, and the flag is then set to
		// false for the rest of the test.
		boolean fits = Constants.fitsSystemWindows;
		Constants.fitsSystemWindows = false;
		assertTrue(r.showStatusBar && fits && r.rootLayout.getFitsSystemWindows());
		String player = server.root() + "musicplayer?appid=4038";
		// With single-picture extras the activity starts in picture mode: status bar off, index 2
		// kept and the layout manager hidden, all checked before start.
		ActivityController<AppMain> c = Robolectric.buildActivity(AppMain.class, new Intent().putExtra(Constants.EXTRA_FIND_URL, player)
				.putExtra(Constants.EXTRA_SINGLE_PIC, true).putExtra(Constants.EXTRA_PIC_INDEX, 2)).create();
		AppMain a = c.get();
		assertTrue(a.controller.picViewer.singlePic && !a.showStatusBar);
		assertEquals(2, a.controller.picViewer.picIndex);
		assertEquals(View.GONE, a.layoutManager.getVisibility());
		c.start().resume().visible();
		// Once started, resumed and visible, the activity loads the page given as EXTRA_FIND_URL.
		assertEquals(player, AppHost.waitForPage(a));
		// A new intent with the download-manager target makes the same activity show that page.
		c.newIntent(new Intent().putExtra("target", Constants.TARGET_DOWNLOAD_MGR).putExtra(Constants.EXTRA_FIND_URL, server.root() + "downloadmgr"));
		AppHost.idle(300);
		assertEquals(server.root() + "downloadmgr", AppHost.pageUrl(a));
	}

	/** exitApp tells the exit listeners and finishes every window; finishWithTarget records the target. */
	@Test
	public void exit() throws Exception {
		AppMain a = startApp();
		// finishWithTarget finishes the window and records the target on the ExitListener
		// singleton.
		AppcloudActivity w = Robolectric.buildActivity(AppcloudActivity.class).create().get();
		w.finishWithTarget("home");
		assertTrue(w.isFinishing());
		assertEquals("home", ExitListener.getInstance().target);
		// A second window left open must also be finished by exitApp.
		w = Robolectric.buildActivity(AppcloudActivity.class).create().get();
		final List<AppcloudActivity> told = new ArrayList<AppcloudActivity>();
		a.layoutManager.exitNotifier.addExitListener(new ActivityExitListener() {
			public void onExit(AppcloudActivity x) {
				told.add(x);
			}
		});
		// The listener added to the main activity's notifier is called exactly once, and both
		// activities finish.
		a.controller.appManager.exitApp();
		assertEquals(1, told.size());
		assertTrue(a.isFinishing() && w.isFinishing());
	}
}
