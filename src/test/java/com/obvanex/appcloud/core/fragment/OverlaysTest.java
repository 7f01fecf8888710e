/*
 * Checks three overlay fragments added to the "middle" container. The tag and text masks start
 * empty, show fields bound from JSON, clear again when given empty values, and a tap on the tag
 * row opens its href. The error fragment loads the bundled error page with the helper exposed to
 * script as "errHelper", and the helper's refresh loads the URL it was given as failed.
 */
package com.obvanex.appcloud.core.fragment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.robolectric.Shadows.shadowOf;

import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;

import com.obvanex.appcloud.activity.AppWebClient;
import com.obvanex.appcloud.app_imusicapp4038.AppHost;
import com.obvanex.appcloud.app_imusicapp4038.AppMain;
import com.obvanex.appcloud.app_imusicapp4038.AppTest;
import com.obvanex.appcloud.app_imusicapp4038.R;

import org.json.JSONObject;
import org.junit.Test;

public class OverlaysTest extends AppTest {

	@Test
	public void overlaysShowPageDataAndErrorPageRefreshes() throws Exception {
		AppMain a = startApp();
		String link = server.root() + "interaction?appid=4038", failed = server.root() + "rings?appid=4038";
		// ErrHelper is an inner class, so it needs an AppWebClient instance. setErrorView records
		// the failed URL that refresh loads later.
		AppWebClient.ErrHelper helper = new AppWebClient(a).new ErrHelper();
		helper.setErrorView((WebView) a.layoutManager.webviewHolder.getView(), failed);
		TagMaskFragment tag = new TagMaskFragment(a);
		TextMaskFragment text = new TextMaskFragment(a);
		ErrorFragment error = new ErrorFragment(helper);
		a.fragmentHelper.addFragment("middle", tag, "tag");
		a.fragmentHelper.addFragment("middle", text, "text");
		a.fragmentHelper.addFragment("middle", error, "error");
		// The fragment transactions have to commit before getView returns the inflated views.
		AppHost.idle(0);
		assertEquals("[][]", AppHost.texts(tag.getView()) + "" + AppHost.texts(text.getView()));

		tag.bindData(new JSONObject("{\"attachment\":{\"title\":\"晴天\",\"subtitle\":\"周杰伦\",\"tag\":\"热门\",\"href\":\"" + link + "\"}}"));
		text.bindData(new JSONObject("{\"infos\":{\"desc\":\"2003年的歌\"}}"));
		assertEquals("[晴天, 周杰伦, 热门][2003年的歌]", AppHost.texts(tag.getView()) + "" + AppHost.texts(text.getView()));
		((View) tag.getView().findViewById(R.id.tv_title).getParent()).performClick();
		AppHost.idle(0);
		assertEquals(link, AppHost.pageUrl(a));
		// An empty string in place of the attachment object, and an empty desc, must clear both
		// views back to no text.
		tag.bindData(new JSONObject("{\"attachment\":\"\"}"));
		text.bindData(new JSONObject("{\"infos\":{\"desc\":\"\"}}"));
		assertEquals("[][]", AppHost.texts(tag.getView()) + "" + AppHost.texts(text.getView()));

		View v = error.getView();
		// The fragment's view may be the WebView itself or a container that holds it as its first
		// child.
		WebView page = (WebView) (v instanceof WebView ? v : ((ViewGroup) v).getChildAt(0));
		assertEquals("file:///android_asset/error.html", shadowOf(page).getLastLoadedUrl());
		assertSame(helper, shadowOf(page).getJavascriptInterface("errHelper"));
		helper.refresh();
		// The reload from refresh is not immediate; 300 ms lets it reach the page.
		AppHost.idle(300);
		assertEquals(failed, AppHost.pageUrl(a));
	}
}
