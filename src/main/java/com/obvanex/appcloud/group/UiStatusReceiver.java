package com.obvanex.appcloud.group;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;
import android.view.ViewGroup;

import com.obvanex.appcloud.activity.AppcloudActivity;
import com.obvanex.appcloud.core.appui.beans.NodeBean;
import com.obvanex.appcloud.net.NodeLoader;
import com.obvanex.appcloud.node.AppConfig;
import com.obvanex.appcloud.node.Constants;
import com.obvanex.appcloud.node.NodeStore;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.net.HttpURLConnection;
import java.util.ArrayList;

/**
 * Holds the discover node (the group tabs and the header gallery list), builds the group screen
 * from it and refreshes it when the "com.wocosoft.ui.action.service" broadcast arrives. It is the
 * activity's controller.groupReceiver.
 */
public final class UiStatusReceiver extends BroadcastReceiver {
	public static final String ACTION = "com.wocosoft.ui.action.service";
	/** Message code of GalleryFragment that loads the gallery from objGalleryArray. */
	static final int MSG_LOAD_GALLERY = 7;
	private static final String TAG = "UiStatusReceiver";

	public final ArrayList<TabContent> tabs = new ArrayList<TabContent>();
	public JSONArray objGalleryArray = new JSONArray();
	public TabBarHost tabBarHost;
	private final AppcloudActivity activity;
	private ViewGroup container;
	private String nodeUrl;
	private FragmentBase curFragment;
	private NodeLoader loader;

	public UiStatusReceiver(AppcloudActivity activity) {
		this.activity = activity;
		// Registers itself as the controller's group receiver as it is made.
		activity.controller.groupReceiver = this;
	}

	/** URL of the discover node: the node path with the app id and node=discover. */
	public static String getDiscoverUrl(Context context) {
		AppConfig config = AppConfig.getInstance(context);
		return config.getRawRootPath() + Constants.NODE_URL_PATH + "&appid=" + config.getAppId() + "&node=discover";
	}

	/**
	 * Shows the group screen in the container: built from the discover node's tabs, at once when
	 * the node is held, otherwise once it has loaded.
	 */
	public final void showGroup(ViewGroup container) {
		this.container = container;
		// A frame already built is only shown again, because the tabs and pages are never rebuilt.
		if (tabBarHost != null) {
			tabBarHost.setVisibility(ViewGroup.VISIBLE);
			tabBarHost.bringToFront();
		} else if (!tabs.isEmpty()) {
			buildGroup();
		} else {
			setNodeString(getDiscoverUrl(activity), true);
		}
	}

	/**
	 * Loads the node at url: the cached copy at once, then the network's. With build set the
	 * group screen is built from it once the tabs are known (after showGroup).
	 */
	public final void setNodeString(String url, final boolean build) {
		nodeUrl = url;
		// The cached copy applies first, then the network copy. Only the first of these may build,
		// since tabBarHost is set after that.
		NodeBean cached = NodeStore.getInstance(activity).getNode(url);
		if (cached != null) {
			applyNode(cached.getContent(), build);
		}
		load(url, build, false);
	}

	/** Loads the held node again from the network; the current page reloads if it asks to. */
	public final void refreshNode() {
		if (nodeUrl != null) {
			load(nodeUrl, false, true);
		}
	}

	public final void setCurFragment(FragmentBase fragment) {
		curFragment = fragment;
	}

	/** Tab titles, in tab order. */
	public final ArrayList<String> getTabList() {
		ArrayList<String> titles = new ArrayList<String>();
		for (TabContent tab : tabs) {
			titles.add(tab.getTitle());
		}
		return titles;
	}

	@Override
	public void onReceive(Context context, Intent intent) {
		if (ACTION.equals(intent.getAction())) {
			refreshNode();
		}
	}

	private void load(String url, final boolean build, final boolean refresh) {
		// The older load is cancelled so that a late answer cannot overwrite a newer one.
		if (loader != null) {
			loader.cancel(true);
		}
		loader = new NodeLoader(activity, new NodeLoader.LoadListener() {
			@Override
			public void onLoaded(NodeBean node, int resultCode) {
				// Failed loads, and any load finishing after the activity is destroyed, leave the
				// held node as it is.
				if (resultCode != HttpURLConnection.HTTP_OK || node == null || activity.destroyed) {
					Log.w(TAG, "discover node not loaded: " + resultCode);
					return;
				}
				applyNode(node.getContent(), build);
				if (refresh && curFragment != null && curFragment.isForceRefresh()) {
					curFragment.loadFragment();
				}
			}
		});
		loader.execute(new String[]{url, null});
	}

	/**
	 * Takes the gallery list (and the tabs, until the group is built; its pages stay fixed), then
	 * builds the group or hands the gallery to the page that shows it.
	 */
	private void applyNode(String content, boolean build) {
		String root = AppConfig.getInstance(activity).getRawRootPath();
		try {
			JSONObject json = new JSONObject(content);
			// Tabs are replaced only while no frame exists, so built pages always match the tab
			// list.
			if (tabBarHost == null) {
				tabs.clear();
				JSONArray tabArray = json.optJSONArray("tabs");
				for (int i = 0; tabArray != null && i < tabArray.length(); i++) {
					JSONObject tab = tabArray.getJSONObject(i);
					tabs.add(new TabContent(tab.optString("title"), resolve(root, tab.optString("url"))));
				}
			}
			JSONArray gallery = json.optJSONArray("gallery");
			// A missing gallery becomes an empty array. Its image URLs are rewritten in place to
			// absolute ones.
			objGalleryArray = gallery == null ? new JSONArray() : gallery;
			for (int i = 0; i < objGalleryArray.length(); i++) {
				JSONObject image = objGalleryArray.getJSONObject(i);
				image.put("url", resolve(root, image.optString("url")));
			}
		} catch (JSONException e) {
			Log.w(TAG, "bad discover node: " + e);
			return;
		}
		// Builds only when asked to, with a container and at least one tab. Once built, a new node
		// just reloads the gallery and the current page.
		if (build && tabBarHost == null && container != null && !tabs.isEmpty()) {
			buildGroup();
		} else if (tabBarHost != null) {
			CacheManager.getInstance(activity).send(MSG_LOAD_GALLERY);
			if (curFragment != null) {
				curFragment.loadPage();
			}
		}
	}

	/**
	 * The tab frame goes into the container, then the tab fragment builds the strip and pages;
	 * only over tab 0's own page (a start URL or a home the server moved stays as it is).
	 */
	private void buildGroup() {
		// Callers ensure tabs is not empty. If tab 0 isn't the page shown, tabBarHost stays null,
		// so a later node may still build.
		if (!tabs.get(0).getUrl().equals(activity.rootLayout.layoutManager.pageUrl)) {
			return;
		}
		tabBarHost = new TabBarHost(activity);
		container.addView(tabBarHost, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
				ViewGroup.LayoutParams.MATCH_PARENT));
		activity.groupTabFragment = new GroupTabFragment(tabBarHost);
		activity.groupTabFragment.buildTabs(0);
	}

	private static String resolve(String root, String url) {
		// An empty URL, or one containing "://", stays as it is. Otherwise the URL is appended to
		// root, so "a.json" becomes root + "a.json".
		return url.length() == 0 || url.contains("://") ? url : root + url;
	}
}
