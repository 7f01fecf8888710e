package com.obvanex.appcloud.net;

import android.content.Context;
import android.graphics.Bitmap;

import com.obvanex.appcloud.node.BitmapCache;
import com.obvanex.appcloud.node.CacheDirUtils;
import com.obvanex.appcloud.node.Constants;
import com.obvanex.appcloud.node.ImageResizer;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

/**
 * Downloads an image, decodes it (sampled to reqWidth x reqHeight when given), stores it in
 * BitmapCache under its URL and delivers (bitmap, tag); null when the URL is null or the load fails.
 */
public final class ImageLoadTask extends LoadTask {

	private final boolean keepInMemory;
	private final boolean cacheOnly;
	private final int reqWidth;
	private final int reqHeight;

	/**
	 * @param keepInMemory keep the bitmap in the memory cache too (the disk cache always gets it)
	 * @param cacheOnly    answer from BitmapCache only, without going to the network
	 */
	public ImageLoadTask(Context context, Object tag, boolean keepInMemory, boolean cacheOnly,
			HttpHelper.Callback callback) {
		// 0 x 0 means no target size.
		this(context, tag, keepInMemory, 0, 0, cacheOnly, callback);
	}

	public ImageLoadTask(Context context, Object tag, boolean keepInMemory, int reqWidth, int reqHeight,
			boolean cacheOnly, HttpHelper.Callback callback) {
		super(context, tag, callback);
		this.keepInMemory = keepInMemory;
		this.cacheOnly = cacheOnly;
		this.reqWidth = reqWidth;
		this.reqHeight = reqHeight;
	}

	@Override
	protected Object doInBackground(String... urls) {
		String url = urls == null || urls.length == 0 ? null : urls[0];
		if (url == null || url.length() == 0) {
			return null;
		}
		BitmapCache cache = BitmapCache.getInstance(context);
		if (cacheOnly) {
			// Cache-only loads give null on a miss and never touch the network.
			return cache.get(url);
		}
		byte[] data = HttpHelper.getBytes(context, url);
		// A task cancelled during the download stores nothing.
		if (data == null || isCancelled()) {
			return null;
		}
		// The bytes go to a file because ImageResizer decodes from a path. The name comes from the
		// URL, so loads of different URLs use different files.
		File tmp = new File(CacheDirUtils.getDir(context, CacheDirUtils.DIR_CACHE), Constants.toFileName(url) + ".img");
		FileOutputStream out = null;
		try {
			out = new FileOutputStream(tmp);
			out.write(data);
		} catch (IOException e) {
			e.printStackTrace();
			return null;
		} finally {
			if (out != null) {
				try {
					out.close();
				} catch (IOException e) {
					// nothing left to do
				}
			}
		}
		Bitmap bitmap = ImageResizer.decodeSampledBitmap(tmp.getAbsolutePath(), reqWidth, reqHeight);
		// The temp file is removed whether or not decoding worked. put ignores a null bitmap, and
		// null is delivered.
		tmp.delete();
		cache.put(url, bitmap, keepInMemory);
		return bitmap;
	}
}
