package com.obvanex.appcloud.node;

import android.content.Context;
import android.content.res.AssetManager;
import android.os.Environment;
import android.os.StatFs;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.OutputStream;

/** File helpers: text and object files, asset copies and free space. */
public final class FileStore {

	private FileStore() {
	}

	/** Writes text (UTF-8) to dir/name, creating the directory. */
	public static void write(String dir, String name, String text) {
		// Any existing file is overwritten. Failures are only printed, so the caller is not told.
		File d = new File(dir);
		if (!d.exists()) {
			d.mkdirs();
		}
		OutputStream out = null;
		try {
			out = new FileOutputStream(new File(d, name));
			out.write(text.getBytes("UTF-8"));
		} catch (IOException e) {
			e.printStackTrace();
		} finally {
			close(out);
		}
	}

	/** The text (UTF-8) of dir/name, or null when the file is absent or unreadable. */
	public static String read(String dir, String name) {
		File f = new File(dir, name);
		if (!f.isFile()) {
			return null;
		}
		InputStream in = null;
		try {
			in = new FileInputStream(f);
			// The buffer is sized from the file length. The loop reads until the buffer is full
			// because one read may return fewer bytes. If the file shrinks, only the bytes read
			// are decoded.
			byte[] data = new byte[(int) f.length()];
			int off = 0;
			int n;
			while (off < data.length && (n = in.read(data, off, data.length - off)) > 0) {
				off += n;
			}
			return new String(data, 0, off, "UTF-8");
		} catch (IOException e) {
			e.printStackTrace();
			return null;
		} finally {
			close(in);
		}
	}

	/** Deletes a file, or a directory with everything in it. */
	public static void delete(String path) {
		deleteFile(new File(path));
	}

	private static void deleteFile(File f) {
		// Children are deleted first because a folder must be empty before it can be deleted.
		// listFiles is null for plain files. Failed deletes are ignored.
		File[] children = f.listFiles();
		if (children != null) {
			for (File c : children) {
				deleteFile(c);
			}
		}
		f.delete();
	}

	/** Copies an asset file, or an asset folder with its content, to destPath. */
	public static void copyAsset(Context context, String assetPath, String destPath) {
		AssetManager am = context.getAssets();
		try {
			// list() gives an empty array for a file, so a non-empty result means a folder. Asset
			// paths always use "/".
			String[] children = am.list(assetPath);
			if (children != null && children.length > 0) {
				File dir = new File(destPath);
				dir.mkdirs();
				for (String child : children) {
					copyAsset(context, assetPath + "/" + child, destPath + File.separator + child);
				}
				return;
			}
			InputStream in = am.open(assetPath);
			File dest = new File(destPath);
			if (dest.getParentFile() != null) {
				dest.getParentFile().mkdirs();
			}
			// Once the output is open, both streams are closed in the finally block.
			OutputStream out = new FileOutputStream(dest);
			try {
				pipe(in, out);
			} finally {
				close(in);
				close(out);
			}
		} catch (IOException e) {
			// an absent asset (or empty folder) copies nothing
			e.printStackTrace();
		}
	}

	/** Copies src to dst. */
	public static void copy(File src, File dst) throws IOException {
		// Unlike the other helpers here, errors are thrown to the caller.
		if (dst.getParentFile() != null) {
			dst.getParentFile().mkdirs();
		}
		InputStream in = new FileInputStream(src);
		OutputStream out = null;
		try {
			out = new FileOutputStream(dst);
			pipe(in, out);
		} finally {
			close(in);
			close(out);
		}
	}

	/** The app's music folder (CacheDirUtils.MUSIC_DIR). */
	public static String getMusicDir(Context context) {
		return CacheDirUtils.getDir(context, CacheDirUtils.MUSIC_DIR);
	}

	/** Reads a serialized object from dir/name; null when absent or unreadable. */
	public static Object loadObject(String dir, String name) {
		File f = new File(dir, name);
		if (!f.isFile()) {
			return null;
		}
		ObjectInputStream in = null;
		try {
			in = new ObjectInputStream(new FileInputStream(f));
			return in.readObject();
		} catch (Exception e) {
			e.printStackTrace();
			return null;
		} finally {
			close(in);
		}
	}

	/** Serializes obj to dir/name. */
	public static void saveObject(Object obj, String dir, String name) {
		File d = new File(dir);
		if (!d.exists()) {
			d.mkdirs();
		}
		ObjectOutputStream out = null;
		try {
			out = new ObjectOutputStream(new FileOutputStream(new File(d, name)));
			out.writeObject(obj);
		} catch (IOException e) {
			e.printStackTrace();
		} finally {
			close(out);
		}
	}

	/** Free space in MB on external storage (internal storage when none is mounted). */
	public static long getSdAvailableSize() {
		File path = Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())
				? Environment.getExternalStorageDirectory() : Environment.getDataDirectory();
		StatFs stat = new StatFs(path.getPath());
		// Multiplies the longs before dividing, so the result is whole MB rounded down: 1,000,000
		// blocks of 4096 bytes gives 3906.
		return stat.getAvailableBlocksLong() * stat.getBlockSizeLong() / (1024 * 1024);
	}

	/**
	 * Does not close either stream; callers do.
	 */
	private static void pipe(InputStream in, OutputStream out) throws IOException {
		byte[] buf = new byte[8192];
		int n;
		while ((n = in.read(buf)) != -1) {
			out.write(buf, 0, n);
		}
	}

	/**
	 * Null-safe, and close errors are swallowed.
	 */
	static void close(java.io.Closeable c) {
		if (c != null) {
			try {
				c.close();
			} catch (IOException e) {
				// nothing left to do
			}
		}
	}
}
