/*
 * Checks the tab bar rendered from node data. Tapping a tab opens its page, requests its node,
 * rebuilds the title bar, marks the tab active and clears its badge, and the page callback runs
 * once after the load. The 互动 tab's title button is split into halves, and the tap position picks
 * which of two pages opens. A second test calls parseStyle directly to check style fallbacks.
 */
package com.obvanex.appcloud.core.layout;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.view.MotionEvent;
import android.view.ViewGroup;
import android.webkit.WebView;

import com.obvanex.appcloud.app_imusicapp4038.AppHost;
import com.obvanex.appcloud.app_imusicapp4038.AppMain;
import com.obvanex.appcloud.app_imusicapp4038.AppTest;
import com.obvanex.appcloud.core.model.ButtonStyle;
import com.obvanex.appcloud.node.Constants;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

public class BarOpenPageTest extends AppTest {

	/**
	 * Taps dx pixels from the view's left edge by dispatching a down and an up at that x and y 5,
	 * then idles 800 ms so the page and node loads finish.
	 */
	private static void tap(TabButtonView v, float dx) throws Exception {
		float x = v.getX() + dx;
		v.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, x, 5, 0));
		v.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, x, 5, 0));
		AppHost.idle(800);
	}

	private static TabButtonView tab(AppMain a, String text) {
		// Returns the first tab button whose style text matches, or null when none does.
		for (TabButtonView t : a.networkHelper.renderer.tabButtons) {
			if (text.equals(t.style.text)) return t;
		}
		return null;
	}

	/** Tabs open their pages with their nodes; the callback runs once after the load; badge hides; 互动 halves switch. */
	@Test
	public void tabOpensPage() throws Exception {
		AppMain a = startApp();
		WebView web = (WebView) a.layoutManager.webviewHolder.getView();
		String root = server.root();
		TabButtonView rings = tab(a, "铃声");
		rings.showBadge();
		AppHost.idle(50);
		// Child 1 holds the badge; one child there means the badge is showing.
		ViewGroup overlay = (ViewGroup) rings.getChildAt(1);
		assertEquals(1, overlay.getChildCount());
		tap(rings, 5);
		assertEquals(0, overlay.getChildCount());
		assertEquals(root + "rings?appid=4038", AppHost.pageUrl(a));
		assertTrue(server.requests.contains("/node.php?appid=4038&node=rings"));
		assertEquals("[免流量, 铃声]", AppHost.texts(a.rootLayout.titleBar).toString());
		assertTrue(tab(a, "铃声").isActive() && !tab(a, "首页").isActive());
		assertEquals("铃声", Constants.currentPageName);
		// Finishing the tab page's load runs its callback once. The later finish for home shows
		// that it does not run again, because the URL stays on the home page.
		shadowOf(web).getWebViewClient().onPageFinished(web, root + "rings?appid=4038");
		assertEquals("javascript:onRingsTab()", AppHost.pageUrl(a));
		tap(tab(a, "首页"), 5);
		shadowOf(web).getWebViewClient().onPageFinished(web, root + "home?appid=4038");
		assertEquals(root + "home?appid=4038", AppHost.pageUrl(a));
		Constants.currentInteractionUrl = null; // no half chosen before
		tap(tab(a, "互动"), 5);
		assertEquals("[互动, 微博]", AppHost.texts(a.rootLayout.titleBar).toString());
		TabButtonView sw = a.networkHelper.renderer.titleButtons.get(0);
		// A tap 2 px from the left edge hits the left half, one 2 px from the right edge hits the
		// right half, and a third tap switches back to the left page.
		tap(sw, 2);
		assertEquals(root + "interaction?appid=4038", AppHost.pageUrl(a));
		tap(sw, sw.getWidth() - 2);
		assertEquals(root + "sinablog?appid=4038", AppHost.pageUrl(a));
		tap(sw, 2);
		assertEquals(root + "interaction?appid=4038", AppHost.pageUrl(a));
	}

	/** Bar from type then context, colour forms, active colour default (white given too), short foreImg, font and padding. */
	@Test
	public void styleFallbacks() throws Exception {
		TabButtonView v = new TabButtonView(RuntimeEnvironment.getApplication());
		// type 2 wins over context 1 for the identifier. textActiveColor is not given, so it takes
		// textColor. The two-character foreImg ends up equal to bgImg. A font given without a size
		// gets 12.
		ButtonStyle s = v.parseStyle(new JSONObject("{viewId:5,type:2,context:1,textColor:'#ff0000',bgImg:'local://a',foreImg:'ab',font:['serif'],padding:[1,2,3,4]}"));
		assertEquals(2, s.identifier);
		assertEquals(0xffff0000, s.textActiveColor);
		assertEquals("local://a", s.foreImg);
		assertEquals(12, s.font.size);
		// Only the order of the padding sides is compared (top < right, bottom < left), not their
		// scaled values.
		assertTrue(s.padding.top < s.padding.right && s.padding.bottom < s.padding.left);
		// Without a type the identifier comes from context. 0x-prefixed eight-digit colours keep
		// their alpha, and a given white active colour is kept rather than replaced by a default.
		s = new TabButtonView(RuntimeEnvironment.getApplication()).parseStyle(new JSONObject("{viewId:6,context:1,textColor:'0x80112233',textActiveColor:'0xffffffff'}"));
		assertEquals(1, s.identifier);
		assertEquals(0x80112233, s.textColor);
		assertEquals(0xffffffff, s.textActiveColor);
	}
}
