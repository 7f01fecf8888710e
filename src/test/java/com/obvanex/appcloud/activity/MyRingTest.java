/*
 * Tests the screen that lists the default ringtone, alarm and notification sounds, and the picker
 * that previews sounds and sets the default, using the in-memory media store. sound gives every
 * media player source a 3-second duration and adds an internal-volume row under /system with the
 * given flag. icons turns a list into one character per row for a given icon view: - when hidden,
 * P when it shows the pause drawable, + otherwise.
 */
package com.obvanex.appcloud.activity;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
import android.view.View;
import android.view.ViewGroup;

import com.obvanex.appcloud.app_imusicapp4038.AppHost;
import com.obvanex.appcloud.app_imusicapp4038.AppTest;
import com.obvanex.appcloud.app_imusicapp4038.R;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;

public class MyRingTest extends AppTest {
	Context ctx = RuntimeEnvironment.getApplication();
	/**
	 * Each test instance installs a provider of its own, so rows from one test are not seen in the
	 * next.
	 */
	MediaStoreProvider media = MediaStoreProvider.install();

	Uri sound(String title, String flag) {
		// MediaInfo(3000, 0) is a 3000 ms duration with no preparation delay, for whatever source
		// is played.
		ShadowMediaPlayer.setMediaInfoProvider(ds -> new ShadowMediaPlayer.MediaInfo(3000, 0));
		return media.add("internal", title, "", "/system/" + title, flag);
	}

	static String icons(ViewGroup list, int id) {
		String s = "";
		for (int i = 0; i < list.getChildCount(); i++) {
			View v = list.getChildAt(i).findViewById(id);
			// CutRingTest.icon is compared with the pause drawable's resource id.
			s += v.getVisibility() != View.VISIBLE ? "-" : CutRingTest.icon(v) == R.drawable.ic_ring_pause ? "P" : "+";
		}
		return s;
	}

	@Test
	public void myRingsShowDefaultsAndOpenPicker() throws Exception {
		// Each default is set to a row with the matching flag, so the screen shows each title
		// under its heading.
		RingtoneManager.setActualDefaultRingtoneUri(ctx, RingtoneManager.TYPE_RINGTONE, sound("Ring", "is_ringtone"));
		RingtoneManager.setActualDefaultRingtoneUri(ctx, RingtoneManager.TYPE_ALARM, sound("Wake", "is_alarm"));
		RingtoneManager.setActualDefaultRingtoneUri(ctx, RingtoneManager.TYPE_NOTIFICATION, sound("Ding", "is_notification"));
		MyRingActivity a = Robolectric.buildActivity(MyRingActivity.class, new Intent(ctx, MyRingActivity.class)).setup().get();
		assertEquals("[‹, 我的铃声, 来电铃声, Ring, 闹钟铃声, Wake, 通知铃声, Ding]", AppHost.texts(a.findViewById(android.R.id.content)).toString());
		// Clicking the alarm row starts the picker with the alarm type and its heading as extras.
		a.findViewById(R.id.layout_alarm).performClick();
		Intent next = shadowOf(a).getNextStartedActivity();
		assertEquals(SystemRingActivity.class.getName(), next.getComponent().getClassName());
		assertEquals(RingtoneManager.TYPE_ALARM, next.getIntExtra("type", -1));
		assertEquals("闹钟铃声", next.getStringExtra("title"));
	}

	@Test
	public void pickerPreviewsAndSetsDefault() throws Exception {
		Uri first = sound("Ring A", "is_ringtone");
		Uri second = sound("Ring B", "is_ringtone");
		// The alarm row is on the same volume but must not appear in the ringtone picker, whose
		// list holds only the two is_ringtone rows.
		sound("Wake", "is_alarm");
		RingtoneManager.setActualDefaultRingtoneUri(ctx, RingtoneManager.TYPE_RINGTONE, first);
		Intent intent = new Intent(ctx, SystemRingActivity.class).putExtra("title", "来电铃声").putExtra("type", RingtoneManager.TYPE_RINGTONE);
		SystemRingActivity a = Robolectric.buildActivity(SystemRingActivity.class, intent).setup().get();
		AppHost.idle(500);
		ViewGroup list = a.findViewById(R.id.listview);
		assertEquals("[‹, 来电铃声, Ring A, Ring B]", AppHost.texts(a.findViewById(android.R.id.content)).toString());
		// Only the current default, Ring A in row 0, is checked.
		assertEquals("+-", icons(list, R.id.iv_check));
		// Playing row 0 shows pause there. Playing row 1 then moves pause to row 1 and restores
		// play on row 0, so only one preview shows at a time.
		list.getChildAt(0).findViewById(R.id.iv_play).performClick();
		AppHost.idle(50);
		assertEquals("P+", icons(list, R.id.iv_play));
		list.getChildAt(1).findViewById(R.id.iv_play).performClick();
		AppHost.idle(50);
		assertEquals("+P", icons(list, R.id.iv_play));
		// The row menu opens a dialog whose setting action makes Ring B the ringtone default,
		// shows the success toast and moves the check mark to row 1.
		list.getChildAt(1).findViewById(R.id.iv_menu).performClick();
		ShadowDialog.getLatestDialog().findViewById(R.id.tv_setting).performClick();
		AppHost.idle(50);
		assertEquals("设置来电铃声成功！", ShadowToast.getTextOfLatestToast());
		assertEquals(second, RingtoneManager.getActualDefaultRingtoneUri(ctx, RingtoneManager.TYPE_RINGTONE));
		assertEquals("-+", icons(list, R.id.iv_check));
	}
}
