package com.obvanex.appcloud.core.appui.api;

import static com.obvanex.appcloud.app_imusicapp4038.AppHost.*;
import static com.obvanex.appcloud.multimedia.AudioPlayer.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.drawable.BitmapDrawable;
import android.os.Looper;
import android.support.v4.view.ViewPager;
import android.telephony.PhoneStateListener;
import android.telephony.TelephonyManager;
import android.view.KeyEvent;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.obvanex.appcloud.activity.AppcloudActivity;

import com.obvanex.appcloud.app_imusicapp4038.AppMain;
import com.obvanex.appcloud.app_imusicapp4038.AppTest;
import com.obvanex.appcloud.app_imusicapp4038.R;
import com.obvanex.appcloud.core.appui.clazz.lyric.LyricView;
import com.obvanex.appcloud.core.appui.clazz.lyric.SongItem;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowTelephonyManager;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

public class AudioApiTest extends AppTest {

	private AppMain app;

	/**
	 * The playlist is cleared first so that nothing queued by the home page affects the test; with
	 * ids, setPlaylist replaces the list and starts the first song, as the STATE_PLAYING check in
	 * playbackControlsAndEmptyPlaylist shows.
	 */
	private void start(int... ids) throws Exception {
		app = startApp();
		audio("clearPlaylist");
		if (ids.length > 0) {
			audio("setPlaylist", songs(server, ids));
		}
		idle(100);
	}

	/** A page's call of the audio interface. */
	private Object audio(String method, Object... args) throws Exception {
		return js(app, "audio", method, args);
	}

	/**
	 * Advances only the simulated clock; unlike idle, no real time passes.
	 */
	private static void play(int seconds) {
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(seconds));
	}

	/** Playlist calls; play(song) inserts after the current song, plays it and reports the play. */
	@Test
	public void playlistSetAddInsertRemoveClear() throws Exception {
		start();
		// setPlaylistAuto loads songs without starting them, as the isPlaying check shows; adding
		// 1003 and 1001 grows the list only to 3, so the duplicate 1001 is skipped.
		audio("setPlaylistAuto", songs(server, 1001, 1002));
		audio("addPlaylist", songs(server, 1003, 1001));
		assertEquals(3, audio("getPlaylistSize"));
		assertFalse((Boolean) audio("isPlaying"));
		// Position 2 is 1003, the third song; play(1004) then inserts after it, which makes four
		// songs.
		audio("playPos", 2);
		audio("play", songs(server, 1004));
		idle(800);
		assertEquals(1004, audio("getCurrentId"));
		assertEquals(4, audio("getPlaylistSize"));
		assertTrue(server.requests.toString(), server.requests.toString().contains("label=play_1004"));
		// Removing the playing 1004 leaves 1003 current and still playing.
		audio("removePlaylist", "[1004]");
		idle(100);
		assertEquals(1003, audio("getCurrentId"));
		assertTrue((Boolean) audio("isPlaying"));
		audio("clearPlaylist");
		assertEquals(0, audio("getPlaylistSize"));
		assertFalse((Boolean) audio("isPlaying"));
	}

	/** Pause keeps the position, restart, next, a finished song goes on (wrapping); an empty playlist plays nothing. */
	@Test
	public void playbackControlsAndEmptyPlaylist() throws Exception {
		start(1001, 1002);
		assertEquals(STATE_PLAYING, audio("getPlayState"));
		assertEquals("晴天", ((SongItem) audio("getCurrentItem")).getTitle());
		// Playback pauses at 5 s; the 2 s that pass while paused leave the position at 5000, and 1
		// s after resuming it reads 6000 ms.
		play(5);
		audio("pause");
		play(2);
		assertEquals(STATE_PAUSED, audio("getPlayState"));
		assertEquals(5000, audio("getPlayPosition"));
		audio("play");
		play(1);
		assertEquals(6000, audio("getPlayPosition"));
		audio("restart");
		idle(50);
		assertEquals(0, audio("getPlayPosition"));
		// next moves to 1002; 16 s outlast its catalog length, so it finishes and wraps to 1001.
		audio("next");
		play(16);
		assertEquals(1001, audio("getCurrentId"));
		assertTrue((Boolean) audio("isPlaying"));
		// forePause is a separate state from a user's pause.
		audio("forePause");
		assertEquals(STATE_FORE_PAUSED, audio("getPlayState"));
		audio("stop");
		assertEquals(STATE_STOPPED, audio("getPlayState"));
		assertFalse((Boolean) audio("isShowing") || (Boolean) audio("isAttributeSetOnce"));
		// With an empty playlist, play and next change nothing, and next shows the empty-playlist
		// toast.
		audio("clearPlaylist");
		audio("play");
		audio("next");
		assertEquals("播放列表为空", ShadowToast.getTextOfLatestToast());
		assertEquals(STATE_STOPPED, audio("getPlayState"));
	}

	/** Mini panel text; expanded: title bar song (the page's own again after pucker), cover and blurred background from the stand-in, lyric line at 7 s. */
	@Test
	public void miniPanelAndPlayerScreen() throws Exception {
		start();
		String pageTitle = texts(app.rootLayout.titleBar).toString();
		// MiniMusic opens the mini panel before the playlist is set; setDuration 20000 ms shows as
		// 00:20, and setStatus 0 gives the finished text in the panel line.
		audio("MiniMusic");
		audio("setStyle", "{\"bgColor\":\"#336699\"}");
		audio("setPlaylist", songs(server, 1001, 1002));
		idle(100);
		audio("setDuration", 20000);
		audio("setStatus", 0);
		assertTrue(texts(app.rootLayout.contentLayout).toString(), texts(app.rootLayout.contentLayout).contains("周杰伦  00:20  播放完成"));
		// setSongInfo replaces the shown title, artist, cover and lyric file; the expanded screen
		// and the playlist row then use this title rather than the catalog's.
		audio("setSongInfo", "晴天 Live", "周杰伦", "叶惠美", server.root() + "files/1001.png", server.root() + "files/1001.lrc");
		audio("expand");
		// Seven simulated seconds select the lyric line; 2.5 s of real time let the cover and
		// lyric downloads and the blur finish.
		play(7);
		idle(2500);
		assertTrue((Boolean) audio("isShowing"));
		assertEquals("[晴天 Live]", texts(app.rootLayout.titleBar).toString());
		assertTrue(server.requests.contains("/files/1001.png"));
		assertNotNull(((ImageView) app.findViewById(R.id.iv_blur)).getDrawable());
		assertTrue(((ImageView) app.findViewById(R.id.popup)).getDrawable() instanceof BitmapDrawable);
		ViewPager pager = (ViewPager) app.findViewById(R.id.viewpager);
		assertEquals(1, pager.getCurrentItem());
		// Captures only text drawn in white, which the test treats as the highlighted line;
		// exactly one such line is expected.
		final List<String> lit = new ArrayList<String>();
		for (int i = 0; i < pager.getChildCount(); i++) {
			if (pager.getChildAt(i) instanceof LyricView) {
				pager.getChildAt(i).draw(new Canvas() {
					@Override
					public void drawText(String text, float x, float y, Paint paint) {
						if (paint.getColor() == Color.WHITE) {
							lit.add(text);
						}
					}
				});
			}
		}
		assertEquals("[童年的荡秋千]", lit.toString());
		assertTrue(texts(pager).contains("1. 晴天 Live - 周杰伦"));
		// pucker collapses the screen and restores the page title captured before MiniMusic.
		audio("pucker");
		assertFalse((Boolean) audio("isShowing"));
		assertEquals(pageTitle, texts(app.rootLayout.titleBar).toString());
		assertFalse(pager.isShown());
	}

	/** The playback notification as posted now, null when none is. */
	private Notification notification() {
		return shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).getNotification(NOTIFICATION_ID);
	}

	/**
	 * Sends the PendingIntent of the notification action with that title; a notification must be
	 * posted, and a missing label fails the test.
	 */
	private void tap(String label) throws Exception {
		for (Notification.Action action : notification().actions) {
			if (label.equals(action.title.toString())) {
				action.actionIntent.send();
				idle(50);
				return;
			}
		}
		fail(label + " not in the notification");
	}

	/** A call pauses and resumes only what it paused (also while preparing); the notification's controls drive the player; it follows the song and goes on stop. */
	@Test
	public void callsAndNotificationControls() throws Exception {
		start(1001, 1002);
		assertEquals("晴天", notification().extras.getString(Notification.EXTRA_TITLE));
		assertEquals("周杰伦", notification().extras.getString(Notification.EXTRA_TEXT));
		// Call state is set here on the shadow and is later also delivered as a phone-state
		// broadcast, which covers both the listener path and the broadcast path.
		ShadowTelephonyManager phone = shadowOf((TelephonyManager) app.getApplication().getSystemService("phone"));
		phone.setCallState(TelephonyManager.CALL_STATE_RINGING);
		assertEquals(STATE_FORE_PAUSED, audio("getPlayState"));
		phone.setCallState(TelephonyManager.CALL_STATE_IDLE);
		assertEquals(STATE_PLAYING, audio("getPlayState"));
		// After a user pause, a ring followed by a hang-up must leave playback paused, because the
		// call did not pause it.
		tap("暂停");
		phone.setCallState(TelephonyManager.CALL_STATE_RINGING);
		phone.setCallState(TelephonyManager.CALL_STATE_IDLE);
		assertEquals(STATE_PAUSED, audio("getPlayState"));
		tap("播放");
		tap("下一首");
		assertEquals(1002, audio("getCurrentId"));
		assertEquals("七里香", notification().extras.getString(Notification.EXTRA_TITLE));
		tap("上一首");
		// The off-hook broadcast arrives right after the previous track was chosen, while that
		// song may still be preparing; it must still fore-pause, and the idle state resumes it.
		app.sendBroadcast(new Intent(TelephonyManager.ACTION_PHONE_STATE_CHANGED).putExtra(TelephonyManager.EXTRA_STATE, TelephonyManager.EXTRA_STATE_OFFHOOK));
		idle(50);
		assertEquals(1001, audio("getCurrentId"));
		assertEquals(STATE_FORE_PAUSED, audio("getPlayState"));
		app.sendBroadcast(new Intent(TelephonyManager.ACTION_PHONE_STATE_CHANGED).putExtra(TelephonyManager.EXTRA_STATE, TelephonyManager.EXTRA_STATE_IDLE));
		idle(50);
		assertEquals(STATE_PLAYING, audio("getPlayState"));
		assertEquals("晴天", notification().extras.getString(Notification.EXTRA_TITLE));
		// Stopping playback removes the notification.
		audio("stop");
		idle(50);
		assertNull(notification());
	}

	/** With a second window open, the notification's next and previous and a song's end each move one song (the home's player screen shows it); 退出 in that window's menu stops playback. */
	@Test
	public void secondWindowMovesOnceAndExitStops() throws Exception {
		// Four songs mean that a double step would land on 1003 and be caught.
		start(1001, 1002, 1003, 1004);
		audio("MiniMusic");
		audio("expand");
		// A target of window makes page.open start a separate AppcloudActivity for result;
		// building it from that intent opens the second window.
		js(app, "page", "open", "{\"href\":\"" + server.root() + "rings?appid=4038\",\"target\":\"window\"}");
		AppcloudActivity window = Robolectric.buildActivity(AppcloudActivity.class, shadowOf(app).getNextStartedActivityForResult().intent).setup().get();
		waitForPage(window);
		tap("下一首");
		assertEquals(1002, audio("getCurrentId"));
		assertEquals("[七里香]", texts(app.rootLayout.titleBar).toString());
		tap("上一首");
		assertEquals(1001, audio("getCurrentId"));
		// 21 simulated seconds end 1001 once, moving to 1002 and no further.
		play(21);
		assertEquals(1002, audio("getCurrentId"));
		// The menu key opens a popup whose children are text items; clicking the item labelled 退出
		// must finish both windows.
		window.onKeyDown(KeyEvent.KEYCODE_MENU, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_MENU));
		ViewGroup menu = (ViewGroup) shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView();
		for (int i = 0; i < menu.getChildCount(); i++) {
			if ("退出".equals(((TextView) menu.getChildAt(i)).getText().toString())) {
				menu.getChildAt(i).performClick();
			}
		}
		idle(50);
		assertTrue(app.isFinishing() && window.isFinishing());
		assertEquals(STATE_STOPPED, audio("getPlayState"));
		assertNull(notification());
	}

	/** A closed window stops listening to calls, and controls its page queued just before find no panel. */
	@Test
	public void closedWindowLetsGo() throws Exception {
		start(1001, 1002);
		js(app, "page", "open", "{\"href\":\"" + server.root() + "rings?appid=4038\",\"target\":\"window\"}");
		// The controller is kept so the window can be paused, stopped and destroyed step by step.
		ActivityController<AppcloudActivity> window = Robolectric.buildActivity(AppcloudActivity.class, shadowOf(app).getNextStartedActivityForResult().intent).setup();
		waitForPage(window.get());
		ShadowTelephonyManager phone = shadowOf((TelephonyManager) app.getApplication().getSystemService("phone"));
		// Baseline count of call-state listeners, which includes the window's listener.
		int listening = listeners(phone);
		window.pause().stop();
		// The controls are called from another thread, as a page's script calls are, so any work
		// they post to the main looper runs only at the idle after destroy, when no panel is left;
		// the home keeps playing.
		Thread page = new Thread(() -> {
			try {
				for (String control : new String[] { "pause", "next", "restart" }) {
					js(window.get(), "audio", control);
				}
			} catch (Exception e) {
				throw new RuntimeException(e);
			}
		});
		page.start();
		page.join();
		window.destroy();
		idle(100);
		// Destroying the window removes exactly its one listener.
		assertEquals(listening - 1, listeners(phone));
		assertEquals(STATE_PLAYING, audio("getPlayState"));
	}

	/**
	 * Counts call-state listeners through the shadow's getListenersForFlags, called by reflection
	 * with the LISTEN_CALL_STATE flag.
	 */
	private static int listeners(ShadowTelephonyManager phone) {
		int n = 0;
		for (Object l : (Iterable<?>) ReflectionHelpers.callInstanceMethod(phone, "getListenersForFlags", ClassParameter.from(int.class, PhoneStateListener.LISTEN_CALL_STATE))) {
			n++;
		}
		return n;
	}

	/** A clip ends (replaced, finished or stopped) with the page's close function. */
	@Test
	public void whisperClipsRunTheirCloseFunction() throws Exception {
		start();
		final List<ShadowMediaPlayer> made = new ArrayList<ShadowMediaPlayer>();
		// Records each new player's shadow in creation order, so made.get(i) is the i-th whisper
		// clip.
		ShadowMediaPlayer.setCreateListener((p, s) -> made.add(s));
		// This call only registers the lengths of 1004 and 1005; the returned JSON is unused.
		songs(server, 1004, 1005);
		audio("playWhisper", server.root() + "files/1004.mp3", "closeA");
		idle(50);
		assertEquals(ShadowMediaPlayer.State.STARTED, made.get(0).getState());
		// A new clip replaces the first one: the old player reaches END, and the page URL shows
		// that its close function ran as javascript:closeA().
		audio("playWhisper", server.root() + "files/1005.mp3", "closeB");
		idle(50);
		assertEquals(ShadowMediaPlayer.State.END, made.get(0).getState());
		assertEquals("javascript:closeA()", pageUrl(app));
		// 11 s outlast clip 1005, so it ends by itself and runs closeB.
		play(11);
		assertEquals(ShadowMediaPlayer.State.END, made.get(1).getState());
		assertEquals("javascript:closeB()", pageUrl(app));
		audio("playWhisper", server.root() + "files/1004.mp3", "closeC");
		// stopWhisper ends the third clip and runs closeC.
		audio("stopWhisper");
		idle(50);
		assertEquals(ShadowMediaPlayer.State.END, made.get(2).getState());
		assertEquals("javascript:closeC()", pageUrl(app));
	}
}
