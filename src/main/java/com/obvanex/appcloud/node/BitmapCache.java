package com.obvanex.appcloud.node;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.LruCache;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

/** Bitmaps keyed by URL: kept in memory and as PNG files in the cache folder, so they outlive the process. */
public final class BitmapCache {

	public static final String DIR_IMAGES = "images";

	private static BitmapCache instance;

	private final Context context;
	private final LruCache<String, Bitmap> memory;

	private BitmapCache(Context context) {
		// The singleton outlives activities, so it keeps the application context.
		this.context = context.getApplicationContext() != null ? context.getApplicationContext() : context;
		// An eighth of the maximum heap in KB, e.g. a 64 MB heap gives 8192 KB.
		int kb = (int) (Runtime.getRuntime().maxMemory() / 1024 / 8);
		memory = new LruCache<String, Bitmap>(kb) {
			@Override
			protected int sizeOf(String key, Bitmap value) {
				// Sizes are in KB to match the limit. The minimum of 1 makes even tiny bitmaps
				// count.
				return Math.max(1, value.getByteCount() / 1024);
			}
		};
	}

	/**
	 * synchronized so two threads cannot create two caches. Only the first caller's context is
	 * used.
	 */
	public static synchronized BitmapCache getInstance(Context context) {
		if (instance == null) {
			instance = new BitmapCache(context);
		}
		return instance;
	}

	private File fileFor(String key) {
		return new File(CacheDirUtils.getDir(context, DIR_IMAGES), Constants.toFileName(key));
	}

	/** The bitmap for key, from memory or disk; null when not cached. */
	public Bitmap get(String key) {
		if (key == null) {
			return null;
		}
		Bitmap bitmap = memory.get(key);
		if (bitmap == null) {
			File f = fileFor(key);
			if (f.isFile()) {
				bitmap = BitmapFactory.decodeFile(f.getAbsolutePath());
				if (bitmap != null) {
					// A disk hit goes into memory even when it was put with inMemory false.
					memory.put(key, bitmap);
				}
			}
		}
		return bitmap;
	}

	/** Keeps the bitmap under key in memory and on disk; a null bitmap is ignored. */
	public void put(String key, Bitmap bitmap) {
		put(key, bitmap, true);
	}

	/** Keeps the bitmap under key on disk, and in memory when inMemory; a null bitmap is ignored. */
	public void put(String key, Bitmap bitmap, boolean inMemory) {
		if (key == null || bitmap == null) {
			return;
		}
		if (inMemory) {
			memory.put(key, bitmap);
		}
		// written beside the cache file and then renamed, so that get on another thread never reads
		// a half-written file
		File file = fileFor(key);
		FileOutputStream out = null;
		try {
			// The temp file is made in the cache folder itself, so the rename stays on one file
			// system.
			File part = File.createTempFile("part", null, file.getParentFile());
			out = new FileOutputStream(part);
			bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
			out.close();
			out = null;
			part.renameTo(file);
		} catch (IOException e) {
			e.printStackTrace();
		} finally {
			if (out != null) {
				try {
					out.close();
				} catch (IOException e) {
					// nothing left to do
				}
			}
		}
	}

	/** True when key is cached in memory or on disk. */
	public boolean hasCache(String key) {
		return key != null && (memory.get(key) != null || fileFor(key).isFile());
	}
}
