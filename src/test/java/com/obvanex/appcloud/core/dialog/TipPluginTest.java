/*
 * Drives the tip API from page script and checks the toast the plugin holds: text, colours,
 * gravity, margins, icon, and how long it stays before it is cancelled. The toast's view and the
 * list of shown toasts are read once and checked across every call, because each call restyles
 * that same toast view.
 */
package com.obvanex.appcloud.core.dialog;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.drawable.PaintDrawable;
import android.view.Gravity;
import android.widget.TextView;

import com.obvanex.appcloud.app_imusicapp4038.AppHost;
import com.obvanex.appcloud.app_imusicapp4038.AppMain;
import com.obvanex.appcloud.app_imusicapp4038.AppTest;
import com.obvanex.appcloud.app_imusicapp4038.R;

import java.util.List;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

public class TipPluginTest extends AppTest {

	@Test
	public void tipsShowStyledTextForTheirDuration() throws Exception {
		AppMain a = startApp();
		TipPlugin tip = (TipPlugin) AppHost.api(a, "tip");
		TextView v = (TextView) tip.toast.getView();
		List<?> shown = shadowOf(RuntimeEnvironment.getApplication()).getShownToasts();
		AppHost.js(a, "tip", "showFromJson", "{\"message\":\"已收藏\",\"textColor\":\"0xffff0000\",\"bgColor\":\"red\",\"duration\":800,"
				+ "\"gravity_horizental\":\"right\",\"gravity_vertical\":\"top\",\"margin_horizental\":0.1,\"margin_vertical\":0.2,\"icon\":\"" + server.root() + "files/star.png\"}");
		// With a duration of 800, the toast is shown and not cancelled at 400 ms; the further 600
		// ms passes the 800 ms mark, and it is then cancelled.
		AppHost.idle(400);
		assertTrue(shown.contains(tip.toast));
		assertFalse(shadowOf(tip.toast).isCancelled());
		assertEquals("已收藏", v.getText().toString());
		assertEquals(0xffff0000, v.getCurrentTextColor());
		// The background is a PaintDrawable, so its paint colour is compared rather than the
		// bgColor string.
		assertEquals(0xffcfcfcf, ((PaintDrawable) v.getBackground()).getPaint().getColor());
		assertEquals(Gravity.RIGHT | Gravity.TOP, tip.toast.getGravity());
		assertEquals(0.2f, tip.toast.getVerticalMargin(), 0.001f);
		assertEquals(0.1f, tip.toast.getHorizontalMargin(), 0.001f);
		AppHost.idle(600);
		assertTrue(shadowOf(tip.toast).isCancelled());
		assertNotNull(v.getCompoundDrawables()[1]);
		// Once the toast is cancelled nothing shows it again: the shown count stays the same over
		// another 100 ms.
		int count = shown.size();
		AppHost.idle(100);
		assertEquals(count, shown.size());

		// When no style is given, showTipWithImage uses black text, bottom-centre gravity and a
		// vertical margin of 0.25, and puts the icon at compound index 0 (left) instead of index 1
		// (top) as the JSON icon did.
		AppHost.js(a, "tip", "showTipWithImage", "已下载", R.drawable.icon, 300);
		assertEquals("已下载", v.getText().toString());
		assertEquals(0xff000000, v.getCurrentTextColor());
		assertEquals(Gravity.CENTER_HORIZONTAL | Gravity.BOTTOM, tip.toast.getGravity());
		assertEquals(0.25f, tip.toast.getVerticalMargin(), 0.001f);
		assertNotNull(v.getCompoundDrawables()[0]);
		AppHost.js(a, "tip", "showTip", "网络错误", 300);
		// Malformed JSON leaves the text from the preceding showTip in place.
		AppHost.js(a, "tip", "showFromJson", "{\"message\":");
		assertEquals("网络错误", v.getText().toString());
		AppHost.idle(400);
		assertTrue(shown.size() > count);
	}
}
