package com.obvanex.appcloud.core.layout;

import android.content.Context;

import com.obvanex.appcloud.app_imusicapp4038.WacoApplication;
import com.obvanex.appcloud.core.appui.beans.NodeBean;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;

/**
 * Local layouts: page nodes shipped as assets "layouts/NAME.json", named by "layout://NAME" or by
 * the bare NAME (as "default_layout").
 */
public final class LayoutFileUtil {
	public static final String SCHEME = "layout://";
	public static final String ASSET_DIR = "layouts/";

	private LayoutFileUtil() {
	}

	/** The layout name of a local layout URL or bare name; null for other URLs. */
	static String nameOf(String url) {
		if (url == null) {
			return null;
		}
		String name = url.trim();
		if (name.startsWith(SCHEME)) {
			name = name.substring(SCHEME.length());
		} else if (name.contains(":")) {
			return null;
		}
		// Empty names and names with "/" are refused, so a name never reaches below ASSET_DIR.
		return name.length() == 0 || name.contains("/") ? null : name;
	}

	public static boolean exists(String url) {
		// Reads the whole file just to test that it is there.
		return read(nameOf(url)) != null;
	}

	/** The local layout as a node, or null when there is none. */
	public static NodeBean load(String nameOrUrl) {
		String content = read(nameOf(nameOrUrl));
		// The node keeps the name or URL as given, not the bare name.
		return content == null ? null : new NodeBean(nameOrUrl, content);
	}

	private static String read(String name) {
		if (name == null) {
			return null;
		}
		InputStream in = null;
		try {
			Context context = WacoApplication.getAppContext();
			in = context.getAssets().open(ASSET_DIR + name + ".json");
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			byte[] buf = new byte[4096];
			int n;
			// read returns -1 at end of stream, which ends the loop.
			while ((n = in.read(buf)) > 0) {
				out.write(buf, 0, n);
			}
			return new String(out.toByteArray(), "UTF-8");
		} catch (Exception e) {
			return null;
		} finally {
			if (in != null) {
				try {
					in.close();
				} catch (Exception e) {
					// closed anyway
				}
			}
		}
	}
}
