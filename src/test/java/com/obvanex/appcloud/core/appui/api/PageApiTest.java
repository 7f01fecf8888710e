package com.obvanex.appcloud.core.appui.api;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.webkit.WebView;

import com.obvanex.appcloud.activity.AppcloudActivity;
import com.obvanex.appcloud.app_imusicapp4038.AppHost;
import com.obvanex.appcloud.app_imusicapp4038.AppMain;
import com.obvanex.appcloud.app_imusicapp4038.AppTest;

import java.util.List;

import org.junit.Test;
import org.robolectric.Robolectric;

public class PageApiTest extends AppTest {

	private static Activity_API page(AppcloudActivity a) {
		return (Activity_API) shadowOf((WebView) a.layoutManager.webviewHolder.getView()).getJavascriptInterface("page");
	}

	/** page.open opens a titled window (unsupported or malformed input ignored); setReturn hands the value back. */
	@Test
	public void openAndReturn() throws Exception {
		AppMain a = startApp();
		page(a).open("{\"href\":\"ftp://127.0.0.1/x\"}");
		page(a).open("{bad");
		assertNull(shadowOf(a).getNextStartedActivity());
		String url = server.root() + "rings?appid=4038";
		page(a).open("{\"href\":\"" + url + "\",\"title\":\"铃声大全\"}");
		Intent open = shadowOf(a).getNextStartedActivityForResult().intent;
		AppcloudActivity w = Robolectric.buildActivity(AppcloudActivity.class, open).setup().get();
		assertEquals(url, AppHost.waitForPage(w));
		List<String> title = AppHost.texts(w.rootLayout.titleBar);
		assertTrue(title.toString(), title.contains("铃声大全") && !title.contains("铃声"));
		page(w).setReturn("{\"ok\":1}");
		assertEquals(Activity.RESULT_OK, shadowOf(w).getResultCode());
		assertEquals("{\"ok\":1}", shadowOf(w).getResultIntent().getStringExtra("return"));
	}
}
