/*
 * Main activity that hosts the layered layout and ties the app's managers and broadcast receivers
 * to its lifecycle. onCreate builds the root layout and creates the cookie sync manager, data
 * manager, UI controller and network helper. It then registers four receivers and reads the launch
 * intent, which sets the start URL and the status-bar and player-fullscreen flags kept in
 * Constants. Resume and pause forward to the layout manager's callbacks and stop or flush cookie
 * syncing, while onDestroy unregisters the receivers, releases the extra layers and clears
 * references. The back and menu keys go to the controller's navigator and popup menu.
 */
package com.obvanex.appcloud.activity;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Rect;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.telephony.TelephonyManager;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.WindowManager;
import android.webkit.CookieSyncManager;

import com.lib.app.core.BackHandler;
import com.umeng.socialize.sso.UMSsoHandler;
import com.obvanex.appcloud.app_imusicapp4038.R;
import com.obvanex.appcloud.app_imusicapp4038.WacoApplication;
import com.obvanex.appcloud.core.appui.api.UmengShare_API;
import com.obvanex.appcloud.core.appui.clazz.UiManager;
import com.obvanex.appcloud.core.dialog.DialogHelper;
import com.obvanex.appcloud.core.layout.LayerIds;
import com.obvanex.appcloud.core.layout.LayoutManager;
import com.obvanex.appcloud.core.listeners.ExitListener;
import com.obvanex.appcloud.group.GroupTabFragment;
import com.obvanex.appcloud.group.UiStatusReceiver;
import com.obvanex.appcloud.multimedia.AudioControlReceiver;
import com.obvanex.appcloud.multimedia.AudioPlayer;
import com.obvanex.appcloud.node.AppDataManager;
import com.obvanex.appcloud.node.AppState;
import com.obvanex.appcloud.node.Constants;
import com.obvanex.appcloud.node.NodeProcesser;

import java.lang.reflect.Field;
import java.lang.reflect.Method;

public class AppcloudActivity extends BaseActivity {

	/**
	 * Self reference, passed to the layout manager's resume and pause callbacks.
	 */
	public AppcloudActivity activity = this;
	public LayoutManager layoutManager;
	/**
	 * Extra layers that may stay null; onDestroy releases each one that is set.
	 */
	public LayoutManager overlayLayer;
	public LayoutManager menuLayer;
	public LayoutManager popupLayer;

	public LayerIds rootLayout;

	public UiManager controller;
	public NodeProcesser networkHelper;
	public boolean showStatusBar = false;
	DownloadAppReceiver downloadReceiver;
	public GroupTabFragment groupTabFragment;
	public AppDataManager appDataManager;
	
	AudioControlReceiver audioReceiver;
	AudioControlReceiver phoneStateReceiver;
	UiStatusReceiver uiStatusReceiver;

	/**
	 * URL from the launch intent's EXTRA_FIND_URL; when it is null the layout manager is given
	 * null and the URL checks are skipped.
	 */
	public String startUrl;

	public String pendingText;

	/**
	 * Set to true in onDestroy after the layout destroy callbacks run; volatile, so a read on
	 * another thread sees the change.
	 */
	public volatile boolean destroyed = false;

	@SuppressLint("NewApi")
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		// Application-wide setup runs before any layout or manager is built.
		WacoApplication.getInstance().init();
		Log.e(TAG, "request node : -------- AppcloudActivity create");

		// From KitKat on, the status bar is drawn translucent over the content.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
			getWindow().setFlags(
					WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS,
					WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
		}
		rootLayout = new LayerIds(this);
		setContentView(rootLayout);
		// Makes this the current activity for code that reaches it through Constants; onResume
		// sets it again.
		Constants.currentActivity = this;
		layoutManager = rootLayout.layoutManager;

		// When Constants.fitsSystemWindows is false only the content layout keeps clear of the
		// system bars, otherwise the whole root does.
		if (!Constants.fitsSystemWindows) {
			rootLayout.contentLayout.setFitsSystemWindows(true);
		} else {
			rootLayout.setFitsSystemWindows(true);
		}

		CookieSyncManager.createInstance(this); // 创建CookieSyncManager和CookieManager，保存Cookie
		appDataManager = new AppDataManager(this);
		controller = new UiManager(this);
		networkHelper = new NodeProcesser(this);

		// Both receivers are AudioControlReceiver: the first takes player status, outgoing calls
		// and the four audio commands, and the second takes phone state changes at the highest
		// priority.
		audioReceiver = new AudioControlReceiver(this);
		IntentFilter filter = new IntentFilter();
		filter.addAction(AudioPlayer.ACTION_STATUS);
		filter.addAction(Intent.ACTION_NEW_OUTGOING_CALL); // 去电
		filter.addAction(Constants.ACTION_AUDIO_PLAY);
		filter.addAction(Constants.ACTION_AUDIO_PAUSE);
		filter.addAction(Constants.ACTION_AUDIO_NEXT);
		filter.addAction(Constants.ACTION_AUDIO_PREVIOUS);
		registerReceiver(audioReceiver, filter);

		// 来电，优先级最高
		phoneStateReceiver = new AudioControlReceiver(this);
		IntentFilter intentFilter = new IntentFilter();
		intentFilter.addAction(TelephonyManager.ACTION_PHONE_STATE_CHANGED);
		intentFilter.setPriority(Integer.MAX_VALUE);
		registerReceiver(phoneStateReceiver, intentFilter);

		// 下载receiver
		downloadReceiver = new DownloadAppReceiver();
		IntentFilter downloadFilter = new IntentFilter();
		downloadFilter.addAction(Constants.ACTION_DOWNLOAD_START);
		downloadFilter.addAction(Constants.ACTION_DOWNLOAD_FINISH);
		registerReceiver(downloadReceiver, downloadFilter);

		// UI Status receiver
		uiStatusReceiver = new UiStatusReceiver(this);
		IntentFilter filterUI = new IntentFilter("com.wocosoft.ui.action.service");
		registerReceiver(uiStatusReceiver, filterUI);

		// Runs last because it uses the controller's picture viewer and the root layout built
		// above.
		initFromIntent();
	}

	/**
	 * Reads the launch intent: first the picture viewer flags, then the start URL, which sets the
	 * status-bar, fullscreen and fits-system-windows flags. For example, with fromMusicPage
	 * already true and the URL '...musicdetails?appid=1&ringid=7', playerFullScreen is set true,
	 * then the ringid match sets showStatusBar and fitsSystemWindows true and playerFullScreen
	 * false. A URL with neither musicdetails?appid= nor musicplayer?appid= clears fromMusicPage
	 * first, so only the else branch can apply.
	 */
	@SuppressLint("NewApi")
	protected void initFromIntent() {
		// 从intent中获取值，判断来自于何方
		controller.picViewer
				.setViewSinglePicFlag(getIntent().getBooleanExtra(Constants.EXTRA_SINGLE_PIC, false));
		controller.picViewer.setViewPicIndex(getIntent().getIntExtra(Constants.EXTRA_PIC_INDEX, -1));
		startUrl = getIntent().getStringExtra(Constants.EXTRA_FIND_URL);

		// The player flags are reset on every launch before the URL adjusts them.
		Constants.playerFullScreen = false;
		Constants.playerShown = false;
		Log.v("Mark", "-------------------------findurl-----" + startUrl);
		if (startUrl != null) {
			if (!startUrl.contains("musicdetails?appid=") && !startUrl.contains("musicplayer?appid=")) {
				Constants.fromMusicPage = false;
				Constants.playerFullScreen = false;
				showStatusBar = true;
			}
			if (Constants.fromMusicPage) {
				Constants.playerFullScreen = true;
				Constants.playerShown = false;
				showStatusBar = false;
				if (startUrl.contains("ringid=")
						|| startUrl.contains("add_comment")) {
					showStatusBar = true;
					Constants.fitsSystemWindows = true;
					Constants.playerFullScreen = false;
					rootLayout.setFitsSystemWindows(true);
				}
			} else {
				// The ringid/add_comment case is handled the same way whether or not the launch
				// came from a music page.
				if (startUrl.contains("ringid=")
						|| startUrl.contains("add_comment")) {
					showStatusBar = true;
					Constants.fitsSystemWindows = true;
					Constants.playerFullScreen = false;
					rootLayout.setFitsSystemWindows(true);
				}
			}
		}

		// 把url赋值到layoutmanager中
		rootLayout.layoutManager.setStartUrl(startUrl);

		// A music player URL hides the main layout manager.
		if (startUrl != null && startUrl.contains("musicplayer?appid")) {
			rootLayout.layoutManager.setVisibility(View.GONE);
		}

		Constants.fullScreenPending = false;
		// Asks for a dark status bar; where the MIUI window API is absent this changes nothing and
		// returns false.
		AppcloudActivity.setStatusBarDarkMode(this, true);
	}

	@Override
	protected void onResume() {
		super.onResume();
		Constants.currentActivity = this;
		// page dialogs show on the window that is shown
		DialogHelper.getInstance(this);
		// Cookie syncing is stopped while the activity is in front and flushed again in onPause.
		CookieSyncManager.getInstance().stopSync();
		layoutManager.resumeCallback.dispatch(activity);
	}

	@Override
	protected void onPause() {
		super.onPause();
		layoutManager.pauseCallback.dispatch(activity);
		CookieSyncManager.getInstance().sync();

	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		if (audioReceiver != null) {
			unregisterReceiver(audioReceiver);
			audioReceiver = null;
		}

		if (phoneStateReceiver != null) {
			unregisterReceiver(phoneStateReceiver);
			phoneStateReceiver = null;
		}

		if (downloadReceiver != null) {
			unregisterReceiver(downloadReceiver);
			downloadReceiver = null;
		}

		if (uiStatusReceiver != null) {
			unregisterReceiver(uiStatusReceiver);
			uiStatusReceiver = null;
		}

		if (overlayLayer != null) {
			overlayLayer.release();
		}
		if (menuLayer != null) {
			menuLayer.release();
		}
		if (popupLayer != null) {
			popupLayer.release();
		}
		// The layout destroy callbacks run while the references are still set; the fields are
		// cleared after.
		layoutManager.destroyCallback.dispatch(this);

		rootLayout = null;
		layoutManager = null;
		destroyed = true;
		overlayLayer = null;
		menuLayer = null;
		popupLayer = null;
		startUrl = null;
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Back and menu are consumed by returning true, so the base class does not handle them;
		// other keys go to the base class.
		boolean bResult = true;
		switch (keyCode) {
		case KeyEvent.KEYCODE_BACK:
			// Back navigates within the app, marks the app inactive and notifies the library
			// BackHandler, instead of finishing the activity.
			controller.navigator.goBack();
			AppState.active = false;
			BackHandler.getInstance().onBackPressed();
			break;
		case KeyEvent.KEYCODE_MENU:
			controller.popupMenu.showPopup();
			break;
		default:
			bResult = super.onKeyDown(keyCode, event);
			break;
		}
		return bResult;
	}
	
	/**
	 * 用户点击返回按钮
	 */
	public final boolean handleBackPress() {
		// Steps back to the previous window in the navigator, then hands the back key to the base
		// class's default handling.
		controller.navigator.goBackToWindow();
		return super.onKeyDown(KeyEvent.KEYCODE_BACK, null);
	}

	public final void finishWithTarget(String target) {
		// Stores the target on the ExitListener singleton before finishing with a slide-out
		// animation.
		ExitListener.getInstance().target = target;
		
		finish();
		overridePendingTransition(android.R.anim.slide_in_left, android.R.anim.slide_out_right);
	}

	@Override
	public void startActivityForResult(Intent intent, int requestCode) {
		super.startActivityForResult(intent, requestCode);
		// Every activity started for a result from here uses the push-left animation.
		overridePendingTransition(R.anim.push_left_in, R.anim.push_left_out);

	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		controller.onActivityResult(requestCode, resultCode, data);
		// Results also go to the SSO handler that the Umeng share controller has registered for
		// this request code, if there is one.
		UMSsoHandler ssoHandler = UmengShare_API.mController.getConfig().getSsoHandler(
				requestCode);
		if (ssoHandler != null) {
			ssoHandler.authorizeCallBack(requestCode, resultCode, data);
		}

	}

	@Override
	public void onWindowFocusChanged(boolean hasFocus) {
		super.onWindowFocusChanged(hasFocus);
		Rect outRect = new Rect();
		getWindow().getDecorView().getWindowVisibleDisplayFrame(outRect);
		int width = outRect.width();

		int height = outRect.height();
	}
	
	public void setPendingText(String pendingText) {
		this.pendingText = pendingText;
	}

	/** Hands a page's return value back to the window that opened this one (extra "return"). */
	public void setReturnValue(String value) {
		setResult(RESULT_OK, new Intent().putExtra("return", value));
	}
	/**
	 * Static handler slot, filled through setMainHandler.
	 */
	public static Handler mainHandler;
	public static void setMainHandler(Handler mainHandler) {
		AppcloudActivity.mainHandler = mainHandler;
	}
	/**
	 * Uses reflection to reach a window method and flag found only on MIUI: setExtraFlags(value,
	 * mask) with the flag as mask sets it for dark mode or clears it with value 0. Any failure,
	 * such as the class not existing, is caught and reported as false.
	 */
	public static boolean setStatusBarDarkMode(Activity activity, boolean darkMode) {

		boolean result = true;
		Class clazz = activity.getWindow().getClass();
		try {
			Class layoutParams = Class
					.forName("android.view.MiuiWindowManager$LayoutParams");
			Field field = layoutParams
					.getField("EXTRA_FLAG_STATUS_BAR_DARK_MODE");
			int darkModeFlag = field.getInt(layoutParams);
			Method setExtraFlags = clazz.getMethod("setExtraFlags", int.class,
					int.class);
			setExtraFlags
					.invoke(activity.getWindow(), darkMode ? darkModeFlag : 0,
							darkModeFlag);
		} catch (Exception e) {
			e.printStackTrace();
			result = false;
		}
		return result;
	}

}
