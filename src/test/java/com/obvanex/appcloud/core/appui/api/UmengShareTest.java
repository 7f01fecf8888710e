/*
 * Checks the page's uMengShare interface. setContent opens the share board for result, a button on
 * the board is tapped, and the board's result is fed back to the home window as the system would.
 * A share is detected by growth in the WEIXIN SSO handler's list of shared contents. The test also
 * hands the SINA request code to onActivityResult to check that authorization data reaches that
 * handler.
 */
package com.obvanex.appcloud.core.appui.api;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;

import com.obvanex.appcloud.activity.UmengShareBoardCustomActivity;
import com.obvanex.appcloud.app_imusicapp4038.AppHost;
import com.obvanex.appcloud.app_imusicapp4038.AppMain;
import com.obvanex.appcloud.app_imusicapp4038.AppTest;
import com.obvanex.appcloud.app_imusicapp4038.R;
import com.obvanex.appcloud.node.AppConfig;
import com.umeng.socialize.bean.SHARE_MEDIA;
import com.umeng.socialize.media.BaseShareContent;
import com.umeng.socialize.sso.UMSsoHandler;

import java.util.List;
import java.util.Map;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;

public class UmengShareTest extends AppTest {

	/** The page shares json; the board opens and the given button is tapped; its answer returns to the page's window. */
	private UmengShareBoardCustomActivity share(AppMain a, String json, int button) throws Exception {
		AppHost.js(a, "uMengShare", "setContent", json);
		ShadowActivity.IntentForResult started = shadowOf(a).getNextStartedActivityForResult();
		UmengShareBoardCustomActivity board = Robolectric.buildActivity(UmengShareBoardCustomActivity.class, started.intent).setup().get();
		board.findViewById(button).performClick();
		// receiveResult delivers the board's result code and intent to the home activity,
		// completing the round trip.
		shadowOf(a).receiveResult(started.intent, shadowOf(board).getResultCode(), shadowOf(board).getResultIntent());
		return board;
	}

	@Test
	public void chosenPlatformSharesThePageContent() throws Exception {
		// The WEIXIN id is in the shared config only while startApp runs; finally removes it so
		// the singleton config is left as it was for later tests.
		Map<String, String> config = AppConfig.getInstance(RuntimeEnvironment.getApplication()).getConfig();
		config.put(UmengShare_API.CONFIG_WEIXIN_ID, "wx3a1");
		AppMain a;
		try {
			a = startApp();
		} finally {
			config.remove(UmengShare_API.CONFIG_WEIXIN_ID);
		}
		UMSsoHandler weixin = UmengShare_API.mController.getConfig().getSsoHandler(SHARE_MEDIA.WEIXIN);
		List<BaseShareContent> before = weixin.getSharedContents();
		String json = "{\"message\":\"好歌\",\"title\":\"晴天\",\"url\":\"" + server.root() + "song?id=1001\",\"img_url\":\"" + server.root() + "files/1001.png\"}";
		// Tapping the board's empty area shares nothing, even though a WEIXIN button is present.
		assertNotNull(share(a, json, R.id.empty).findViewById(R.id.share_weixin));
		assertEquals(before, weixin.getSharedContents());
		share(a, json, R.id.share_weixin);
		List<BaseShareContent> after = weixin.getSharedContents();
		assertEquals(before.size() + 1, after.size());
		BaseShareContent c = after.get(before.size());
		// The shared content carries the page's message, title, link and image URL, in that order.
		assertEquals("好歌|晴天|" + server.root() + "song?id=1001|" + server.root() + "files/1001.png",
				c.getShareContent() + "|" + c.getTitle() + "|" + c.getTargetUrl() + "|" + c.getShareMedia().toUrl());
		// Truncated JSON opens no board.
		AppHost.js(a, "uMengShare", "setContent", "{\"message\"");
		assertNull(shadowOf(a).getNextStartedActivityForResult());

		UMSsoHandler sina = UmengShare_API.mController.getConfig().getSsoHandler(SHARE_MEDIA.SINA);
		Intent auth = new Intent();
		// A result with SINA's request code marks that handler authorized and keeps the exact
		// Intent object.
		a.onActivityResult(SHARE_MEDIA.SINA.getReqCode(), Activity.RESULT_OK, auth);
		assertTrue(sina.isAuthorized());
		assertSame(auth, sina.getAuthData());
	}
}
