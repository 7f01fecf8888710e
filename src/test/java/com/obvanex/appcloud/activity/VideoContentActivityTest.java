/*
 * Tests the video screen's fragment: playback and its controls, full screen and back, the
 * free-flow button, and release on teardown. open registers a 65-second clip for the URL with the
 * media player shadow, sets up the activity, calls surfaceCreated itself and idles 1.2 s. shown
 * joins the texts under a view. c and a hold the controller and activity of the last open.
 */
package com.obvanex.appcloud.activity;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.media.MediaPlayer;
import android.os.Looper;
import android.os.SystemClock;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;

import com.obvanex.appcloud.app_imusicapp4038.AppHost;
import com.obvanex.appcloud.app_imusicapp4038.AppTest;
import com.obvanex.appcloud.app_imusicapp4038.R;
import com.obvanex.appcloud.core.fragment.VideoFragment;
import com.obvanex.appcloud.node.Constants;

import java.io.IOException;
import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.util.ReflectionHelpers;

public class VideoContentActivityTest extends AppTest {

	private ActivityController<VideoContentActivity> c;
	private VideoContentActivity a;

	private VideoFragment open() throws Exception {
		String url = server.root() + "files/clip.mp4";
		// 65000 ms shows as 01:05 in the total field.
		ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(url), new ShadowMediaPlayer.MediaInfo(65000, 0));
		c = Robolectric.buildActivity(VideoContentActivity.class, new Intent(RuntimeEnvironment.getApplication(),
				VideoContentActivity.class).putExtra(Constants.VIDEO_URL, url)).setup();
		a = c.get();
		// surfaceCreated is called directly with the surface view's holder before playback is
		// checked.
		a.player.player.surfaceCreated(a.player.surfaceView.getHolder());
		AppHost.idle(1200);
		return a.player;
	}

	private String shown(int id) {
		return AppHost.texts(a.findViewById(id)).toString();
	}

	@Test
	public void playsPausesHidesControlsAndReportsLoadError() throws Exception {
		VideoFragment f = open();
		assertTrue(f.player.isPlaying());
		assertEquals("[00:00][01:05]", shown(R.id.current) + shown(R.id.total));
		a.findViewById(R.id.play_btn).performClick();
		assertFalse(f.player.isPlaying());
		// While paused, the free button is visible.
		assertEquals(View.VISIBLE, a.findViewById(R.id.btn_free).getVisibility());
		a.findViewById(R.id.play_btn).performClick();
		assertTrue(f.player.isPlaying());
		// After 4 s of playback the seek bar hides, and a touch on the surface shows it again.
		shadowOf(Looper.getMainLooper()).idleFor(4, TimeUnit.SECONDS);
		assertEquals(View.GONE, a.findViewById(R.id.seekbar).getVisibility());
		long t = SystemClock.uptimeMillis();
		f.surfaceView.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 10, 10, 0));
		assertEquals(View.VISIBLE, a.findViewById(R.id.seekbar).getVisibility());
		String broken = server.root() + "files/none.mov";
		// A source set to throw IOException is passed through setPendingText, which must show the
		// load error toast.
		ShadowMediaPlayer.addException(DataSource.toDataSource(broken), new IOException("404"));
		a.setPendingText(broken);
		AppHost.idle(100);
		assertEquals("资源加载出错", ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void fullScreenAndBack() throws Exception {
		VideoFragment f = open();
		View web = a.findViewById(R.id.web);
		// Before full screen, the web view sits in the R.id.web container.
		assertSame(web, a.layoutManager.getWebView().getParent());
		// The video is 360 × 640, taller than wide. In full screen the surface width is scaled
		// from its height in integer arithmetic, so a height of 1280 gives a width of 360 × 1280 /
		// 640 = 720.
		ReflectionHelpers.setField(shadowOf(f.player.mediaPlayer), "videoWidth", 360); // a taller video
		ReflectionHelpers.setField(shadowOf(f.player.mediaPlayer), "videoHeight", 640);
		a.findViewById(R.id.change).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		ViewGroup.LayoutParams surface = f.surfaceView.getLayoutParams();
		assertEquals(360 * surface.height / 640, surface.width);
		// Full screen requests landscape and hides the web container and the title bar.
		assertEquals(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE, a.getRequestedOrientation());
		assertEquals(View.GONE, web.getVisibility());
		assertEquals(View.GONE, a.rootLayout.titleBar.getVisibility());
		// The land qualifier and configurationChange act out the rotation that the request asks
		// for.
		RuntimeEnvironment.setQualifiers("+land");
		c.configurationChange();
		// The first BACK leaves full screen, restoring portrait, the web container and the bottom
		// bar without finishing. The second BACK finishes the activity.
		a.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		assertEquals(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT, a.getRequestedOrientation());
		assertEquals(View.VISIBLE, web.getVisibility());
		assertEquals(View.VISIBLE, a.rootLayout.bottomBar.getVisibility());
		assertFalse(a.isFinishing());
		a.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		assertTrue(a.isFinishing());
	}

	@Test
	public void freeButtonOpensFreeOrderPage() throws Exception {
		open();
		a.findViewById(R.id.btn_free).performClick();
		AppHost.idle(500);
		// The free button loads the free order page with appid and clienttype in the query.
		assertEquals(server.root() + "ctfreeorder?appid=4038&clienttype=keyboard", AppHost.pageUrl(a));
	}

	@Test
	public void leavingReleasesPlayer() throws Exception {
		MediaPlayer mp = open().player.mediaPlayer;
		c.pause().stop().destroy();
		// Teardown clears the fragment's player field and releases the MediaPlayer to the END
		// state.
		assertNull(a.player.player);
		assertEquals(ShadowMediaPlayer.State.END, shadowOf(mp).getState());
	}
}
