package com.obvanex.appcloud.app_imusicapp4038;

import android.content.Intent;

import com.obvanex.appcloud.activity.AppcloudActivity;
import com.obvanex.appcloud.node.Constants;

/**
 * Launcher: the shell window that shows the splash and runs the start-up. Opened again with extra
 * "target" = TARGET_DOWNLOAD_MGR and a URL (the download notification), it shows that page.
 */
public class AppMain extends AppcloudActivity {

	@Override
	protected void onNewIntent(Intent intent) {
		super.onNewIntent(intent);
		// Keeps getIntent() returning this newest intent instead of the one that started the
		// activity.
		setIntent(intent);
		String url = intent.getStringExtra(Constants.EXTRA_FIND_URL);
		// Only a download-manager intent carrying a URL loads a page; any other just replaces the
		// intent.
		if (Constants.TARGET_DOWNLOAD_MGR.equals(intent.getStringExtra("target")) && url != null) {
			appDataManager.loadUrl(url);
		}
	}
}
