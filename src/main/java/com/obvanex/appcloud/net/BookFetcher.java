package com.obvanex.appcloud.net;

import android.content.Context;
import android.os.Handler;

import com.obvanex.appcloud.node.CacheDirUtils;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

/** Downloads an e-book into the book cache folder and sends message 1 to the handler when done, on failure too. */
public class BookFetcher {
	/** Sub-folder of the cache root that holds downloaded books. */
	public static final String BOOK_DIR = "book";

	private final Context context;

	public BookFetcher(Context context) {
		this.context = context;
	}

	public final String getCachePath() {
		return CacheDirUtils.getDir(context, BOOK_DIR);
	}

	/**
	 * Fetches url (through the configured proxy) into getCachePath()/fileName, replacing the copy
	 * there only when the download succeeds; runs on the calling thread. Returns whether it succeeded.
	 */
	public final boolean download(String url, String fileName, Handler handler) {
		boolean ok = false;
		File target = new File(getCachePath(), fileName);
		File temp = new File(target.getPath() + ".tmp");
		byte[] body = HttpHelper.getBytes(context, url);
		if (body != null) {
			FileOutputStream out = null;
			try {
				out = new FileOutputStream(temp);
				out.write(body);
				out.close();
				out = null;
				ok = (!target.exists() || target.delete()) && temp.renameTo(target);
			} catch (IOException e) {
				e.printStackTrace();
			} finally {
				if (out != null) {
					try {
						out.close();
					} catch (IOException e) {
						e.printStackTrace();
					}
				}
				temp.delete();
			}
		}
		if (handler != null) {
			handler.sendEmptyMessage(1);
		}
		return ok;
	}
}
