/*
 * Checks the group tab screen of the main activity. A scrolling strip of radio buttons mirrors a
 * view pager of tab fragments, and each fragment takes over the activity's layout manager and
 * title bar when it is shown. Tab 0 is a gallery that scrolls by itself, opens banner links in a
 * new window and folds its header on pulls; the other tabs are discover pages. Further tests cover
 * reloading on resume and on a broadcast, and a delayed, animated free-order button that a
 * preference switches on. Node loads are counted from the test server's request log.
 */
package com.obvanex.appcloud.group;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.os.Looper;
import android.view.MotionEvent;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.BounceInterpolator;
import android.widget.HorizontalScrollView;
import android.widget.RadioButton;
import android.widget.RadioGroup;

import com.obvanex.appcloud.app_imusicapp4038.AppHost;
import com.obvanex.appcloud.app_imusicapp4038.AppMain;
import com.obvanex.appcloud.app_imusicapp4038.AppTest;
import com.obvanex.appcloud.app_imusicapp4038.R;
import com.obvanex.appcloud.node.Constants;

import java.time.Duration;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowChoreographer;

public class GroupTest extends AppTest {

	private ActivityController<AppMain> c;
	private AppMain a;
	private GroupTabFragment g;

	/**
	 * The controller is built by hand instead of through startApp so tests can pause and resume
	 * the activity.
	 */
	private void start() throws Exception {
		c = Robolectric.buildActivity(AppMain.class).setup();
		a = c.get();
		AppHost.waitForPage(a);
		g = a.groupTabFragment;
	}

	/**
	 * Counts logged requests that end with node=name; a request with further parameters after the
	 * node is not counted.
	 */
	private int loads(String node) {
		int n = 0;
		for (String r : server.requests.toArray(new String[0])) {
			n += r.endsWith("node=" + node) ? 1 : 0;
		}
		return n;
	}

	/**
	 * Advances the main looper by exactly ms, so timed steps can be checked at their boundaries.
	 */
	private static void step(long ms) {
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
	}

	/**
	 * Asserts that the tab is current in both the pager and the strip, that its fragment shares
	 * the activity's layout manager, and that the page URL and title bar texts match.
	 */
	private void tab(int tab, String page, String bar) throws Exception {
		AppHost.idle(300);
		assertEquals(tab, g.tabBarHost.viewPager.getCurrentItem());
		assertTrue(((RadioButton) g.tabRadioGroup.getChildAt(tab)).isChecked());
		assertSame(g.fragments.get(tab).layoutManager, a.layoutManager);
		assertTrue(a.layoutManager.isShown());
		assertEquals(server.root() + page + "?appid=4038", AppHost.pageUrl(a));
		assertEquals(bar, AppHost.texts(a.rootLayout.titleBar).toString());
	}

	/** A button per tab (white over the gallery, else blue, a fifth wide, scrolled into view); tap and swipe make its page current. */
	@Test
	public void tabStrip() throws Exception {
		start();
		RadioGroup strip = g.tabRadioGroup;
		HorizontalScrollView sv = g.tabScrollView;
		assertEquals("[推荐, 歌单, 电台, 微博, 排行, 新歌]", AppHost.texts(strip).toString());
		// Each button is a fifth of the screen width, so six tabs overflow and the strip has to
		// scroll.
		assertEquals(a.getResources().getDisplayMetrics().widthPixels / 5, strip.getChildAt(1).getWidth());
		// On the gallery tab the unselected text is this translucent white; once another tab is
		// shown it is blue.
		assertEquals(0xB3FFFFFF, ((RadioButton) strip.getChildAt(1)).getCurrentTextColor());
		tab(0, "home", "[首页]");
		strip.getChildAt(2).performClick();
		tab(2, "interaction", "[互动, 微博]");
		assertEquals(0xFF64B5F6, ((RadioButton) strip.getChildAt(1)).getCurrentTextColor());
		strip.getChildAt(5).performClick();
		tab(5, "newsongs", "[新歌]");
		// Selecting the sixth tab scrolls the strip until that button's right edge is inside the
		// visible width, and returning to tab 1 scrolls back to 0.
		assertTrue(sv.getScrollX() > 0 && strip.getChildAt(5).getRight() - sv.getScrollX() <= sv.getWidth());
		g.tabBarHost.viewPager.setCurrentItem(1, true);
		tab(1, "rings", "[免流量, 铃声]");
		assertEquals(0, sv.getScrollX());
		g.tabBarHost.viewPager.setCurrentItem(0, true);
		tab(0, "home", "[首页]");
	}

	/** Tab 0 is the gallery page, the others discover pages; resume reloads the shown tab. */
	@Test
	public void pagesReloadOnResume() throws Exception {
		start();
		assertTrue(g.fragments.get(0) instanceof GalleryFragment);
		int n = loads("discover");
		// Pause then resume reloads the shown tab's page exactly once, counted by its node
		// request.
		c.pause().resume();
		AppHost.idle(300);
		assertEquals(n + 1, loads("discover"));
		g.tabBarHost.viewPager.setCurrentItem(1);
		tab(1, "rings", "[免流量, 铃声]");
		assertTrue(g.fragments.get(1) instanceof DiscoverFragment);
		n = loads("rings");
		c.pause().resume();
		tab(1, "rings", "[免流量, 铃声]");
		assertEquals(n + 1, loads("rings"));
	}

	/** Images scroll every 5 s forth and back with the background following; a tap opens its href in a window; pulls fold the header. */
	@Test
	public void gallery() throws Exception {
		start();
		GalleryFragment f = (GalleryFragment) g.fragments.get(0);
		String seen = "";
		// Five samples are taken 5 s apart. Each adds the index, plus "?" when the background
		// pixel differs from 0xFF000000 OR'd with the hash of the banner file name.
		for (int i = 0; i < 5; i++) {
			int at = f.galleryView.getCurrentIndex();
			int bg = ((BitmapDrawable) f.imageSwitcher.getBackground()).getBitmap().getPixel(1, 1);
			seen += at + (bg == (0xFF000000 | ("banner" + (at + 1) + ".png").hashCode()) ? "" : "?");
			step(5000);
			AppHost.idle(100);
		}
		// "01210" proves both the forth-and-back order over three images and that the background
		// followed each one.
		assertEquals("01210", seen);
		f.galleryPagerAdapter.pages.get(f.galleryView.getCurrentIndex()).performClick();
		Intent i = shadowOf(a).getNextStartedActivity();
		assertEquals(server.root() + "sinablog?appid=4038", i.getStringExtra(Constants.EXTRA_FIND_URL));
		View head = f.groupView.getChildAt(0);
		// Pulling up 20 px hides the header, and pulling down 20 px shows it again.
		pull(f, -20);
		assertEquals(View.GONE, head.getVisibility());
		pull(f, 20);
		assertEquals(View.VISIBLE, head.getVisibility());
	}

	private static void pull(GalleryFragment f, int dy) throws Exception {
		f.pullRefreshWebView.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 10, 100, 0));
		f.pullRefreshWebView.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_MOVE, 10, 100 + dy, 0));
		AppHost.idle(100);
	}

	/** The broadcast reloads the node: new gallery pages and the shown tab's page. */
	@Test
	public void broadcastRefreshes() throws Exception {
		start();
		g.tabBarHost.viewPager.setCurrentItem(1);
		AppHost.idle(300);
		GalleryFragment f = (GalleryFragment) g.fragments.get(0);
		// The old pages list is kept so the test can check that the broadcast replaces it with a
		// new list of three.
		Object pages = f.galleryPagerAdapter.pages;
		int d = loads("discover"), r = loads("rings");
		a.sendBroadcast(new Intent(UiStatusReceiver.ACTION));
		AppHost.idle(500);
		assertEquals(d + 1, loads("discover"));
		assertEquals(r + 1, loads("rings"));
		assertNotSame(pages, f.galleryPagerAdapter.pages);
		assertEquals(3, f.galleryPagerAdapter.pages.size());
	}

	/** free_is_open 1: the button shows 2.5 s after the page, bounces on, and opens the free-order page. */
	@Test
	public void freeButton() throws Exception {
		// The preference is written before start().
		RuntimeEnvironment.getApplication().getSharedPreferences("free_cache", 0).edit().putInt("free_is_open", 1).commit();
		start();
		// Frame callbacks then run only as the clock is stepped, so the animation advances with
		// each step.
		ShadowChoreographer.setPaused(true);
		View free = g.fragments.get(0).getView().findViewById(R.id.img_free);
		// At 2000 ms the button is still hidden; by 2500 ms it is visible.
		step(2000);
		assertEquals(View.GONE, free.getVisibility());
		step(500);
		assertEquals(View.VISIBLE, free.getVisibility());
		String moves = "";
		// Samples the interpolator every 200 ms over 2.4 s, writing B for a bounce and L for
		// anything else. The pattern L+B+L+B+ means two rounds, each ending in a bounce.
		for (int i = 0; i < 120; i++) {
			Animation m = free.getAnimation();
			moves += i % 10 == 0 ? (m.getInterpolator() instanceof BounceInterpolator ? "B" : "L") : "";
			step(20);
		}
		assertTrue(moves, moves.matches("L+B+L+B+"));
		free.performClick();
		AppHost.idle(300);
		assertEquals(server.root() + "ctfreeorder?appid=4038&clienttype=keyboard", AppHost.pageUrl(a));
	}
}
