/*
 * Tests song search and picking in two modes: local, from the in-memory media store, and online,
 * from a catalog served by the test server. open starts the activity with focus on the search
 * field and, when online, waits for the first results. until polls a condition, and search types
 * text, fires the IME search action and, online, waits for a new server request. picked reads the
 * song from an OK result. online writes a 25-song catalog and restarts the server on it before
 * opening.
 */
package com.obvanex.appcloud.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Environment;
import android.os.Looper;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.AbsListView.OnScrollListener;
import android.widget.ListView;

import com.obvanex.appcloud.app_imusicapp4038.AppHost;
import com.obvanex.appcloud.app_imusicapp4038.AppTest;
import com.obvanex.appcloud.app_imusicapp4038.R;
import com.obvanex.appcloud.core.appui.beans.MusicInfo;
import com.obvanex.appcloud.node.FileStore;

import java.io.File;
import java.nio.file.Files;
import java.util.concurrent.Callable;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import standin.AppServer;

public class SearchMusicTest extends AppTest {
	Context ctx = RuntimeEnvironment.getApplication();

	SearchMusicActivity open(boolean online) throws Exception {
		SearchMusicActivity a = Robolectric.buildActivity(SearchMusicActivity.class, new Intent(ctx, SearchMusicActivity.class).putExtra("isonline", online)).setup().get();
		shadowOf(a).setCurrentFocus(a.searchEdit);
		ListView list = a.findViewById(R.id.listview);
		// Offline the condition is true at once, so there is no wait.
		until(() -> !online || list.getAdapter().getCount() > 0);
		return a;
	}

	static void until(Callable<Boolean> done) throws Exception {
		// Gives up after about 10 s without failing; callers assert afterwards.
		for (int i = 0; i < 100 && !done.call(); i++) {
			AppHost.idle(100);
		}
	}

	void search(SearchMusicActivity a, String text) throws Exception {
		int n = server.requests.size();
		a.searchEdit.setText(text);
		a.searchEdit.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
		// Requests are counted before typing, so the wait ends only on a request made by this
		// search.
		until(() -> !a.isOnline || server.requests.size() > n);
		AppHost.idle(500);
	}

	static MusicInfo picked(Activity a) {
		// Fails unless the result is RESULT_OK, then returns the MusicInfo in the "music" extra.
		assertEquals(Activity.RESULT_OK, shadowOf(a).getResultCode());
		return (MusicInfo) shadowOf(a).getResultIntent().getSerializableExtra("music");
	}

	@Test
	public void localSearchFiltersAndReturnsSong() throws Exception {
		// External storage is mounted so the music directory and the paths under it can be used.
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		MediaStoreProvider media = MediaStoreProvider.install();
		String music = FileStore.getMusicDir(ctx);
		// Five rows: two in the app's music folder named id-name-artist, one elsewhere under
		// external storage, one outside it, and one ringtone.
		media.add("external", "晴天", "周杰伦", music + "/1001-晴天-周杰伦.mp3", "is_music");
		media.add("external", "Yesterday", "Lennon", music + "/1004-Yesterday-Lennon-McCartney.mp3", "is_music");
		media.add("external", "song", "<unknown>", Environment.getExternalStorageDirectory() + "/Music/song.mp3", "is_music");
		media.add("external", "x", "y", "/data/local/x.mp3", "is_music");
		media.add("external", "铃", "z", Environment.getExternalStorageDirectory() + "/Ringtones/r.mp3", "is_ringtone");
		SearchMusicActivity a = open(false);
		ListView list = a.findViewById(R.id.listview);
		// Only three rows are expected; the row under /data/local and the ringtone are left out.
		// The texts show the artist from the file name, with the remaining dash parts joined by &,
		// and the bare file name where the artist is <unknown>.
		assertEquals("[晴天 - 周杰伦, Yesterday - Lennon&McCartney, song.mp3]", AppHost.texts(list).toString());
		search(a, "McCartney");
		assertEquals("[Yesterday - Lennon&McCartney]", AppHost.texts(list).toString());
		// Cancel brings back all three rows.
		a.findViewById(R.id.tv_cancel).performClick();
		AppHost.idle(100);
		assertEquals(3, list.getChildCount());
		// A blank query shows the prompt toast instead of searching.
		search(a, " ");
		assertEquals("输入歌曲名或歌手名", ShadowToast.getTextOfLatestToast());
		// Picking row 0 returns id 1001, name and artist as in its file name.
		list.performItemClick(null, 0, 0);
		MusicInfo s = picked(a);
		assertEquals("1001 晴天 周杰伦", s.getId() + " " + s.getName() + " " + s.getArtist());
	}

	SearchMusicActivity online() throws Exception {
		File data = Files.createTempDirectory("catalog").toFile();
		JSONArray songs = new JSONArray();
		for (int i = 1; i <= 25; i++) {
			// Ids run from 2001 to 2025, each song lasting 3 seconds, and song 3 gets a path-like
			// name.
			songs.put(new JSONObject().put("quku_music_id", "" + (2000 + i)).put("name", i == 3 ? "/../../x" : "Song " + i).put("actorName", "Band").put("seconds", 3));
		}
		Files.write(new File(data, "catalog.json").toPath(), songs.toString().getBytes("UTF-8"));
		server.stop();
		server = new AppServer(data).start();
		return open(true);
	}

	@Test
	public void onlineSearchPagesAndDownloads() throws Exception {
		SearchMusicActivity a = online();
		ListView list = a.findViewById(R.id.listview);
		// The first page holds 20 rows, the page size sent in the request.
		assertEquals(20, list.getAdapter().getCount());
		assertTrue(server.requests.contains("/rings_ajax.php?appid=4038&ctfree=1&op=searchsong&keyword=&page=1&page_size=20"));
		// The last row is selected, then onScroll is called three times at the bottom while page 2
		// loads. The count must settle at 25, so repeated scrolls do not add page 2 twice.
		list.setSelection(19);
		shadowOf(Looper.getMainLooper()).idle();
		OnScrollListener scroll = ReflectionHelpers.getField(list, "mOnScrollListener");
		for (int i = 0; i < 3; i++) { // scrolls at the bottom while page 2 is on its way
			scroll.onScroll(list, list.getFirstVisiblePosition(), list.getChildCount(), list.getCount());
		}
		until(() -> list.getAdapter().getCount() == 25);
		assertEquals(25, list.getAdapter().getCount());
		// At the end of page 2, scrolling to the last row asks for page 3.
		list.setSelection(24);
		until(() -> server.requests.toString().contains("&page=3"));
		assertTrue(server.requests.contains("/rings_ajax.php?appid=4038&ctfree=1&op=searchsong&keyword=&page=3&page_size=20"));
		// Picking row 0 downloads song 2001 into the music folder as id-name-artist.mp3, with the
		// size of the server's 3-second mp3.
		list.performItemClick(null, 0, 0);
		until(a::isFinishing);
		File file = new File(FileStore.getMusicDir(ctx), "2001-Song 1-Band.mp3");
		assertEquals(file.getPath(), picked(a).getUrl());
		assertEquals(AppServer.mp3(3).length, file.length());
		// Picking the same song again returns the existing file. Splitting the request log on the
		// file path gives pieces, and pieces minus one counts the requests, so exactly one
		// download was made.
		SearchMusicActivity again = open(true);
		((ListView) again.findViewById(R.id.listview)).performItemClick(null, 0, 0);
		assertEquals(file.getPath(), picked(again).getUrl());
		assertEquals(1, server.requests.toString().split("/files/2001.mp3").length - 1);
	}

	@Test
	public void onlineFailuresShowHints() throws Exception {
		SearchMusicActivity a = online();
		ListView list = a.findViewById(R.id.listview);
		// A failed download shows the failure toast and hides the loading layout.
		server.failing.add("/files/2002.mp3");
		list.performItemClick(null, 1, 0);
		until(() -> ShadowToast.getTextOfLatestToast() != null);
		assertEquals("下载失败", ShadowToast.getTextOfLatestToast());
		assertEquals(View.GONE, a.findViewById(R.id.layout_load).getVisibility());
		ShadowToast.reset();
		// Row 2 is song 3 with the path-like name; it fails without any request for 2003.
		list.performItemClick(null, 2, 0);
		AppHost.idle(500);
		assertEquals("下载失败", ShadowToast.getTextOfLatestToast());
		assertFalse(server.requests.toString().contains("2003"));
		ShadowToast.reset();
		// With the transfer broken on the server, the same toast appears and no file is left under
		// the song's name.
		server.breaking.add("/files/2004.mp3");
		list.performItemClick(null, 3, 0);
		until(() -> ShadowToast.getTextOfLatestToast() != null);
		assertEquals("下载失败", ShadowToast.getTextOfLatestToast());
		assertFalse(new File(FileStore.getMusicDir(ctx), "2004-Song 4-Band.mp3").exists()); // no part kept as the song
		// When the search request fails, the list keeps its 20 rows.
		server.failing.add("/rings_ajax.php");
		search(a, "Song 1");
		assertEquals(20, list.getAdapter().getCount());
		server.failing.clear();
		search(a, "Song 1");
		// "Song 1" matches Song 1 and Songs 10 to 19, which makes 11 rows.
		until(() -> list.getAdapter().getCount() == 11);
		assertEquals(11, list.getAdapter().getCount());
	}
}
