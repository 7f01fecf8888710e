package com.obvanex.appcloud.app_imusicapp4038;

import android.app.Application;
import android.content.Context;

import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;
import com.obvanex.appcloud.node.CacheDirUtils;

/** The application: reachable statically, with the app-wide set-up (cache root, image loader) done once. */
public class WacoApplication extends Application {

	private static WacoApplication instance;
	private boolean initialized = false;

	public static WacoApplication getInstance() {
		return instance;
	}

	public static Context getAppContext() {
		// Throws NullPointerException if called before onCreate has set instance.
		return instance.getApplicationContext();
	}

	@Override
	public void onCreate() {
		super.onCreate();
		instance = this;
	}

	/** App-wide set-up; runs once however often it is called. */
	public final synchronized void init() {
		if (initialized) {
			return;
		}
		// Set before the work, so a failure below is not tried again on a later call.
		initialized = true;
		// the cache root is also kept in Constants.BASE_DIR for code without a Context
		CacheDirUtils.getRoot(this);
		// Checked first because the image loader is shared by the whole process and may already be
		// set up.
		if (!ImageLoader.getInstance().isInited()) {
			ImageLoader.getInstance().init(ImageLoaderConfiguration.createDefault(this));
		}
	}
}
