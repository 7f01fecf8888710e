package com.obvanex.appcloud.node;

import android.content.Context;
import android.os.Environment;

import com.obvanex.appcloud.core.appui.beans.MusicInfo;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/** The app's cache root (on external storage when mounted) and its sub-directories. */
public final class CacheDirUtils {

	public static final String DIR_TEMP = "temp";
	public static final String DIR_RES = "res";
	public static final String DIR_CACHE = "cache";
	public static final String DIR_DOWNLOAD = "download";
	public static final String MUSIC_DIR = "music";
	public static final String WEB_CACHE = "webcache";
	/** The cut-ring folder: cut segments are written, checked and listed here. */
	public static final String DIR_RING = "ring";

	private CacheDirUtils() {
	}

	/** The cache root; also kept in Constants.BASE_DIR for code without a Context. */
	public static String getRoot(Context context) {
		File root;
		// With storage mounted, the root is a folder named after the package on external storage;
		// otherwise it is the app's internal files folder.
		if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
			root = new File(Environment.getExternalStorageDirectory(), context.getPackageName());
		} else {
			root = context.getFilesDir();
		}
		if (!root.exists()) {
			root.mkdirs();
		}
		// Every call sets BASE_DIR again, so it follows whichever storage was used last.
		Constants.BASE_DIR = root.getAbsolutePath();
		return Constants.BASE_DIR;
	}

	/** root/sub, created when missing; "" means the root itself. */
	public static String getDir(Context context, String sub) {
		return getDirPath(getRoot(context), sub);
	}

	/** base/sub, created when missing; base is a root path such as Constants.BASE_DIR. */
	public static String getDirPath(String base, String sub) {
		// A null or empty sub gives the base folder itself.
		File dir = (sub == null || sub.length() == 0) ? new File(base) : new File(base, sub);
		if (!dir.exists()) {
			dir.mkdirs();
		}
		return dir.getAbsolutePath();
	}

	/** The rings cut so far: the mp3 files of the folder, newest first; null when it can't be read. */
	public static List<MusicInfo> readRingHistory(String path) {
		File[] files = new File(path).listFiles();
		// listFiles gives null when the path is not a readable directory; an empty folder gives an
		// empty list instead.
		if (files == null) {
			return null;
		}
		Arrays.sort(files, new java.util.Comparator<File>() {
			@Override
			public int compare(File a, File b) {
				// Compares the sign of the long difference instead of casting it to int, which
				// would overflow on gaps above about 24 days. Equal times fall back to name order.
				long d = b.lastModified() - a.lastModified();
				return d > 0 ? 1 : (d < 0 ? -1 : a.getName().compareTo(b.getName()));
			}
		});
		List<MusicInfo> list = new ArrayList<MusicInfo>();
		for (File f : files) {
			String name = f.getName();
			// The extension test ignores case, and folders are skipped.
			if (f.isFile() && name.toLowerCase().endsWith(".mp3")) {
				MusicInfo info = new MusicInfo();
				info.setId(name);
				// Drops the four characters of ".mp3": "bell.MP3" becomes "bell".
				info.setName(name.substring(0, name.length() - 4));
				info.setArtist("");
				info.setUrl(f.getAbsolutePath());
				list.add(info);
			}
		}
		return list;
	}
}
