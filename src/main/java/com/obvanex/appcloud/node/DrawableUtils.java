package com.obvanex.appcloud.node;

import android.content.Context;
import android.graphics.drawable.Drawable;

/** Bundled drawables looked up by name. */
public final class DrawableUtils {

	private DrawableUtils() {
	}

	/** The app drawable called name (an extension such as ".png" is ignored), or null. */
	public static Drawable getDrawable(Context context, String name) {
		if (name == null) {
			return null;
		}
		String res = name;
		// Folders and every extension are dropped: "img/tab.home.png" becomes "tab".
		int slash = res.lastIndexOf('/');
		if (slash >= 0) {
			res = res.substring(slash + 1);
		}
		int dot = res.indexOf('.');
		if (dot >= 0) {
			res = res.substring(0, dot);
		}
		int id = context.getResources().getIdentifier(res, "drawable", context.getPackageName());
		// getIdentifier gives 0 when the app has no drawable of that name.
		return id == 0 ? null : context.getResources().getDrawable(id);
	}
}
