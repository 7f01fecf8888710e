package com.obvanex.appcloud.node;

import android.graphics.Color;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import com.obvanex.appcloud.activity.AppcloudActivity;
import com.obvanex.appcloud.app_imusicapp4038.R;
import com.obvanex.appcloud.core.appui.beans.NodeBean;
import com.obvanex.appcloud.core.layout.TabButtonView;
import com.obvanex.appcloud.core.listeners.PositionListener;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Applies the theme node and builds the title bar and tab bar of each page node (theme node
 * overlaid with the page node) from TabButtonViews.
 */
public final class NodeRenderer {
	private final AppcloudActivity activity;
	/**
	 * Empty until render runs, so pages rendered earlier get only their own settings.
	 */
	private LayoutConfig theme = new LayoutConfig();
	/** viewId of the tab last tapped, -1 before any tap. */
	private int tappedTabId = -1;
	/**
	 * Cleared and refilled on every build; they hold the buttons currently in the bars.
	 */
	public final List<TabButtonView> titleButtons = new ArrayList<TabButtonView>();
	public final List<TabButtonView> tabButtons = new ArrayList<TabButtonView>();
	/** The bars last built: built again when a screen over them (the player) gives them back. */
	private LayoutConfig shown;

	public NodeRenderer(AppcloudActivity activity) {
		this.activity = activity;
	}

	/** The theme (global) node: app-wide settings and the default bars every page starts from. */
	public final void render(NodeBean bean) {
		JSONObject json = bean == null ? null : JsonUtil.parseObject(bean.getContent());
		// An empty or unparsable theme node changes nothing, and the earlier theme stays.
		if (json == null) {
			return;
		}
		Constants.uiStyle = JsonUtil.optInt(json, "uiStyle", Constants.uiStyle);
		Constants.imageVersion = JsonUtil.optInt(json, "imageVersion", Constants.imageVersion);
		// Missing keys keep the current values. Interaction is on only for the value 1.
		Constants.interactionEnabled = JsonUtil.optInt(json, "interaction", Constants.interactionEnabled ? 1 : 0) == 1;
		theme = parse(json);
		activity.networkHelper.nodeMode = true;
		buildBars(theme);
	}

	/** A page node (null: the theme's bars alone); then tells the waiting listener. */
	public final void renderPage(NodeBean bean) {
		JSONObject json = bean == null ? null : JsonUtil.parseObject(bean.getContent());
		// The page node's sections override the theme key by key. A page can change a theme
		// button's keys through its viewId but cannot drop the button.
		LayoutConfig page = (LayoutConfig) theme.clone();
		if (json != null) {
			LayoutConfig own = parse(json);
			page.header = merge(page.header, own.header);
			page.footer = merge(page.footer, own.footer);
			page.body = merge(page.body, own.body);
			page.sidebar = merge(page.sidebar, own.sidebar);
			for (Map.Entry<Integer, JSONObject> e : own.views.entrySet()) {
				page.views.put(e.getKey(), merge(page.views.get(e.getKey()), e.getValue()));
			}
		}
		buildBars(page);
		// Called even when the page node is missing or unparsable, so the waiting listener is
		// always told.
		activity.networkHelper.notifyFinished();
	}

	/** header, footer, body, sidebar objects and the "views" buttons (array or object) by viewId. */
	static LayoutConfig parse(JSONObject json) {
		LayoutConfig config = new LayoutConfig();
		config.setHeader(JsonUtil.optObject(json, "header"));
		config.setFooter(JsonUtil.optObject(json, "footer"));
		config.setBody(JsonUtil.optObject(json, "body"));
		config.setSidebar(JsonUtil.optObject(json, "sidebar"));
		JSONArray views = JsonUtil.optArrayOrIndexed(json, "views");
		if (views != null) {
			for (int i = 0; i < views.length(); i++) {
				JSONObject view = JsonUtil.getObject(views, i);
				// Buttons without a viewId, or with a negative one, are dropped. A repeated viewId
				// keeps the later button.
				int viewId = JsonUtil.optInt(view, "viewId", -1);
				if (view != null && viewId >= 0) {
					config.views.put(viewId, view);
				}
			}
		}
		return config;
	}

	/** A copy of base with the keys of over put on top. */
	private static JSONObject merge(JSONObject base, JSONObject over) {
		// With no override, base itself is returned, not a copy.
		if (over == null) {
			return base;
		}
		// Copies base through its JSON text so the theme object stays untouched. Keys are replaced
		// whole, not merged in depth: base {"bgColor":"#000","height":48} over {"height":60} gives
		// {"bgColor":"#000","height":60}.
		JSONObject result = JsonUtil.parseObject(base == null ? "{}" : base.toString());
		Iterator<?> keys = over.keys();
		while (keys.hasNext()) {
			String key = (String) keys.next();
			try {
				result.put(key, over.get(key));
			} catch (Exception e) {
				// keys come from a valid object
			}
		}
		return result;
	}

	/** Builds the page's bars again as they were. */
	public final void rebuildBars() {
		if (shown != null) {
			buildBars(shown);
		}
	}

	private void buildBars(LayoutConfig config) {
		// Without a root layout, nothing is built or recorded, so rebuildBars cannot repeat this
		// config.
		if (activity.rootLayout == null) {
			return;
		}
		// Recorded before building so rebuildBars can repeat exactly this config.
		shown = config;
		ViewGroup titleBar = activity.rootLayout.titleBar;
		ViewGroup bottomBar = activity.rootLayout.bottomBar;

		RelativeLayout top = new RelativeLayout(activity);
		top.setId(R.id.top);
		LinearLayout tabs = new LinearLayout(activity);
		tabs.setOrientation(LinearLayout.HORIZONTAL);
		titleButtons.clear();
		tabButtons.clear();

		int leftAnchor = -1, rightAnchor = -1;
		// Buttons are placed in the map's iteration order. That order sets the tab order and which
		// title button anchors the next.
		for (Map.Entry<Integer, JSONObject> e : config.views.entrySet()) {
			final TabButtonView button = new TabButtonView(activity);
			button.parseStyle(e.getValue());
			// a window opened with a title (page.open) shows it in place of the node's centred title
			if (button.style.identifier == 1 && button.style.layout == 3 && activity.controller != null && activity.controller.windowTitle != null) {
				button.style.text = activity.controller.windowTitle;
			}
			if (button.style.identifier == 1) {
				// Anchors must be set before refresh. Each title button sits beside the last left
				// (layout 1 or 4) and right (layout 2 or 5) button placed before it, so side
				// buttons stack outward.
				button.setLeftAnchorId(leftAnchor);
				button.rightAnchorId = rightAnchor;
				button.refresh();
				top.addView(button);
				titleButtons.add(button);
				if (button.style.layout == 1 || button.style.layout == 4) {
					leftAnchor = button.style.viewId;
				} else if (button.style.layout == 2 || button.style.layout == 5) {
					rightAnchor = button.style.viewId;
				}
			} else if (button.style.identifier == Constants.tabBarIdentifier) {
				button.setTapListener(new PositionListener() {
					@Override
					public void onPosition(int viewId) {
						// Remembered so the tapped tab stays active after the bars are rebuilt.
						tappedTabId = viewId;
						for (TabButtonView tab : tabButtons) {
							tab.setActive(tab.style.viewId == viewId);
						}
					}
				});
				button.refresh();
				// Width 0 with weight 1 shares the bar width equally among the tabs.
				tabs.addView(button, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.MATCH_PARENT, 1));
				tabButtons.add(button);
			}
		}
		// Runs after all tabs are added, because it looks through the whole list.
		setActiveTab();

		// Default heights are 48dp for the title bar and 56dp for the tab bar when the node gives
		// no "height".
		applyBar(titleBar, top, config.header, 48, titleButtons.size() > 0);
		applyBar(bottomBar, tabs, config.footer, 56, tabButtons.size() > 0);
	}

	/** The tab showing the current page node is active; the tapped one among several, or kept. */
	private void setActiveTab() {
		String current = activity.networkHelper == null ? null : activity.networkHelper.nodeName;
		int activeId = -1;
		for (TabButtonView tab : tabButtons) {
			if (current != null && current.equals(nodeNameOf(tab.style.href))) {
				// When several tabs show the current node, the tapped one wins; otherwise the
				// first match wins.
				if (activeId == -1 || tab.style.viewId == tappedTabId) {
					activeId = tab.style.viewId;
				}
			}
		}
		if (activeId == -1) {
			// With no match, the tapped tab stays active. Before any tap this is -1, so no tab is
			// active.
			activeId = tappedTabId;
		}
		for (TabButtonView tab : tabButtons) {
			tab.setActive(tab.style.viewId == activeId);
		}
	}

	/** The last path segment of a URL without its query, as NodeProcesser names nodes. */
	static String nodeNameOf(String href) {
		if (href == null) {
			return null;
		}
		String path = href;
		int index = path.indexOf('?');
		if (index >= 0) {
			path = path.substring(0, index);
		}
		index = path.lastIndexOf('/');
		return index >= 0 ? path.substring(index + 1) : path;
	}

	/** Puts the built row into the bar (replacing the last one) with the bar's colour, image, height and visibility. */
	private void applyBar(ViewGroup bar, ViewGroup content, JSONObject style, int defaultHeightDp, boolean hasButtons) {
		if (bar == null) {
			return;
		}
		int color = Constants.parseColor(JsonUtil.optString(style, "bgColor", null));
		// The -2 from parseColor means no colour is set, so the row is transparent.
		content.setBackgroundColor(color == -2 ? Color.TRANSPARENT : color);
		String bgImg = JsonUtil.optString(style, "bgImg", null);
		if (bgImg != null && bgImg.startsWith(Constants.localImagePrefix)) {
			content.setBackgroundDrawable(DrawableUtils.getDrawable(activity, bgImg.substring(Constants.localImagePrefix.length())));
		}
		// Converts dp to px: 48dp at density 2.0 is 96px.
		int height = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, JsonUtil.optInt(style, "height", defaultHeightDp), activity.getResources().getDisplayMetrics());
		// the previous row goes; other views of the bar stay above the new row
		View old = bar.getTag() instanceof View ? (View) bar.getTag() : null;
		// Removed only while still a child of this bar. The new row goes in at index 0, ahead of
		// the bar's other views.
		if (old != null && old.getParent() == bar) {
			bar.removeView(old);
		}
		bar.addView(content, 0, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, height));
		bar.setTag(content);
		// The count includes the new row, so "> 1" means the bar has other views. A null style
		// reads as {}, so "visible" defaults to true.
		boolean visible = (hasButtons || bar.getChildCount() > 1) && JsonUtil.optBoolean(style == null ? new JSONObject() : style, "visible", true);
		bar.setVisibility(visible ? View.VISIBLE : View.GONE);
	}
}
