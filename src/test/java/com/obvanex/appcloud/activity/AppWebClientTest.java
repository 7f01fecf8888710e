/*
 * Drives the client of the app's WebView directly through its callbacks and checks the results
 * against the test server's logs of requests and cookies. It checks that files go through the
 * proxy and the disk cache, and that a broken body is neither retried nor cached. It also checks
 * that pages carry cookies but are not cached, and that the loading bar follows page start and
 * finish. Last, a page that keeps failing leads to the error page and its helper, and that helper
 * is removed again for later remote pages.
 */
package com.obvanex.appcloud.activity;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.provider.Settings;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.CookieManager;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ProgressBar;

import com.obvanex.appcloud.app_imusicapp4038.AppHost;
import com.obvanex.appcloud.app_imusicapp4038.AppMain;
import com.obvanex.appcloud.app_imusicapp4038.AppTest;
import com.obvanex.appcloud.node.CacheDirUtils;
import com.obvanex.appcloud.node.Constants;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStream;
import java.util.Collections;

import org.junit.Test;

public class AppWebClientTest extends AppTest {

	/**
	 * ISO-8859-1 maps each byte to one char, so binary bodies compare exactly and string lengths
	 * equal byte counts.
	 */
	private static String read(WebResourceResponse r) throws Exception {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		InputStream in = r.getData();
		for (int b; (b = in.read()) != -1;) {
			out.write(b);
		}
		return out.toString("ISO-8859-1");
	}

	/** Proxy, disk cache, cookie, loading bar, free order, and the error page after three failed tries. */
	@Test
	public void webResources() throws Exception {
		AppMain a = startApp();
		WebView web = (WebView) a.layoutManager.webviewHolder.getView();
		WebViewClient c = shadowOf(web).getWebViewClient();
		String png = "http://127.0.0.1:1/files/logo.png"; // port 1: reachable only through the proxy
		String first = read(c.shouldInterceptRequest(web, png));
		assertTrue(first.startsWith("\u0089PNG"));
		assertEquals(first, read(c.shouldInterceptRequest(web, png)));
		// The second read came from the disk cache, so the server saw this path only once.
		assertEquals(1, Collections.frequency(server.requests, "/files/logo.png"));
		File dir = new File(CacheDirUtils.getDir(a, CacheDirUtils.WEB_CACHE));
		assertTrue(new File(dir, Constants.toFileName(png)).isFile());
		// a body that breaks off is neither sent twice nor cached
		String cut = "http://127.0.0.1:1/files/cut.png";
		server.breaking.add("/files/cut.png");
		String half = read(c.shouldInterceptRequest(web, cut));
		assertEquals(1, Collections.frequency(server.requests, "/files/cut.png"));
		assertFalse(new File(dir, Constants.toFileName(cut)).exists());
		server.breaking.clear();
		String whole = read(c.shouldInterceptRequest(web, cut));
		// The broken response carried exactly the first half of the whole body.
		assertEquals(whole.substring(0, whole.length() / 2), half);

		String page = server.root() + "rings";
		CookieManager.getInstance().setCookie(page, "sid=7");
		c.onPageStarted(web, page, null);
		View bar = null;
		ViewGroup g = a.rootLayout.contentLayout;
		// Keeps the last ProgressBar among the content layout's children.
		for (int i = 0; i < g.getChildCount(); i++) {
			bar = g.getChildAt(i) instanceof ProgressBar ? g.getChildAt(i) : bar;
		}
		assertEquals(View.VISIBLE, bar.getVisibility());
		assertTrue(read(c.shouldInterceptRequest(web, page)).contains("rings"));
		assertTrue(server.cookies.contains("/rings sid=7"));
		assertFalse(new File(dir, Constants.toFileName(page)).exists());
		// Set before onPageFinished, which reads these preferences and loads the free_order_ct
		// call with the stored phone.
		a.getSharedPreferences("free_cache", 0).edit().putInt("free_is_open", 1).putString("free_phone", "13800000000").commit();
		c.onPageFinished(web, page);
		assertEquals(View.GONE, bar.getVisibility());
		assertEquals("javascript:free_order_ct('13800000000')", AppHost.pageUrl(a));

		String broken = server.root() + "broken";
		server.failing.add("/broken");
		c.onPageStarted(web, broken, null);
		assertEquals(View.GONE, bar.getVisibility());
		read(c.shouldInterceptRequest(web, broken));
		AppHost.idle(300);
		// Three requests are made before the error page shows; the idle time lets the retries run.
		assertEquals(3, Collections.frequency(server.requests, "/broken"));
		assertEquals("file:///android_asset/error.html", AppHost.pageUrl(a));
		AppHost.js(a, "errHelper", "refresh");
		AppHost.idle(300);
		assertEquals(broken, AppHost.pageUrl(a));
		// The refresh reloads the failed URL and sends a request that carries node=broken.
		assertTrue(server.requests.toString().contains("node=broken"));
		AppHost.js(a, "errHelper", "setNetConnect");
		// setNetConnect opens the Wi-Fi settings screen.
		assertEquals(Settings.ACTION_WIFI_SETTINGS, shadowOf(a).getNextStartedActivity().getAction());
		// the error page's helper is not left to the remote pages after it
		c.onPageStarted(web, "file:///android_asset/error.html", null);
		assertNotNull(shadowOf(web).getJavascriptInterface("errHelper"));
		c.onPageStarted(web, page, null);
		assertNull(shadowOf(web).getJavascriptInterface("errHelper"));
	}
}
