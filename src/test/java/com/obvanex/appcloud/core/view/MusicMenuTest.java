/*
 * Checks two music menus. The song menu, opened by long-pressing a playlist row, runs delete,
 * favourite, share and ring in turn, and the results are checked together after one idle because
 * some of them complete asynchronously. The page menu is built from JSON, and each of its buttons
 * loads its named function in the page with the JSON object as the argument.
 */
package com.obvanex.appcloud.core.view;

import static com.obvanex.appcloud.app_imusicapp4038.AppHost.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.widget.ListView;

import com.obvanex.appcloud.app_imusicapp4038.AppMain;
import com.obvanex.appcloud.app_imusicapp4038.AppTest;
import com.obvanex.appcloud.app_imusicapp4038.R;
import com.obvanex.appcloud.core.appui.api.UmengShare_API;
import com.obvanex.appcloud.multimedia.PlaylistManager;
import com.obvanex.appcloud.node.Constants;
import com.umeng.socialize.bean.SHARE_MEDIA;
import com.umeng.socialize.media.BaseShareContent;
import com.umeng.socialize.media.UMusic;

import org.junit.Test;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

public class MusicMenuTest extends AppTest {

	/** Song menu (long press on a playlist row): delete, favourite on the stand-in, share via the Umeng stand-in, ring page; page menu runs its functions. */
	@Test
	public void songMenusShareStoreDeleteRingAndRunPageFunctions() throws Exception {
		AppMain app = startApp();
		js(app, "audio", "setPlaylist", songs(server, 1001, 1002, 1003));
		js(app, "audio", "MiniMusic");
		js(app, "audio", "expand");
		idle(100);
		ListView list = (ListView) PlaylistManager.getInstance().getPlaylistView();
		for (int id : new int[] { R.id.txt_del, R.id.txt_store, R.id.txt_share, R.id.txt_ring }) {
			// Every pass long-presses row 1. The first pass deletes 1002, so 1003 moves into row 1
			// and the later passes act on it.
			list.getOnItemLongClickListener().onItemLongClick(list, list.getChildAt(1), 1, list.getItemIdAtPosition(1));
			Dialog menu = ShadowDialog.getLatestDialog();
			assertTrue(menu.isShowing());
			menu.findViewById(id).performClick();
			assertFalse(menu.isShowing());
		}
		idle(1000);
		assertEquals("[1. 晴天 - 周杰伦, 2. 后来 - 刘若英]", texts(list).toString());
		// Removing that row leaves 1001 as the current song.
		assertEquals(1001, js(app, "audio", "getCurrentId"));
		assertEquals("收藏成功", ShadowToast.getTextOfLatestToast());
		assertTrue(server.favorites.toString(), server.favorites.get(0).endsWith(" " + server.root() + "files/1003.mp3"));
		ShadowActivity screen = shadowOf(app);
		// The ring page URL carries the ring id of the song that was acted on.
		assertEquals(server.root() + "rings?appid=4038&ringid=r1003",
				screen.getNextStartedActivityForResult().intent.getStringExtra(Constants.EXTRA_FIND_URL));
		Intent board = screen.getNextStartedActivityForResult().intent;
		// The share board's result selects a target, and the shared content is then read from the
		// SINA handler.
		screen.receiveResult(board, Activity.RESULT_OK, new Intent().putExtra("choice", 3));
		BaseShareContent shared = UmengShare_API.mController.getConfig().getSsoHandler(SHARE_MEDIA.SINA).getSharedContents().get(0);
		assertEquals("后来 刘若英", shared.getShareContent());
		assertEquals(PlaylistManager.getInstance().get(1).getPlayUrl(), shared.getShareMedia().toUrl());
		assertEquals("刘若英", ((UMusic) shared.getShareMedia()).getAuthor());

		// The expected function name is taken from "srcd" by index, so the ids array must list the
		// buttons in share, ring, collect, down order.
		String data = "{\"id\":1001,\"share_func\":\"s\",\"ring_func\":\"r\",\"collect_func\":\"c\",\"down_func\":\"d\"}";
		MusicMenuDialog pageMenu = new MusicMenuDialog(app);
		pageMenu.setData(data);
		int[] ids = { R.id.txt_share, R.id.txt_ring, R.id.txt_collect, R.id.txt_down };
		for (int i = 0; i < ids.length; i++) {
			pageMenu.show();
			pageMenu.findViewById(ids[i]).performClick();
			assertEquals("javascript:" + "srcd".charAt(i) + "(" + new org.json.JSONObject(data) + ")", pageUrl(app));
		}
		// Every click closes the menu, so after the last one it is not showing.
		assertFalse(pageMenu.isShowing());
	}
}
