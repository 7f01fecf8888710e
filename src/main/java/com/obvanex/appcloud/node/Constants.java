package com.obvanex.appcloud.node;

import android.app.Activity;

import java.security.MessageDigest;

/** App-wide keys, paths and the shared UI state of the shell. */
public final class Constants {

	private Constants() {
	}

	// Broadcast actions
	public static final String ACTION_AUDIO_PLAY = "com.obvanex.appcloud.action.AUDIO_PLAY";
	public static final String ACTION_AUDIO_PAUSE = "com.obvanex.appcloud.action.AUDIO_PAUSE";
	public static final String ACTION_AUDIO_NEXT = "com.obvanex.appcloud.action.AUDIO_NEXT";
	public static final String ACTION_AUDIO_PREVIOUS = "com.obvanex.appcloud.action.AUDIO_PREVIOUS";
	public static final String ACTION_DOWNLOAD_START = "com.obvanex.appcloud.action.DOWNLOAD_START";
	public static final String ACTION_DOWNLOAD_FINISH = "com.obvanex.appcloud.action.DOWNLOAD_FINISH";

	// Intent extras and codes
	public static final String EXTRA_FIND_URL = "findurl";
	public static final String EXTRA_SINGLE_PIC = "singlepic";
	public static final String EXTRA_PIC_INDEX = "picindex";
	public static final String VIDEO_URL = "videourl";
	public static final String TARGET_DOWNLOAD_MGR = "downloadmgr";
	public static final String intent_PROVINCE = "province";
	public static final String intent_CITY = "city";
	public static final String intent_COUNTY = "county";
	public static final String intent_CITY_ID = "city_id";
	public static final String intent_COUNTY_ID = "county_id";
	public static final int REQUEST_CODE_SELECT_MUSIC = 0x101;
	public static final String KEY_TITLE = "title";
	public static final String JS_PREFIX = "javascript:";
	/** Window target for ring pages opened from the music actions. */
	public static final String TYPE_RING = "ring";

	// URLs, paths and files
	public static final String CONFIG_FILE = "config.properties";
	public static final String APP_PATH = "node.php?node=global&appid=";
	public static final String NODE_URL_PATH = "node.php?";
	public static final String PIC_CID_PARAM = "cid=";
	public static final String PHOTO_NODE_SUFFIX = "&type=photo";
	/** Prefix of server URLs; root_path is already absolute, so it is empty. */
	public static final String BASE_URL = "";
	/** Cache root directory, set by CacheDirUtils when it first resolves the root. */
	public static String BASE_DIR = null;
	public static final String localImagePrefix = "local://";

	// Shared UI state
	public static Activity currentActivity = null;
	public static boolean fitsSystemWindows = false;
	public static boolean fromMusicPage = false;
	public static boolean playerFullScreen = false;
	public static boolean playerShown = false;
	public static boolean fullScreenPending = false;
	public static boolean pageLoading = false;
	public static boolean nodeReady = false;
	public static boolean pageShown = false;
	public static boolean galleryShown = false;
	public static boolean tabRefresh = false;
	public static boolean freeOrderClicked = false;
	public static boolean showSina = false;
	public static boolean resourceReady = false;
	public static boolean useNewErrorPage = false;
	public static boolean interactionEnabled = true;
	public static int uiStyle = 0;
	public static int imageVersion = 0;
	public static String currentPageName = "";
	public static String currentInteractionUrl = null;
	public static String interactionUrl = null;
	public static String interactionTarget = null;
	/**
	 * Buttons whose style identifier equals this value go into the tab bar; title-bar buttons use
	 * 1.
	 */
	public static int tabBarIdentifier = 2;

	/** Trims the URL, adds "http://" when it has no scheme and escapes spaces. */
	public static String normalizeUrl(String url) {
		if (url == null) {
			return null;
		}
		String result = url.trim();
		if (result.indexOf("://") < 0 && !result.startsWith("file:") && !result.startsWith("javascript:")) {
			result = "http://" + result;
		}
		return result.replace(" ", "%20");
	}

	/** Parses "0xAARRGGBB" (or "#AARRGGBB"); -2 for null or unparsable input. */
	public static int parseColor(String color) {
		if (color == null) {
			return -2;
		}
		String hex = color.trim();
		if (hex.startsWith("0x") || hex.startsWith("0X")) {
			hex = hex.substring(2);
		} else if (hex.startsWith("#")) {
			hex = hex.substring(1);
		}
		// Only 6 or 8 hex digits are accepted, counted after the prefix is stripped.
		if (hex.length() != 6 && hex.length() != 8) {
			return -2;
		}
		try {
			// Parsed as a long because 8 digits with a high first digit overflow int; the cast
			// keeps the low 32 bits.
			long value = Long.parseLong(hex, 16);
			if (hex.length() == 6) {
				// Six digits get full alpha: "#336699" gives 0xFF336699.
				value |= 0xff000000L;
			}
			return (int) value;
		} catch (NumberFormatException e) {
			return -2;
		}
	}

	/** A stable file name for a URL: the MD5 of the URL in hex. */
	public static String toFileName(String url) {
		if (url == null) {
			return null;
		}
		try {
			MessageDigest md = MessageDigest.getInstance("MD5");
			// Hashes the UTF-8 bytes so a URL maps to the same name on every device. The 16 digest
			// bytes give 32 hex characters.
			byte[] digest = md.digest(url.getBytes("UTF-8"));
			StringBuilder sb = new StringBuilder();
			for (int i = 0; i < digest.length; i++) {
				// The mask stops negative bytes from printing as "ffffff..".
				sb.append(String.format("%02x", digest[i] & 0xff));
			}
			return sb.toString();
		} catch (Exception e) {
			// The fallback masks off the sign bit, so the name never starts with '-'.
			return String.valueOf(url.hashCode() & 0x7fffffff);
		}
	}
}
