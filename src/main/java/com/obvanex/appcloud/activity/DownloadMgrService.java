/*
 * Keeps queues of song downloads (type 1) and video downloads (type 2) that persist between runs,
 * and runs one DownloadTask for each unfinished item. downloadSongs and downloadVideos hold every
 * queued item. They are loaded from the download cache directory in onCreate and saved in cleanUp.
 * The downloading and finished lists split the queued items by state for callers of the static
 * getters. Task progress arrives at taskHandler, which updates a status-bar notification and
 * passes the item index on to the callback handler, and list changes send that handler a what 0
 * message. Clients bind through LocalBinder to reach addDownload, deleteItem and
 * setCallbackHandler.
 */
package com.obvanex.appcloud.activity;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.os.Binder;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.util.Log;
import android.widget.RemoteViews;
import android.widget.Toast;

import com.obvanex.appcloud.app_imusicapp4038.AppMain;
import com.obvanex.appcloud.app_imusicapp4038.R;
import com.obvanex.appcloud.core.appui.beans.DownloadItem;
import com.obvanex.appcloud.core.appui.beans.PlayListItem;
import com.obvanex.appcloud.core.appui.clazz.lyric.SongItem;
import com.obvanex.appcloud.node.AppConfig;
import com.obvanex.appcloud.node.CacheDirUtils;
import com.obvanex.appcloud.node.Constants;
import com.obvanex.appcloud.node.FileStore;
import com.obvanex.appcloud.task.DownloadTask;

import java.util.ArrayList;
import java.util.List;

public class DownloadMgrService extends Service {

	/**
	 * Set only in onDestroy. Once it is true, taskHandler drops every progress message.
	 */
	private boolean paused = false;
	/**
	 * Holds a task from startTask until it completes, is cancelled through cancelTask, or cleanUp
	 * runs. findTask scans it by item equality.
	 */
	private static List<DownloadTask> tasks = new ArrayList<DownloadTask>();
	private NotificationManager notificationManager = null;
	private Context context = this;
	private static List<DownloadItem> downloadingSongs = new ArrayList<DownloadItem>();
	private static List<DownloadItem> downloadingVideos = new ArrayList<DownloadItem>();
	private static List<SongItem> finishedSongs = new ArrayList<SongItem>();
	private static List<PlayListItem> finishedVideos = new ArrayList<PlayListItem>();

	/**
	 * Returns the live static list rather than a copy, so callers see later changes and anything
	 * they change alters service state.
	 */
	public static List<DownloadItem> getDownloadingSongs() {
		return downloadingSongs;
	}

	public static List<DownloadItem> getDownloadingVideos() {
		return downloadingVideos;
	}

	public static List<SongItem> getFinishedSongs() {
		return finishedSongs;
	}

	public static List<PlayListItem> getFinishedVideos() {
		return finishedVideos;
	}

	/**
	 * Stays null until setCallbackHandler is called. It receives what 0 for list changes and what
	 * 1 with the item index in arg1 for progress.
	 */
	private Handler callbackHandler = null;

	/**
	 * The full queue, with items from addDownload inserted at the front. An item's position here
	 * is also its notification id. onCreate replaces the list with the saved one, and cleanUp sets
	 * it to null.
	 */
	private static List<SongItem> downloadSongs = new ArrayList<SongItem>();
	private static List<PlayListItem> downloadVideos = new ArrayList<PlayListItem>();

	private Handler taskHandler = new Handler() {

		@Override
		public final void handleMessage(Message msg) {
			switch (msg.what) {
			case 0:
				if (isPaused())
					return;
				// arg1 picks the list, 1 for songs and 2 for videos. Any other value leaves index
				// at -1, so the message is dropped below.
				int type = msg.arg1;
				int index = -1;
				if (type == 1) {
					SongItem songItem = (SongItem) msg.obj;
					// indexOf matches by equals and searches the full queue, not the downloading
					// list.
					index = downloadSongs.indexOf(songItem);
				} else if (type == 2) {

					PlayListItem videoItem = (PlayListItem) msg.obj;
					index = downloadVideos.indexOf(videoItem);
				}
				if (index < 0)
					return;
				showNotification(index, type);
				if (callbackHandler != null) {
					Message listenerMsg = callbackHandler.obtainMessage(
							1, index, 0);
					callbackHandler.sendMessage(listenerMsg);
				}
				break;

			default:
				break;
			}
		}
	};
	private IBinder binder = new LocalBinder();

	public final class LocalBinder extends Binder {
		public final DownloadMgrService getService() {
			return DownloadMgrService.this;
		}
	}

	// Shows the progress of the item at the given index in the status bar
	private void showNotification(int index, int type) {
		// taskHandler has already dropped negative indexes, and the isEmpty checks return before
		// get is called on an empty list.
		DownloadItem di = null;
		if (type == 1) {
			if (downloadSongs.isEmpty())
				return;
			di = downloadSongs.get(index);
		} else if (type == 2) {
			if (downloadVideos.isEmpty())
				return;
			di = downloadVideos.get(index);
		}
		Notification notification = new Notification();
		RemoteViews rv = new RemoteViews(context.getPackageName(),
				R.layout.download_notification_layout);
		rv.setTextViewText(R.id.download_notification_item_name,di.getTitle()+"-"+di.getArtist());
		// Integer division truncates, so 250 of 400 gives 25000/400 = 62%. A zero total shows "0%"
		// so nothing is divided by zero.
		if(di.getTotalSize()!=0)
			rv.setTextViewText(R.id.download_notification_item_tv,String.valueOf(di.getDownloadedSize()*100/di.getTotalSize())+"%");
		else
			rv.setTextViewText(R.id.download_notification_item_tv,"0%");
		// The total is the bar's maximum and the downloaded size is its progress, so the bar's
		// fill matches the percent text.
		rv.setProgressBar(R.id.download_notification_progressBar1, (int)di.getTotalSize(),(int)di.getDownloadedSize() , false);
		// status: 0 completed, 1 paused, 2 downloading, 3 failed
		switch (di.getStatus()) {
		case DownloadItem.STATUS_DONE:
			rv.setTextViewText(R.id.download_notification_btn_control,"下载完成");
			break;
		case DownloadItem.STATUS_PAUSED:
			rv.setTextViewText(R.id.download_notification_btn_control,"暂停中");
			break;
		case DownloadItem.STATUS_DOWNLOADING:
			rv.setTextViewText(R.id.download_notification_btn_control,"下载中");
			break;
		case DownloadItem.STATUS_FAILED:
			rv.setTextViewText(R.id.download_notification_btn_control,"下载失败");
			break;
		default:
			break;
		}
		Intent intent = new Intent();
		// The class name is built from the runtime package name and AppMain's simple name, not
		// taken from AppMain.class directly.
		intent.setComponent(new ComponentName(context.getPackageName(),context.getPackageName() + "." + AppMain.class.getSimpleName()));
		// CLEAR_TOP with SINGLE_TOP brings an existing AppMain to the front and delivers this
		// intent to it, and NEW_TASK is needed because a service has no task of its own.
		intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_NEW_TASK);
		intent.putExtra("target",Constants.TARGET_DOWNLOAD_MGR);
		AppConfig config = AppConfig.getInstance(context);
		intent.putExtra(Constants.EXTRA_FIND_URL,config.getConfig().get("root_path")+"downloadmgr?appid="+config.getAppId());

		// Every item uses request code 0 and an equal intent, so FLAG_UPDATE_CURRENT gives all
		// notifications one shared PendingIntent.
		PendingIntent contentItent = PendingIntent.getActivity(context, 0,intent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
		notification.contentIntent = contentItent;
		notification.contentView = rv;
		notification.icon = R.drawable.icon;
		notification.when = 0;
		notification.flags = Notification.FLAG_AUTO_CANCEL;
		// The queue index is the notification id, so each progress message replaces the same
		// item's notification in place.
		notificationManager.notify(index, notification);
	}

	@Override
	public void onCreate() {
		Log.i("DownloadMgrService", "onCreate");
		notificationManager = (NotificationManager) context
				.getSystemService(Context.NOTIFICATION_SERVICE);
		// The unchecked cast trusts the saved file. A null result, meaning nothing was saved,
		// keeps the current list.
		List<SongItem> songs = (List<SongItem>) FileStore.loadObject(
				CacheDirUtils.getDir(context, CacheDirUtils.DIR_DOWNLOAD),
				"download_song_list");
		if (songs != null)
			downloadSongs = songs;
		List<PlayListItem> videos = (List<PlayListItem>) FileStore.loadObject(
				CacheDirUtils.getDir(context, CacheDirUtils.DIR_DOWNLOAD),
				"download_video_list");
		if (videos != null)
			downloadVideos = videos;

		Log.i("DownloadMgrService", "items:" + downloadSongs.size()
				+ " video: " + downloadVideos.size());

		// Each restored item reloads its saved state. Any item not marked done restarts at once,
		// and done items go straight to the finished lists.
		for (SongItem item : downloadSongs) {
			item.loadState(context);
			int status = item.getStatus();
			if (status != DownloadItem.STATUS_DONE) {
				startTask(item, 1);
			} else {
				finishedSongs.add(item);
			}
		}
		for (PlayListItem video : downloadVideos) {
			video.loadState(context);
			int status = video.getStatus();
			if (status != DownloadItem.STATUS_DONE) {
				Log.i("DownloadMgrService", "video url : " + video.getUrl());
				startTask(video, 2);
			} else
				finishedVideos.add(video);
		}

		super.onCreate();
	}

	private void startTask(final DownloadItem item, final int type) {
		DownloadTask task = new DownloadTask(item, context, taskHandler, type,
				new DownloadTask.OnCompleteListener() {
					@Override
					public void onComplete(DownloadTask task) {
						// A failed item stays in the downloading list and is not added to the
						// finished lists, but its task is still removed.
						tasks.remove(task);
						if (task.getItem().getStatus() == DownloadItem.STATUS_FAILED) {
							Log.e("DD","失败的情况下不清空");
						} else if (type == 1) {
							downloadingSongs.remove(task.getItem());
							finishedSongs.add((SongItem) task.getItem());
						} else if (type == 2) {
							downloadingVideos.remove(task.getItem());
							finishedVideos.add((PlayListItem) task.getItem());
						}
						notifyListener();
						Log.i("DownloadMgrService", "OnCompleteCallback remove:"
								+ task.getItem().getName());
					}
				});
		// The task is registered before execute so findTask sees it at once. The contains checks
		// stop a restarted item from being listed twice.
		tasks.add(task);
		if (type == 1) {
			if (!downloadingSongs.contains(item)) {
				downloadingSongs.add(item);
			}
		} else if (type == 2) {
			if (!downloadingVideos.contains(item)) {
				downloadingVideos.add(item);
			}
		}
		task.execute();
	}

	@Override
	public IBinder onBind(Intent intent) {
		Log.i("DownloadMgrService", "onBind");
		return binder;
	}

	@Override
	public boolean onUnbind(Intent intent) {
		Log.i("DownloadMgrService", "onUnbind");
		return super.onUnbind(intent);
	}

	@Override
	public void onStart(Intent intent, int startId) {
		Log.i("DownloadMgrService", "onStart");
		super.onStart(intent, startId);
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		Log.i("DownloadMgrService", "onStartCommand");
		return super.onStartCommand(intent, flags, startId);
	}

	@Override
	public void onDestroy() {
		Log.i("DownloadMgrService", "onDestroy");
		// Set before cleanUp so that messages from tasks still running are ignored.
		paused = true;
		cleanUp();
		super.onDestroy();
	}

	/**
	 * Cancels every task and clears the four state lists. It then saves both full queues and sets
	 * them to null, so a second call skips the saving.
	 */
	public static void cleanUp() {
		for (int i = 0; i < tasks.size(); i++) {
			if (tasks.get(i) != null) {
				tasks.get(i).cancel(true);
			}
		}
		tasks.clear();
		downloadingSongs.clear();
		downloadingVideos.clear();
		finishedSongs.clear();
		finishedVideos.clear();
		if (downloadSongs != null) { // an emptied list is saved too
			FileStore.saveObject(downloadSongs, CacheDirUtils.getDirPath(
					Constants.BASE_DIR, CacheDirUtils.DIR_DOWNLOAD),
					"download_song_list");
			downloadSongs = null;
		}
		if (downloadVideos != null) {
			FileStore.saveObject(downloadVideos, CacheDirUtils.getDirPath(
					Constants.BASE_DIR, CacheDirUtils.DIR_DOWNLOAD),
					"download_video_list");
			downloadVideos = null;
		}
		Log.i("DownloadMgrService", "cleanUp");
	}

	public final boolean isPaused() {
		return paused;
	}

	/**
	 * An existing item that is done only shows a toast. An existing item with a task whose status
	 * is downloading returns, with a toast unless silent. A new item is started and inserted at
	 * index 0, shifting every queued index by one, and any other existing item is restarted.
	 */
	public final void addDownload(DownloadItem song, boolean silent, int type) {
		if (song != null) {
			Log.i("DownloadMgrService", "all download song : "
					+ downloadSongs.toString());
			Log.i("DownloadMgrService", "download song : " + song.toString());
			DownloadItem exist = findItem(song, type);
			if (exist != null) {
				if (exist.getStatus() == DownloadItem.STATUS_DONE) {
					Toast.makeText(context, R.string.already_loaded, Toast.LENGTH_SHORT).show();
					return;
				} else if (findTask(exist) != null) {
					if (exist.getStatus() == DownloadItem.STATUS_DOWNLOADING) {
						if (!silent)
							Toast.makeText(context, R.string.in_downloading_list,
									Toast.LENGTH_SHORT).show();
						return;
					}
				}
			}

			if (exist == null) {
				startTask(song, type);
				if (type == 1)
					downloadSongs.add(0, (SongItem) song);
				else if (type == 2)
					downloadVideos.add(0, (PlayListItem) song);

				notifyListener();
			} else {
				startTask(exist, type);
			}
			if (!silent)
			Toast.makeText(context, R.string.add_downloading_list,
					Toast.LENGTH_SHORT).show();

		}

	}

	/**
	 * A linear scan that returns the first task whose item equals the argument, or null if none
	 * does.
	 */
	public static DownloadTask findTask(DownloadItem item) {
		for (int i = 0; i < tasks.size(); i++) {
			if (tasks.get(i).getItem().equals(item)) {
				return tasks.get(i);
			}
		}
		return null;
	}

	/**
	 * Marks the item paused but leaves it in the downloading and queue lists.
	 */
	public static void cancelTask(DownloadTask task) {
		if (task != null) {
			task.cancel(true);
			tasks.remove(task);
			task.getItem().setStatus(DownloadItem.STATUS_PAUSED);
			Log.i("DownloadMgrService", "cancel Task: "
					+ task.getItem().getName());
		}
	}

	/**
	 * Synchronized on the service. It deletes the file, cancels any task, then removes the item
	 * from all three lists of its type. The logged result reflects only the removal from the
	 * queue.
	 */
	public final synchronized void deleteItem(DownloadItem item, int type) {
		DownloadItem exist = findItem(item, type);
		if (exist != null) {
			exist.removeFile(context);
			DownloadTask task = findTask(exist);
			boolean removed = false;
			if (task != null) {
				cancelTask(task);
			}
			if (type == 1) {
				removed = downloadSongs.remove(exist);
				finishedSongs.remove(exist);
				downloadingSongs.remove(exist);
			} else if (type == 2) {
				removed = downloadVideos.remove(exist);
				finishedVideos.remove(exist);
				downloadingVideos.remove(exist);
			}
			notifyListener();
			Log.i("DownloadMgrService", "delete, remove item: " + removed);
		}
	}

	/**
	 * Returns the stored instance that equals the argument, which may be a different object. A
	 * type other than 1 or 2 returns null.
	 */
	private static DownloadItem findItem(DownloadItem item, int type) {
		DownloadItem exist = null;
		if (type == 1) {
			List<SongItem> songs = downloadSongs;
			for (int i = 0; i < songs.size(); i++) {
				if (songs.get(i).equals(item)) {
					exist = songs.get(i);
					break;
				}
			}
		} else if (type == 2) {
			List<PlayListItem> videos = downloadVideos;
			for (int i = 0; i < videos.size(); i++) {
				if (videos.get(i).equals(item)) {
					exist = videos.get(i);
					break;
				}
			}
		}
		return exist;
	}

	public final void notifyListener() {
		if (callbackHandler != null) {
			Message msg = callbackHandler.obtainMessage(
					0, null);
			callbackHandler.sendMessage(msg);
		}
	}

	public final void setCallbackHandler(Handler callbackHandler) {
		this.callbackHandler = callbackHandler;
	}

}
