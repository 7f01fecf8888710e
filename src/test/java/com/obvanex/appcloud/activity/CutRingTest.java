/*
 * Robolectric tests of the cut-ring screen, using media store entries added through
 * MediaStoreProvider and a shadowed MediaPlayer. The first test picks a local song, drags both
 * ends of the seek bar, plays the span and saves it. It then checks the file-name rules, and
 * checks that an unreadable song leaves the default layout. The second test lists finished rings
 * newest first, survives recreation, previews a ring and sets it as each kind of system sound,
 * then reads those sounds back on MyRingActivity.
 */
package com.obvanex.appcloud.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Environment;
import android.os.Looper;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.obvanex.appcloud.app_imusicapp4038.AppHost;
import com.obvanex.appcloud.app_imusicapp4038.AppTest;
import com.obvanex.appcloud.app_imusicapp4038.R;
import com.obvanex.appcloud.node.CacheDirUtils;
import com.obvanex.appcloud.node.FileStore;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.time.Duration;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import standin.AppServer;

public class CutRingTest extends AppTest {
	Context ctx = RuntimeEnvironment.getApplication();
	MediaStoreProvider media;
	ActivityController<CutRingActivity> c;
	CutRingActivity a;

	@Before
	public void open() {
		// External storage must read as mounted before the activity starts.
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		media = MediaStoreProvider.install();
		c = Robolectric.buildActivity(CutRingActivity.class, new Intent(ctx, CutRingActivity.class)).setup();
		a = c.get();
	}

	/**
	 * Joins the texts of the given views with single spaces.
	 */
	String texts(int... ids) {
		String s = "";
		for (int id : ids) {
			s += ((TextView) a.findViewById(id)).getText() + " ";
		}
		return s.trim();
	}

	void drag(View bar, float from, float to) {
		// r is a 12 dp inset at each end and w is the track between them; a fraction f lands at x
		// = r + f * w, so on a 500 px bar at density 1, f = 0.26 gives 12 + 0.26 * 476 = 135.76.
		float r = 12 * ctx.getResources().getDisplayMetrics().density, w = bar.getWidth() - 2 * r;
		bar.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, r + from * w, 10, 0));
		bar.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, r + to * w, 10, 0));
	}

	/**
	 * The resource id the icon's drawable was made from, used to compare icons.
	 */
	static int icon(View v) {
		return shadowOf(((ImageView) v).getDrawable()).getCreatedFromResId();
	}

	void tap(int id) {
		ShadowDialog.getLatestDialog().findViewById(id).performClick();
	}

	@Test
	public void makeTabCutsChosenSpan() throws Exception {
		File song = new File(FileStore.getMusicDir(ctx), "1001-晴天-周杰伦.mp3");
		Files.write(song.toPath(), AppServer.mp3(20));
		media.add("external", "晴天", "周杰伦", song.getPath(), "is_music");
		// The player reports a 20000 ms duration for this file.
		ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(song.getPath()), new ShadowMediaPlayer.MediaInfo(20000, 0));
		String broken = Environment.getExternalStorageDirectory() + "/Music/broken.mp3";
		media.add("external", "broken", "", broken, "is_music");
		// Setting this file as the data source throws, which the second pick relies on.
		ShadowMediaPlayer.addException(DataSource.toDataSource(broken), new IOException("unreadable"));
		a.findViewById(R.id.btn_online).performClick();
		assertTrue(shadowOf(a).getNextStartedActivityForResult().intent.getBooleanExtra("isonline", false));
		a.findViewById(R.id.btn_local).performClick();
		Intent pick = shadowOf(a).getNextStartedActivityForResult().intent;
		SearchMusicActivity search = Robolectric.buildActivity(SearchMusicActivity.class, pick).setup().get();
		((ListView) search.findViewById(R.id.listview)).performItemClick(null, 0, 0);
		shadowOf(a).receiveResult(pick, Activity.RESULT_OK, shadowOf(search).getResultIntent());
		AppHost.idle(100);
		// A duration of 20000 ms shows as 00:20.
		assertEquals("晴天 周杰伦 00:00 00:20", texts(R.id.tv_song_name, R.id.tv_singer, R.id.tv_start_time, R.id.tv_end_time));
		View bar = a.findViewById(R.id.seekbar);
		drag(bar, 0, 0.26f);
		drag(bar, 1, 0.62f);
		// The start moves from 0 to 0.26 of 20 s, which is 5.2 s and shows as 00:05; the end moves
		// from 1 to 0.62, which is 12.4 s and shows as 00:12, giving a 7.2 s span.
		assertEquals("00:05 00:12", texts(R.id.tv_start_time, R.id.tv_end_time));
		View play = a.findViewById(R.id.iv_play);
		play.performClick();
		assertEquals(R.drawable.ic_ring_cut_pause, icon(play));
		// the span is 7.2 s and the song would end 14.8 s on; the room beyond 8 s takes a shift of
		// the shared clock before the seek is done
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(10));
		// After ten seconds the span has finished playing and the icon is back to play.
		assertEquals(R.drawable.ic_ring_cut_play, icon(play));
		a.findViewById(R.id.btn_save).performClick();
		tap(R.id.tv_ok);
		// Pressing OK with an empty name is refused with a toast.
		assertEquals("请输入文件名", ShadowToast.getTextOfLatestToast());
		((EditText) ShadowDialog.getLatestDialog().findViewById(R.id.edit)).setText("myring");
		tap(R.id.tv_ok);
		assertEquals("裁剪成功", ShadowToast.getTextOfLatestToast());
		byte[] cut = Files.readAllBytes(new File(CacheDirUtils.getDir(ctx, CacheDirUtils.DIR_RING), "myring.mp3").toPath());
		// The saved ring is a whole number of 417-byte blocks, 276 of them give or take one.
		assertEquals(0, cut.length % 417);
		assertEquals(276, cut.length / 417, 1);
		a.findViewById(R.id.btn_save).performClick();
		tap(R.id.tv_ok);
		// Saving again under the same name is refused.
		assertEquals("文件名已存在", ShadowToast.getTextOfLatestToast());
		a.findViewById(R.id.btn_change).performClick();
		// The change button brings back the default layout.
		assertEquals(View.VISIBLE, a.findViewById(R.id.layout_defaul).getVisibility());
		// a song that can't be opened leaves the choice open
		a.findViewById(R.id.btn_local).performClick();
		pick = shadowOf(a).getNextStartedActivityForResult().intent;
		search = Robolectric.buildActivity(SearchMusicActivity.class, pick).setup().get();
		((ListView) search.findViewById(R.id.listview)).performItemClick(null, 1, 0);
		shadowOf(a).receiveResult(pick, Activity.RESULT_OK, shadowOf(search).getResultIntent());
		assertEquals(View.VISIBLE, a.findViewById(R.id.layout_defaul).getVisibility());
		assertEquals("资源加载出错", ShadowToast.getTextOfLatestToast());
	}

	void ring(File dir, String name, long time) throws Exception {
		// Writes AppServer.mp3(3) as name.mp3 and sets its modification time, which the finished
		// tab sorts on.
		File f = new File(dir, name + ".mp3");
		Files.write(f.toPath(), AppServer.mp3(3));
		f.setLastModified(time);
	}

	@Test
	public void finishedTabListsRingsAndSetsThem() throws Exception {
		// Every source reports a 3000 ms duration.
		ShadowMediaPlayer.setMediaInfoProvider(ds -> new ShadowMediaPlayer.MediaInfo(3000, 0));
		File dir = new File(CacheDirUtils.getDir(ctx, CacheDirUtils.DIR_RING));
		ring(dir, "a", 1000000);
		ring(dir, "b", 2000000);
		a.findViewById(R.id.layout_finish).performClick();
		AppHost.idle(100);
		ViewGroup list = a.findViewById(R.id.listview);
		// Newest modification time first, so b (2000000) comes before a (1000000).
		assertEquals("[b, a]", AppHost.texts(list).toString());
		// a recreated screen gets its two tabs' fragments back, and no new one
		c.recreate();
		a = c.get();
		// The container holds both tabs' fragments, so recreation added none.
		assertEquals(2, ((ViewGroup) a.findViewById(R.id.layout_fragment)).getChildCount());
		ring(dir, "c", 3000000);
		a.findViewById(R.id.layout_make).performClick();
		a.findViewById(R.id.layout_finish).performClick();
		AppHost.idle(100);
		list = a.findViewById(R.id.listview);
		// c, written after recreation, appears on top once the tab is shown again.
		assertEquals("[c, b, a]", AppHost.texts(list).toString());
		list.getChildAt(0).findViewById(R.id.iv_play).performClick();
		AppHost.idle(50);
		assertEquals("P++", MyRingTest.icons(list, R.id.iv_play));
		// The menu is opened anew on the first row for each option.
		for (int id : new int[] { R.id.tv_ring, R.id.tv_alarm_clock, R.id.tv_notification }) {
			list.getChildAt(0).findViewById(R.id.iv_menu).performClick();
			tap(id);
		}
		assertEquals("设置通知铃声成功！", ShadowToast.getTextOfLatestToast());
		// The alarm copy has the full length of the file that was written.
		assertEquals(AppServer.mp3(3).length, new File(Environment.getExternalStorageDirectory(), "Alarms/c.mp3").length());
		MyRingActivity my = Robolectric.buildActivity(MyRingActivity.class, new Intent(ctx, MyRingActivity.class)).setup().get();
		// MyRingActivity then shows c under each of its three sections.
		assertEquals("[‹, 我的铃声, 来电铃声, c, 闹钟铃声, c, 通知铃声, c]", AppHost.texts(my.findViewById(android.R.id.content)).toString());
	}
}
