package com.obvanex.appcloud.core.view;

import static com.obvanex.appcloud.app_imusicapp4038.AppHost.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;

import com.obvanex.appcloud.app_imusicapp4038.AppMain;
import com.obvanex.appcloud.app_imusicapp4038.AppTest;
import com.obvanex.appcloud.app_imusicapp4038.R;
import com.obvanex.appcloud.core.appui.api.Audio_API;
import com.obvanex.appcloud.core.appui.api.UmengShare_API;
import com.obvanex.appcloud.core.appui.clazz.lyric.SongItem;
import com.obvanex.appcloud.node.Constants;
import com.umeng.socialize.bean.SHARE_MEDIA;
import com.umeng.socialize.media.BaseShareContent;
import com.umeng.socialize.media.UMusic;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowToast;

public class MusicMenuTest extends AppTest {

	/** Song menu: share via the Umeng stand-in, favourite on the stand-in, delete, ring page; page menu runs its functions. */
	@Test
	public void songMenusShareStoreDeleteRingAndRunPageFunctions() throws Exception {
		AppMain app = startApp();
		Audio_API audio = (Audio_API) api(app, "audio");
		audio.setPlaylist(songs(server, 1001));
		SongItem song = audio.getCurrentItem();
		MusicActionDialog menu = new MusicActionDialog(app);
		List<SongItem> deleted = new ArrayList<SongItem>();
		menu.setActionListener(deleted::add);
		for (int id : new int[] { R.id.txt_share, R.id.txt_store, R.id.txt_del, R.id.txt_ring }) {
			menu.showFor(song);
			menu.findViewById(id).performClick();
		}
		idle(1000);
		assertFalse(menu.isShowing());
		assertEquals("[" + song + "]", deleted.toString());
		assertEquals("收藏成功", ShadowToast.getTextOfLatestToast());
		assertTrue(server.favorites.toString(), server.favorites.get(0).endsWith(" downloadurl"));
		ShadowActivity screen = shadowOf(app);
		assertEquals(server.root() + "rings?appid=4038&ringid=r1001",
				screen.getNextStartedActivityForResult().intent.getStringExtra(Constants.EXTRA_FIND_URL));
		Intent board = screen.getNextStartedActivityForResult().intent;
		screen.receiveResult(board, Activity.RESULT_OK, new Intent().putExtra("choice", 3));
		BaseShareContent shared = UmengShare_API.mController.getConfig().getSsoHandler(SHARE_MEDIA.SINA).getSharedContents().get(0);
		assertEquals("晴天 周杰伦", shared.getShareContent());
		assertEquals(song.getPlayUrl(), shared.getShareMedia().toUrl());
		assertEquals("周杰伦", ((UMusic) shared.getShareMedia()).getAuthor());

		String data = "{\"id\":1001,\"share_func\":\"s\",\"ring_func\":\"r\",\"collect_func\":\"c\",\"down_func\":\"d\"}";
		MusicMenuDialog pageMenu = new MusicMenuDialog(app);
		pageMenu.setData(data);
		int[] ids = { R.id.txt_share, R.id.txt_ring, R.id.txt_collect, R.id.txt_down };
		for (int i = 0; i < ids.length; i++) {
			pageMenu.show();
			pageMenu.findViewById(ids[i]).performClick();
			assertEquals("javascript:" + "srcd".charAt(i) + "(" + new org.json.JSONObject(data) + ")", pageUrl(app));
		}
		assertFalse(pageMenu.isShowing());
	}
}
