/*
 * Sets a file as the default ringtone, notification or alarm sound by finding or creating its
 * media store row and handing that row's URI to RingtoneManager. The public method picks the
 * column flag, shared folder and success text by type, then branches on the Android version.
 * Before Android 10 the row points at the file's own path. From Android 10 the file is copied into
 * the shared folder through the content resolver. findRow lets both branches reuse an existing row
 * instead of inserting a duplicate.
 */
package com.obvanex.appcloud.node;

import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.provider.MediaStore;
import android.widget.Toast;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Makes an audio file the default ringtone, notification or alarm sound.
 */
public final class RingtoneUtils {

	private RingtoneUtils() {
	}

	/**
	 * Registers the file in the media store as a sound of the given RingtoneManager type (1 ringtone,
	 * 2 notification, 4 alarm), makes it that type's default and shows the outcome in a toast.
	 */
	public static void setRingtone(Context context, int type, String path, String title) {
		File file = new File(path);
		if (!file.exists()) {
			Toast.makeText(context, "铃声文件不存在", Toast.LENGTH_SHORT).show();
			return;
		}
		String flag;
		String folder;
		String done;
		// Any type other than the three listed returns silently, with no toast.
		switch (type) {
		case RingtoneManager.TYPE_RINGTONE:
			flag = MediaStore.Audio.AudioColumns.IS_RINGTONE;
			folder = Environment.DIRECTORY_RINGTONES;
			done = "设置来电铃声成功！";
			break;
		case RingtoneManager.TYPE_NOTIFICATION:
			flag = MediaStore.Audio.AudioColumns.IS_NOTIFICATION;
			folder = Environment.DIRECTORY_NOTIFICATIONS;
			done = "设置通知铃声成功！";
			break;
		case RingtoneManager.TYPE_ALARM:
			flag = MediaStore.Audio.AudioColumns.IS_ALARM;
			folder = Environment.DIRECTORY_ALARMS;
			done = "设置闹钟铃声成功！";
			break;
		default:
			return;
		}
		try {
			ContentValues values = new ContentValues();
			values.put(MediaStore.MediaColumns.TITLE, title);
			values.put(MediaStore.MediaColumns.MIME_TYPE, "audio/mpeg");
			values.put(flag, true);
			// Android 10 and later take the copying branch, and a null URI from either branch
			// means no row could be made.
			Uri uri = Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q ? addShared(context, file, folder, values) : addByPath(context, file, values);
			if (uri == null) {
				Toast.makeText(context, "设置铃声失败", Toast.LENGTH_SHORT).show();
				return;
			}
			// The default is set only after the row exists, because the setting takes the media
			// store URI rather than the file path.
			RingtoneManager.setActualDefaultRingtoneUri(context, type, uri);
			Toast.makeText(context, done, Toast.LENGTH_SHORT).show();
		} catch (SecurityException e) {
			// Changing system sounds needs the WRITE_SETTINGS permission.
			e.printStackTrace();
			Toast.makeText(context, "设置铃声失败", Toast.LENGTH_SHORT).show();
		} catch (IOException e) {
			e.printStackTrace();
			Toast.makeText(context, "设置铃声失败", Toast.LENGTH_SHORT).show();
		}
	}

	/**
	 * Before Android 10: the media store row points at the file itself; an existing row only gets
	 * the flag.
	 */
	private static Uri addByPath(Context context, File file, ContentValues values) {
		ContentResolver resolver = context.getContentResolver();
		Uri contentUri = MediaStore.Audio.Media.getContentUriForPath(file.getAbsolutePath());
		// DATA and SIZE go into values, so they are written on both the update and the insert
		// path.
		values.put(MediaStore.MediaColumns.DATA, file.getAbsolutePath());
		values.put(MediaStore.MediaColumns.SIZE, file.length());
		Uri uri = findRow(resolver, contentUri, MediaStore.MediaColumns.DATA + "=?", new String[] { file.getAbsolutePath() });
		if (uri != null) {
			resolver.update(uri, values, null, null);
			return uri;
		}
		return resolver.insert(contentUri, values);
	}

	/**
	 * Android 10 and later: the sound is copied into the shared folder of its type (Ringtones,
	 * Notifications or Alarms); a copy made before is reused.
	 */
	private static Uri addShared(Context context, File file, String folder, ContentValues values) throws IOException {
		ContentResolver resolver = context.getContentResolver();
		Uri contentUri = MediaStore.Audio.Media.EXTERNAL_CONTENT_URI;
		String relativePath = folder + "/";
		// A row is matched by both file name and folder, so the same file copied for a different
		// type gets its own row.
		Uri uri = findRow(resolver, contentUri, MediaStore.MediaColumns.DISPLAY_NAME + "=? AND "
				+ MediaStore.MediaColumns.RELATIVE_PATH + "=?", new String[] { file.getName(), relativePath });
		if (uri != null) {
			resolver.update(uri, values, null, null);
			return uri;
		}
		// Name and folder are added only for a new row, and an existing row is updated with just
		// the title, MIME type and flag.
		values.put(MediaStore.MediaColumns.DISPLAY_NAME, file.getName());
		values.put(MediaStore.MediaColumns.RELATIVE_PATH, relativePath);
		uri = resolver.insert(contentUri, values);
		if (uri == null) {
			return null;
		}
		InputStream in = new FileInputStream(file);
		OutputStream out = resolver.openOutputStream(uri);
		try {
			// When no stream can be opened, the empty row just inserted is deleted so no entry
			// without content is left.
			if (out == null) {
				resolver.delete(uri, null, null);
				return null;
			}
			byte[] buffer = new byte[8192];
			int n;
			while ((n = in.read(buffer)) != -1) {
				out.write(buffer, 0, n);
			}
		} finally {
			in.close();
			if (out != null) {
				out.close();
			}
		}
		return uri;
	}

	private static Uri findRow(ContentResolver resolver, Uri contentUri, String selection, String[] args) {
		Uri uri = null;
		// Only the id column is read and the first matching row wins; the result is null when
		// nothing matches or the query gives no cursor.
		Cursor cursor = resolver.query(contentUri, new String[] { MediaStore.MediaColumns._ID }, selection, args, null);
		if (cursor != null) {
			if (cursor.moveToFirst()) {
				uri = ContentUris.withAppendedId(contentUri, cursor.getLong(0));
			}
			cursor.close();
		}
		return uri;
	}
}
