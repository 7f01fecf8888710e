package com.obvanex.appcloud.core.appui.clazz;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.Message;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.obvanex.appcloud.activity.AppcloudActivity;
import com.obvanex.appcloud.activity.BaseActivity;
import com.obvanex.appcloud.activity.DownloadMgrService;
import com.obvanex.appcloud.app_imusicapp4038.AppMain;
import com.obvanex.appcloud.app_imusicapp4038.R;
import com.obvanex.appcloud.core.appui.SplashPage;
import com.obvanex.appcloud.core.appui.UpdateChecker;
import com.obvanex.appcloud.core.appui.WhisperPlayer;
import com.obvanex.appcloud.core.appui.api.Activity_API;
import com.obvanex.appcloud.core.appui.api.ApiBase;
import com.obvanex.appcloud.core.appui.api.Audio_API;
import com.obvanex.appcloud.core.appui.api.LocalPreference_API;
import com.obvanex.appcloud.core.appui.api.UmengShare_API;
import com.obvanex.appcloud.core.appui.beans.DownloadItem;
import com.obvanex.appcloud.core.dialog.DialogHelper;
import com.obvanex.appcloud.core.dialog.ShowDialogPlugin;
import com.obvanex.appcloud.core.dialog.TipPlugin;
import com.obvanex.appcloud.core.listeners.lifecycle.LifecycleDispatcher;
import com.obvanex.appcloud.group.UiStatusReceiver;
import com.obvanex.appcloud.node.Constants;
import com.obvanex.appcloud.node.JsonUtil;
import com.obvanex.appcloud.node.ResourceInitializer;
import com.umeng.analytics.MobclickAgent;

import org.json.JSONObject;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * The shell's UI controller (activity.controller). At the launcher it shows the splash and runs the
 * start-up: resource check, update check, then the theme (global) node whose home page follows;
 * other windows load the theme node at once. It owns the JavaScript APIs registered on the page
 * web views, and the navigator, menu, loading bar, downloads and whisper player of the activity.
 */
public final class UiManager {

	/** Start-up messages: 2 start, 1 resources ready (ResourceInitializer), 0 update check done (UpdateChecker). */
	static final int MSG_UPDATE_DONE = 0;
	static final int MSG_RESOURCES_READY = 1;
	static final int MSG_START = 2;

	/** Name of the DialogHelper interface on the page web views. */
	public static final String DIALOG_INTERFACE = "dialog";

	final AppcloudActivity activity;

	public final PicViewer picViewer = new PicViewer();
	public final Navigator navigator = new Navigator();
	public final MenuPopup popupMenu = new MenuPopup();
	public final LoadingBar loadingView = new LoadingBar();
	/** The splash page and its start-up progress. */
	public final SplashPage progress;
	public final AppInfo appInfo = new AppInfo();
	public final AppManager appManager = new AppManager();
	public final DownloadManager downloadManager = new DownloadManager();
	public final WhisperPlayer whisperPlayer;
	/** Holder of the group (discover) node; the UiStatusReceiver sets itself here. */
	public UiStatusReceiver groupReceiver;
	/** Title given to this window by page.open, shown in its title bar (null: the node's own). */
	public final String windowTitle;

	/**
	 * Insertion order fixes the order APIs are attached, given results and destroyed. A second API
	 * with the same interface name replaces the first.
	 */
	private final Map<String, ApiBase> apis = new LinkedHashMap<String, ApiBase>();
	private final TipPlugin tipPlugin;
	private final ShowDialogPlugin showDialogPlugin;
	private boolean splashShown = false;

	private final Handler handler = new Handler(Looper.getMainLooper()) {
		@Override
		public void handleMessage(Message msg) {
			// Messages that arrive after destroy are dropped so no start-up step runs on a
			// finished activity.
			if (UiManager.this.activity.destroyed) {
				return;
			}
			// Each step is handed this handler to post the next message, so start-up runs in order
			// on the main thread: resources, update check, theme node.
			switch (msg.what) {
			case MSG_START:
				new ResourceInitializer().checkAndStart(UiManager.this.activity, this);
				break;
			case MSG_RESOURCES_READY:
				new UpdateChecker(UiManager.this.activity).checkUpdate(this);
				break;
			case MSG_UPDATE_DONE:
				UiManager.this.activity.networkHelper.loadGlobalNode();
				break;
			default:
				break;
			}
		}
	};

	public UiManager(AppcloudActivity activity) {
		this.activity = activity;
		// Null when the intent carries no title extra.
		this.windowTitle = activity.getIntent().getStringExtra(Constants.KEY_TITLE);
		this.progress = new SplashPage(activity);
		this.whisperPlayer = new WhisperPlayer(activity);
		this.tipPlugin = new TipPlugin(activity);
		this.showDialogPlugin = new ShowDialogPlugin(activity);
		// APIs are added here, before any web view can register them; registerApis attaches
		// whatever is in the map.
		addApi(new Activity_API(activity));
		addApi(new Audio_API(activity));
		addApi(new UmengShare_API(activity));
		addApi(new LocalPreference_API(activity));

		LifecycleDispatcher.LifecycleListener onResume = new LifecycleDispatcher.LifecycleListener() {
			@Override
			public void onEvent(AppcloudActivity a) {
				MobclickAgent.onResume(a);
			}
		};
		activity.rootLayout.layoutManager.resumeCallback.addListener(onResume);
		activity.rootLayout.layoutManager.pauseCallback.addListener(new LifecycleDispatcher.LifecycleListener() {
			@Override
			public void onEvent(AppcloudActivity a) {
				MobclickAgent.onPause(a);
			}
		});
		// Destroy of the layout ties this manager's cleanup to the activity's end.
		activity.rootLayout.layoutManager.destroyCallback.addListener(new LifecycleDispatcher.LifecycleListener() {
			@Override
			public void onEvent(AppcloudActivity a) {
				onDestroy(a);
			}
		});

		// the launcher shows the splash and runs the start-up; other windows need only the theme node
		if (activity instanceof AppMain) {
			progress.showSplash();
			// Marks the splash so that onFirstPage hides it exactly once.
			splashShown = true;
			// Posted rather than called, so the start-up begins after this constructor has
			// returned.
			handler.sendEmptyMessage(MSG_START);
		} else {
			handler.sendEmptyMessage(MSG_UPDATE_DONE);
		}
	}

	private void addApi(ApiBase api) {
		apis.put(api.getInterfaceName(), api);
	}

	/** The API registered under that interface name, or null. */
	public final ApiBase getApi(String name) {
		return apis.get(name);
	}

	/** Registers the APIs and plugins on a page web view. */
	public final void registerApis(WebView webView) {
		for (ApiBase api : apis.values()) {
			api.attachTo(webView);
		}
		// The plugins and the dialog helper go on every page web view after the APIs, under their
		// fixed names.
		webView.addJavascriptInterface(tipPlugin, TipPlugin.name);
		webView.addJavascriptInterface(showDialogPlugin, ShowDialogPlugin.name);
		webView.addJavascriptInterface(DialogHelper.getInstance(activity), DIALOG_INTERFACE);
	}

	/** Called when the first page is requested: the splash goes. */
	public final void onFirstPage() {
		// Only the first call after the splash acts; windows without a splash never reach
		// groupReceiver.
		if (splashShown) {
			splashShown = false;
			progress.hideSplash();
			// groupReceiver must be set before the first page is requested.
			groupReceiver.showGroup(activity.rootLayout.contentLayout);
		}
	}

	public final void onActivityResult(int requestCode, int resultCode, Intent data) {
		for (ApiBase api : apis.values()) {
			api.onActivityResult(requestCode, resultCode, data);
		}
	}

	/** Passes destroy to every API and releases the activity's players and service binding. */
	public final void onDestroy(AppcloudActivity a) {
		// Removed first so queued start-up steps cannot run during or after cleanup.
		handler.removeCallbacksAndMessages(null);
		for (ApiBase api : apis.values()) {
			api.onDestroy(a);
		}
		whisperPlayer.pause();
		downloadManager.unbind();
		popupMenu.dismiss();
	}

	/** Flags for the picture viewer page ("photo" node): single picture, picture index and category. */
	public static final class PicViewer {
		public boolean singlePic;
		public int picIndex = -1;
		public int picCid;

		public final void setViewSinglePicFlag(boolean singlePic) {
			this.singlePic = singlePic;
		}

		public final void setViewPicIndex(int index) {
			this.picIndex = index;
		}

		public final void setViewPicCid(int cid) {
			this.picCid = cid;
		}
	}

	/** Page navigation of this window. */
	public final class Navigator {

		/** BACK: the previous page of the window, or leaves the window from its first page. */
		public final void goBack() {
			// layoutManager.goBack returns false when there is no earlier page in this window.
			if (!activity.layoutManager.goBack()) {
				goBackToWindow();
			}
		}

		/** Leaves this window for the one below it. */
		public final void goBackToWindow() {
			activity.finish();
			// Must follow finish to replace the closing animation with a slide.
			activity.overridePendingTransition(android.R.anim.slide_in_left, android.R.anim.slide_out_right);
		}

		/** Opens {"href", "target"}; a javascript: href runs in the current page. */
		public final void open(String json) {
			JSONObject args = JsonUtil.parseObject(json);
			// No parsable JSON object means nothing opens.
			if (args == null) {
				return;
			}
			activity.appDataManager.openPage(JsonUtil.optString(args, "href", null),
					JsonUtil.optString(args, "target", null));
		}
	}

	/** The MENU key's popup: refresh the page, or exit the app. */
	public final class MenuPopup {
		private PopupWindow popup;

		public final void showPopup() {
			// Built once, on first use, and reused afterwards.
			if (popup == null) {
				LinearLayout list = new LinearLayout(activity);
				list.setOrientation(LinearLayout.VERTICAL);
				list.setBackgroundColor(Color.DKGRAY);
				list.addView(item(R.string.menu_refresh, new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						dismiss();
						activity.layoutManager.reload();
					}
				}));
				list.addView(item(R.string.menu_exit, new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						dismiss();
						appManager.exitApp();
					}
				}));
				// Focusable, with a background set, so touches outside and BACK dismiss it.
				popup = new PopupWindow(list, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT, true);
				popup.setBackgroundDrawable(new ColorDrawable(Color.DKGRAY));
				popup.setOutsideTouchable(true);
			}
			// MENU toggles: pressing it again while the popup is shown hides it.
			if (popup.isShowing()) {
				popup.dismiss();
			} else {
				popup.showAtLocation(activity.rootLayout, Gravity.BOTTOM, 0, 0);
			}
		}

		/**
		 * Does nothing if the popup was never built or is hidden; onDestroy calls it
		 * unconditionally.
		 */
		final void dismiss() {
			if (popup != null && popup.isShowing()) {
				popup.dismiss();
			}
		}

		private TextView item(int text, View.OnClickListener listener) {
			TextView item = new TextView(activity);
			item.setText(text);
			item.setTextColor(Color.WHITE);
			// 18 is in sp, the default unit of setTextSize; the padding below is in raw pixels.
			item.setTextSize(18);
			item.setPadding(30, 24, 30, 24);
			item.setOnClickListener(listener);
			return item;
		}
	}

	/** The page loading indicator at the top of the content area. */
	public final class LoadingBar {
		private ProgressBar bar;

		public final void showLoadingBar() {
			// Created once and added centred to the content layout.
			if (bar == null) {
				bar = new ProgressBar(activity, null, android.R.attr.progressBarStyleSmall);
				FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
						ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.CENTER);
				activity.rootLayout.contentLayout.addView(bar, params);
			}
			// Raised each time so it stays above views added after it.
			bar.bringToFront();
			bar.setVisibility(View.VISIBLE);
		}

		public final void hideLoadingBar() {
			if (bar != null) {
				bar.setVisibility(View.GONE);
			}
		}
	}

	/** The installed app's version. */
	public final class AppInfo {
		public final int getVersionCode() {
			try {
				return activity.getPackageManager().getPackageInfo(activity.getPackageName(), 0).versionCode;
			} catch (PackageManager.NameNotFoundException e) {
				// 0 when the package cannot be found.
				return 0;
			}
		}
	}

	/** Exits the app: tells the exit listeners, then finishes every open activity. */
	public final class AppManager {
		public final void exitApp() {
			// Exit listeners hear of the exit before any activity finishes.
			activity.layoutManager.exitNotifier.notifyExit(activity);
			List<BaseActivity> open = BaseActivity.getOpenActivities();
			// The current activity is added if missing so it is finished too.
			if (!open.contains(activity)) {
				open.add(activity);
			}
			for (BaseActivity a : open) {
				a.finish();
			}
		}
	}

	/** Hands songs and videos to the bound DownloadMgrService (binding it on first use). */
	public final class DownloadManager implements ServiceConnection {
		private DownloadMgrService service;
		private boolean bound;
		/**
		 * Requests made before the service connects, as {item, silent, type}, replayed in order on
		 * connect.
		 */
		private final List<Object[]> pending = new ArrayList<Object[]>();

		/** Downloads item (type 1 song, 2 video); silent adds it without the "added" hint. */
		public final void download(DownloadItem item, boolean silent, int type) {
			// Once connected, requests go straight to the service.
			if (service != null) {
				service.addDownload(item, silent, type);
				return;
			}
			pending.add(new Object[] { item, silent, type });
			if (!bound) {
				Context app = activity.getApplicationContext();
				// Bound on the application context, so the binding is not tied to this activity.
				// If bindService fails, bound stays false and the next download retries.
				bound = app.bindService(new Intent(app, DownloadMgrService.class), this, Context.BIND_AUTO_CREATE);
			}
		}

		@Override
		public void onServiceConnected(ComponentName name, IBinder binder) {
			// A binder of another type is ignored and the queue is kept.
			if (!(binder instanceof DownloadMgrService.LocalBinder)) {
				return;
			}
			service = ((DownloadMgrService.LocalBinder) binder).getService();
			for (Object[] p : pending) {
				// The casts follow the array layout built in download.
				service.addDownload((DownloadItem) p[0], (Boolean) p[1], (Integer) p[2]);
			}
			pending.clear();
		}

		@Override
		public void onServiceDisconnected(ComponentName name) {
			// With BIND_AUTO_CREATE the system reconnects later. Until then bound stays true, so
			// requests queue without a new bind.
			service = null;
		}

		final void unbind() {
			if (bound) {
				// Cleared before unbindService so a second call does nothing.
				bound = false;
				service = null;
				activity.getApplicationContext().unbindService(this);
			}
		}
	}
}
