package com.obvanex.appcloud.core.appui.clazz;

import android.content.Intent;

import com.obvanex.appcloud.activity.AppcloudActivity;

/** An object a page's script reaches by name; the shell passes it activity results and destroy. */
public interface UiInterface {

	/** The JavaScript name the object is registered under on the page web views. */
	String getInterfaceName();

	/**
	 * Results may be passed to every registered object, so each should act only on its own request
	 * codes.
	 */
	void onActivityResult(int requestCode, int resultCode, Intent data);

	void onDestroy(AppcloudActivity activity);
}
