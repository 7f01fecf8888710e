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
	 * Fetches url (through the configured proxy) into getCachePath()/fileName on the calling thread.
	 * An earlier copy is removed first, so a failed download leaves no file and the reader reports it.
	 */
	public final void download(String url, String fileName, Handler handler) {
		File target = new File(getCachePath(), fileName);
		target.delete();
		byte[] body = HttpHelper.getBytes(context, url);
		if (body != null) {
			FileOutputStream out = null;
			try {
				out = new FileOutputStream(target);
				out.write(body);
			} catch (IOException e) {
				e.printStackTrace();
				// A partly written book is removed, so a write error looks the same as a failed
				// fetch.
				target.delete();
			} finally {
				if (out != null) {
					try {
						out.close();
					} catch (IOException e) {
						e.printStackTrace();
					}
				}
			}
		}
		if (handler != null) {
			// Message 1 is sent on success and failure alike; only the presence of the file tells
			// them apart.
			handler.sendEmptyMessage(1);
		}
	}
}
