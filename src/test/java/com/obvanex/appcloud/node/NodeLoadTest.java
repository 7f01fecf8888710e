/*
 * Checks how page loads fetch the node data that builds the title bar. load resolves a leading
 * slash against the test server, loads the page, idles and returns the title bar texts; cache
 * seeds the node store with a one-view node for a given query. The tests cover a cached node shown
 * before the network one, the cached one kept when the network fails, a newer load cancelling an
 * older one, and the external-link node for foreign hosts. They also cover layouts that load no
 * node, links without a scheme, and the error page when there is no network.
 */
package com.obvanex.appcloud.node;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.net.ConnectivityManager;

import android.view.View;
import android.view.ViewGroup;

import com.obvanex.appcloud.app_imusicapp4038.AppHost;
import com.obvanex.appcloud.app_imusicapp4038.AppMain;
import com.obvanex.appcloud.app_imusicapp4038.AppTest;
import com.obvanex.appcloud.core.appui.beans.NodeBean;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;

public class NodeLoadTest extends AppTest {

	private AppMain a;

	private String load(String url) throws Exception {
		// "/x" becomes the server root plus "x", while any other URL, such as a foreign host,
		// passes through unchanged.
		a.layoutManager.loadPage(url.startsWith("/") ? server.root() + url.substring(1) : url);
		return bar();
	}

	private String bar() throws Exception {
		AppHost.idle(800);
		return AppHost.texts(a.rootLayout.titleBar).toString();
	}

	private int nodeRequests() {
		int n = 0;
		for (String r : server.requests) {
			if (r.startsWith("/node.php")) n++;
		}
		return n;
	}

	private void cache(String params, String title) {
		// The store is keyed by the full node.php URL, so params must match the query the page URL
		// produces plus node=.
		NodeStore.getInstance(a).putNode(new NodeBean(server.root() + "node.php?" + params, "{\"views\":[{\"viewId\":3,\"text\":\"" + title + "\"}]}"));
	}

	/** Cached node at once then the network one; kept when the network fails; a newer load cancels the older. */
	@Test
	public void cacheThenNetworkOneInFlight() throws Exception {
		a = startApp();
		final List<String> renders = new ArrayList<String>();
		((ViewGroup) a.rootLayout.titleBar).setOnHierarchyChangeListener(new ViewGroup.OnHierarchyChangeListener() {
			public void onChildViewAdded(View p, View c) { renders.add(AppHost.texts(c).toString()); }
			public void onChildViewRemoved(View p, View c) {}
		});
		cache("appid=4038&c=1&node=rings", "旧");
		assertEquals("[免流量, 铃声]", load("/rings?appid=4038&c=1"));
		// The cached node renders first, and then the network node replaces it.
		assertEquals("[[旧], [免流量, 铃声]]", renders.toString());
		server.failing.add("/node.php");
		cache("appid=4038&c=2&node=rings", "旧");
		// Set to 1 so the test can show that a failing load of this node leaves the flag
		// untouched.
		a.getSharedPreferences("free_cache", 0).edit().putInt("free_is_open", 1).commit();
		assertEquals("[旧]", load("/rings?appid=4038&c=2"));
		assertEquals(1, a.getSharedPreferences("free_cache", 0).getInt("free_is_open", 0)); // only the focus node sets it
		// With no cached node and a failing network, the default bar shows.
		assertEquals("[爱音乐]", load("/rings?appid=4038&c=3"));
		// title buttons beside their anchors: 4 right of the left one, 5 left of the right one; a border without colours
		NodeStore.getInstance(a).putNode(new NodeBean(server.root() + "node.php?appid=4038&c=5&node=rings", "{\"views\":["
				+ "{\"viewId\":4,\"identifier\":1,\"layout\":1,\"text\":\"左\"},{\"viewId\":5,\"identifier\":1,\"layout\":2,\"text\":\"右\"},"
				+ "{\"viewId\":6,\"identifier\":1,\"layout\":4,\"text\":\"左二\",\"border\":[1,4]},{\"viewId\":7,\"identifier\":1,\"layout\":5,\"text\":\"右二\"}]}"));
		load("/rings?appid=4038&c=5");
		View bar = a.rootLayout.titleBar;
		// Views 4 and 5 are the left and right anchors, and 6 and 7 must sit beside them on the
		// inner side.
		assertTrue(bar.findViewById(6).getLeft() >= bar.findViewById(4).getRight());
		assertTrue(bar.findViewById(7).getRight() <= bar.findViewById(5).getLeft());
		server.failing.clear();
		renders.clear();
		// This load is not idled, so it is still in flight when the next load starts; only one
		// render may follow.
		a.layoutManager.loadPage(server.root() + "rings?appid=4038&c=4");
		assertEquals("[互动, 微博]", load("/interaction?appid=4038&c=4"));
		assertEquals(1, renders.size());
	}

	/** Foreign hosts load the external-link node once in a row, none after a failed render; local layouts load none. */
	@Test
	public void externalLinkAndLocalLayouts() throws Exception {
		a = startApp();
		assertEquals("[外部链接]", load("http://example.org/a?x=1"));
		assertTrue(server.requests.contains("/node.php?x=1&appid=4038&node=externallink"));
		// Of the loads that follow up to example.org/c, only the failing home node request adds to
		// this count. A second foreign host in a row, the asset error page, the layout URL and the
		// foreign host after a failed render request nothing.
		int n = nodeRequests();
		load("http://example.org/b");
		assertEquals("[爱音乐]", load("file:///android_asset/error.html"));
		assertEquals("[爱音乐]", load("layout://default_layout"));
		server.failing.add("/node.php");
		load("/home?appid=4038&e=1");
		server.failing.clear();
		load("http://example.org/c");
		assertEquals(n + 1, nodeRequests());
		assertEquals("[首页]", load("/home?appid=4038&e=2"));
		// After a successful home render, the foreign host loads its node again.
		assertEquals("[外部链接]", load("http://example.org/c"));
	}

	/** A link without a scheme loads normalised with its node; without a network the error page shows instead. */
	@Test
	public void linksNormalisedNoNetworkErrorPage() throws Exception {
		a = startApp();
		String rings = server.root() + "rings?appid=4038";
		assertEquals("[免流量, 铃声]", load(rings.substring("http://".length())));
		assertEquals(rings, AppHost.pageUrl(a));
		// Clearing the active network makes the next load show the error asset without requesting
		// its node.
		shadowOf((ConnectivityManager) a.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
		load("/interaction?appid=4038");
		assertEquals("file:///android_asset/error.html", AppHost.pageUrl(a));
		assertFalse(server.requests.toString().contains("node=interaction"));
	}
}
