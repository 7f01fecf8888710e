/*
 * Checks page.open and page.setReturn: the window opened for result is built from the captured
 * intent, loads the given href and shows the given title.
 */
package com.obvanex.appcloud.core.appui.api;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;

import com.obvanex.appcloud.activity.AppcloudActivity;
import com.obvanex.appcloud.app_imusicapp4038.AppHost;
import com.obvanex.appcloud.app_imusicapp4038.AppMain;
import com.obvanex.appcloud.app_imusicapp4038.AppTest;

import java.util.List;

import org.junit.Test;
import org.robolectric.Robolectric;

public class PageApiTest extends AppTest {

	/** page.open opens a titled window (unsupported or malformed input ignored); setReturn hands the value back. */
	@Test
	public void openAndReturn() throws Exception {
		AppMain a = startApp();
		// An ftp href and malformed JSON must both start nothing.
		AppHost.js(a, "page", "open", "{\"href\":\"ftp://127.0.0.1/x\"}");
		AppHost.js(a, "page", "open", "{bad");
		assertNull(shadowOf(a).getNextStartedActivity());
		String url = server.root() + "rings?appid=4038";
		AppHost.js(a, "page", "open", "{\"href\":\"" + url + "\",\"title\":\"铃声大全\"}");
		Intent open = shadowOf(a).getNextStartedActivityForResult().intent;
		AppcloudActivity w = Robolectric.buildActivity(AppcloudActivity.class, open).setup().get();
		assertEquals(url, AppHost.waitForPage(w));
		List<String> title = AppHost.texts(w.rootLayout.titleBar);
		// The title bar must show the given title and must not show 铃声.
		assertTrue(title.toString(), title.contains("铃声大全") && !title.contains("铃声"));
		// setReturn passes the raw JSON string back, unchanged, as the return extra with
		// RESULT_OK.
		AppHost.js(w, "page", "setReturn", "{\"ok\":1}");
		assertEquals(Activity.RESULT_OK, shadowOf(w).getResultCode());
		assertEquals("{\"ok\":1}", shadowOf(w).getResultIntent().getStringExtra("return"));
	}
}
