/*
 * Exposes audio playback to web pages as the JavaScript bridge named "audio", forwarding calls to
 * an AudioPanel built in the constructor. Most panel commands are posted to the UI thread and
 * check mAudioPanel again inside the runnable, because onDestroy sets it to null. Several display
 * commands are also dropped until the panel reports its attributes set once. A CallStateListener
 * fore-pauses playback on ringing or off-hook and resumes it on idle. An exit listener stops the
 * shared AudioPlayer.
 */
package com.obvanex.appcloud.core.appui.api;

import android.content.Context;
import android.content.Intent;
import android.telephony.PhoneStateListener;
import android.telephony.TelephonyManager;
import android.util.Log;
import android.webkit.JavascriptInterface;
import android.webkit.WebView;
import android.widget.Toast;

import com.obvanex.appcloud.activity.AppcloudActivity;
import com.obvanex.appcloud.app_imusicapp4038.WacoApplication;
import com.obvanex.appcloud.core.appui.AudioPanel;
import com.obvanex.appcloud.core.appui.clazz.UiInterface;
import com.obvanex.appcloud.core.appui.clazz.lyric.SongItem;
import com.obvanex.appcloud.core.listeners.lifecycle.ActivityExitListener;
import com.obvanex.appcloud.multimedia.AudioPlayer;
import com.obvanex.appcloud.multimedia.PlaylistManager;
import com.obvanex.appcloud.node.FileStore;
import com.obvanex.appcloud.node.JsonUtil;

import org.json.JSONArray;
import org.json.JSONObject;

public class Audio_API extends ApiBase {

	/**
	 * Creates the panel, subscribes to call-state changes and registers an exit listener that
	 * stops the shared AudioPlayer; onDestroy later undoes the call-state subscription.
	 */
	public Audio_API(AppcloudActivity mActivity) {
		super(mActivity);
		mAudioPanel = new AudioPanel(mActivity);
		telephonyManager = (TelephonyManager) WacoApplication.getInstance().getSystemService(Context.TELEPHONY_SERVICE);
		// callStateListener is already set here although it is declared below, since field
		// initializers run before the constructor body.
		telephonyManager.listen(callStateListener, PhoneStateListener.LISTEN_CALL_STATE);
		mActivity.layoutManager.exitNotifier.addExitListener(new ActivityExitListener() {
			@Override
			public void onExit(AppcloudActivity activity) {
				Log.d(TAG, "exit system stop muisc 1");
				AudioPlayer.getInstance(activity).stop(); // its notification goes with it
			}
		});
		
	}

	public AudioPanel  mAudioPanel;
	TelephonyManager   telephonyManager;
	/**
	 * The same instance must be passed to listen with LISTEN_NONE in onDestroy to unsubscribe.
	 */
	private final CallStateListener callStateListener = new CallStateListener();
	public static String TAG            = "Audio_API";
	public static String INTERFACE_NAME = "audio";

	public UiInterface getInheritInterface(WebView newWebview) {
		return null;
	}

	public UiInterface getNewInterface(WebView newWebview) {
		return null;
	}

	@Override
	public String getInterfaceName() {
		return INTERFACE_NAME;
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		if (null != mAudioPanel) {
			mAudioPanel.onActivityResult();
		}
	}


	@JavascriptInterface
	public void setDuration(final int duration) {
		// Commands like this one are ignored until the panel reports its attributes set once. The
		// posted runnable checks mAudioPanel again because onDestroy may have cleared it before
		// the runnable runs.
		if (mAudioPanel.isAttributeSetOnce()) {
			mActivity.runOnUiThread(new Runnable() {
				@Override
				public void run() {
					if (mAudioPanel != null) {
						mAudioPanel.setDuration(duration);
					}
				}
			});
		}
	}

	@JavascriptInterface
	public void expand() {
		if (mAudioPanel.isAttributeSetOnce()) {
			mActivity.runOnUiThread(new Runnable() {
				@Override
				public void run() {
					if (mAudioPanel != null) {
						mAudioPanel.expand();
					}
				}
			});
		}
	}

	@JavascriptInterface
	public void pucker() {
		if (mAudioPanel.isAttributeSetOnce()) {
			mActivity.runOnUiThread(new Runnable() {
				@Override
				public void run() {
					if (mAudioPanel != null) {
						mAudioPanel.pucker();
					}
				}
			});
		}
	}

	/**
	 * 添加界面控制
	 * 
	 * @param status 播放状态 0:播放完成，1播放中，-1播放错误 -2没有播放列表
	 */
	@JavascriptInterface
	public void setStatus(final int status) {
		if (mAudioPanel.isAttributeSetOnce()) {
			mActivity.runOnUiThread(new Runnable() {
				@Override
				public void run() {
					if (mAudioPanel != null) {
						mAudioPanel.setStatus(status);
					}
				}
			});
		}
	}

	@JavascriptInterface
	public void MiniMusic() {
		Log.i(TAG, "request node : open music -------------------");
		// Unlike most commands, this runs directly on the calling bridge thread instead of being
		// posted to the UI thread.
		mAudioPanel.showMiniMusic();
	}

	/**
	 * 设置歌曲信息
	 * 
	 * @param title 歌名
	 * @param artist 歌手
	 * @param album 专辑
	 * @param imageUrl 图片路径
	 * @param lyricUrl 歌词路径
	 */
	@JavascriptInterface
	public void setSongInfo(final String title, final String artist, final String album, final String imageUrl,
	        final String lyricUrl) {
		if (mAudioPanel.isAttributeSetOnce()) {
			mActivity.runOnUiThread(new Runnable() {
				@Override
				public void run() {

					if (mAudioPanel != null) {
						mAudioPanel.setSongInfo(title, artist, album, imageUrl, lyricUrl);
					}
				}
			});
		}
	}

	/**
	 * 设置播放器样式
	 * 
	 * @param style 样式
	 */
	public void setStyle(final JSONObject style) {
		// A null style, as produced from an unparsable string, is ignored.
		if (style != null) {
			mActivity.runOnUiThread(new Runnable() {
				@Override
				public void run() {

					if (mAudioPanel != null) {
						mAudioPanel.setStyle(style);
					}
				}
			});
		}
	}

	/**
	 * 设置播放器样式
	 * 
	 * @param style 样式（json 字符串）
	 */
	@JavascriptInterface
	public void setStyle(final String style) {
		// Lets pages pass the style as a JSON string; the parsed object goes through the overload
		// above.
		setStyle(JsonUtil.parseObject(style));
	}


	/**
	 * 删除播放列表
	 * 
	 * @param ids 歌曲id（数组）
	 */
	@JavascriptInterface
	public void removePlaylist(final String ids) {
		// Song ids arrive as a JSON array string, and a null parse result skips the call.
		final JSONArray array = JsonUtil.parseArray(ids);
		if (array != null) {
			mActivity.runOnUiThread(new Runnable() {

				@Override
				public void run() {
					if (mAudioPanel != null) {
						mAudioPanel.removePlaylist(array);
					}
				}
			});
		}
	}

	/**
	 * 添加播放曲库信息
	 * 
	 * @param songItems 歌曲信息（数组）
	 */
	@JavascriptInterface
	public void addPlaylist(String songItems) {
		Log.i("temp", "add playlist =" + songItems.toString());
		final JSONArray array = JsonUtil.parseArray(songItems);

		if (array != null && mAudioPanel != null) {

			mActivity.runOnUiThread(new Runnable() {

				@Override
				public void run() {
					if (mAudioPanel != null) {
						mAudioPanel.addPlaylist(array);
					}
				}
			});

		}
	}

	/**
	 * 按位置播放播放曲库信息
	 * 
	 * @param position 位置
	 */
	@JavascriptInterface
	public void playPos(final int position) {
		if (mAudioPanel != null) {
			mActivity.runOnUiThread(new Runnable() {

				@Override
				public void run() {
					if (mAudioPanel != null) {
						mAudioPanel.playPos(position);
					}
				}
			});
		}
	}


	/**
	 * 插队播放
	 * 
	 * @param song 歌曲信息
	 */
	@JavascriptInterface
	public void play(final String song) {
		JSONArray array = JsonUtil.parseArray(song);
		if (array != null && mAudioPanel != null) {
			// Runs on the calling thread. The panel queues the songs with the flag true, and a
			// returned item is recorded as played by its id and name.
			SongItem item = mAudioPanel.playSongs(array, true);
			if (item != null) {
				mActivity.appDataManager.recordPlay(item.getId(), item.getName());
			}
		}
	}

	/**
	 * 下载歌曲
	 * 
	 * @param ids 歌曲id（数组）
	 */
	@JavascriptInterface
	public void download(final String ids) {
		Log.i("temp", "download music = " + ids);
		Log.i("temp", "FileUtils.getSDavailSize(mActivity) =" + FileStore.getSdAvailableSize());
		// When FileStore reports less than 10 units of free storage, the download is refused with
		// a toast.
		if (FileStore.getSdAvailableSize() < 10) {
			Toast.makeText(mActivity, "空间不足", 1200).show();
			return;
		}

		final JSONArray array = JsonUtil.parseArray(ids);

		if (array != null && mAudioPanel != null) {

			mActivity.runOnUiThread(new Runnable() {

				@Override
				public void run() {
					if (mAudioPanel != null) {
						mAudioPanel.download(array);
					}
				}
			});

		}
	}

	/**
	 * 下载当前歌曲
	 */
	@JavascriptInterface
	public void downloadMusic() {
		Log.i("temp", "FileUtils.getSDavailSize(mActivity) =" + FileStore.getSdAvailableSize());
		if (FileStore.getSdAvailableSize() < 10) {
			Toast.makeText(mActivity, "空间不足", 1200).show();
			return;
		}
		// The current item is read now, before posting; when nothing is current it is null and
		// nothing is downloaded.
		final SongItem item = AudioPlayer.getInstance(mActivity).currentItem;
		mActivity.runOnUiThread(new Runnable() {

			@Override
			public void run() {
				if (item != null) {
					mActivity.controller.downloadManager.download(item, false, 1);
				}
			}
		});
	}

	/**
	 * 设置播放曲库信息
	 * 
	 * @param songItems 歌曲信息（数组）
	 */
	public void setPlaylistAuto(final JSONArray songItems) {
		// The two JSONArray variants differ only in playNow: false here, true in setPlaylist.
		setPlaylistInternal(songItems, false);
	}

	/**
	 * 设置播放曲库信息
	 * 
	 * @param songItems 歌曲信息（数组）
	 */
	public void setPlaylist(final JSONArray songItems) {
		setPlaylistInternal(songItems, true);
	}

	/**
	 * 设置播放曲库信息
	 * 
	 * @param songItems 歌曲信息（数组）
	 */
	private void setPlaylistInternal(final JSONArray songItems, final boolean playNow) {

		if (songItems != null && mAudioPanel != null) {

			mActivity.runOnUiThread(new Runnable() {

				@Override
				public void run() {
					if (mAudioPanel != null) {
						mAudioPanel.setPlaylist(songItems, playNow);
					}
				}
			});

		}
	}

	@JavascriptInterface
	public void setPlaylistAuto(String songItems) {
		// Only the String variants are exposed to pages; they parse the text and delegate to the
		// JSONArray versions with the same playNow flag.
		setPlaylistInternal(songItems, false);
	}

	/**
	 * 设置播放曲库信息
	 * 
	 * @param songItems 歌曲信息
	 */
	@JavascriptInterface
	public void setPlaylist(String songItems) {
		setPlaylistInternal(songItems, true);
	}

	/**
	 * 设置播放曲库信息
	 * 
	 * @param songItems 歌曲信息
	 */
	private void setPlaylistInternal(String songItems, boolean playNow) {
		setPlaylistInternal(JsonUtil.parseArray(songItems), playNow);
	}

	/**
	 * 清除播放曲库信息
	 */
	@JavascriptInterface
	public void clearPlaylist() {
		if (mAudioPanel != null) {
			mActivity.runOnUiThread(new Runnable() {

				@Override
				public void run() {
					if (mAudioPanel != null) {
						mAudioPanel.clearPlaylist();
					}
				}
			});
		}
	}

	/**
	 * 播放
	 */
	@JavascriptInterface
	public void play() {
		if (mAudioPanel != null) {
			mActivity.runOnUiThread(new Runnable() {

				@Override
				public void run() {
					
					if (mAudioPanel != null) {
						mAudioPanel.play();
					}
				}
			});
		}
	}

	@JavascriptInterface
	public void forePause() {
		mActivity.runOnUiThread(new Runnable() {

			@Override
			public void run() {
				if (mAudioPanel != null) {
					mAudioPanel.forePause();
				}
			}
		});
	}

	/**
	 * 暂停
	 */
	@JavascriptInterface
	public void pause() {
		mActivity.runOnUiThread(new Runnable() {

			@Override
			public void run() {
				if (mAudioPanel != null) {
					mAudioPanel.pause();
				}
			}
		});

	}

	/**
	 * 停止
	 */
	@JavascriptInterface
	public void stop() {
		if (mAudioPanel != null) {
			mActivity.runOnUiThread(new Runnable() {

				@Override
				public void run() {
					if (mAudioPanel != null) {
						mAudioPanel.stop();
					}
				}
			});
		}
	}

	/**
	 * 重新开始播放:重头开始播放参数：0,1,-1
	 */
	@JavascriptInterface
	public void restart() {
		mActivity.runOnUiThread(new Runnable() {

			@Override
			public void run() {
				if (mAudioPanel != null) {
					mAudioPanel.restart();
				}
			}
		});
	}

	/**
	 * 下一首
	 */
	@JavascriptInterface
	public void next() {
		mActivity.runOnUiThread(new Runnable() {

			@Override
			public void run() {
				if (mAudioPanel != null) {
					mAudioPanel.next();
				}
			}
		});
	}

	/**
	 * 查询是已经存在音乐组建，有返回true，没有返回false
	 */
	@JavascriptInterface
	public boolean isAttributeSetOnce() {
		// These queries return fallback values once onDestroy has cleared the panel: false, -1,
		// null or STATE_IDLE.
		return mAudioPanel == null ? false : mAudioPanel.isAttributeSetOnce();
	}

	/**
	 * 查询是否显示，现实返回true，没有返回false
	 */
	@JavascriptInterface
	public boolean isShowing() {
		return mAudioPanel == null ? false : mAudioPanel.isShowing();
	}

	/**
	 * 查询曲库的大小
	 */
	@JavascriptInterface
	public int getPlaylistSize() {
		// Reads the PlaylistManager singleton directly, so it still answers after the panel is
		// gone.
		return PlaylistManager.getInstance().getPlaylist().size();
	}

	@Override
	public void onDestroy(AppcloudActivity mActivity) {
		super.onDestroy(mActivity);
		// Unsubscribing first stops call events from reaching a panel being torn down. Nulling
		// mAudioPanel afterwards sends pending runnables and queries down their null paths.
		telephonyManager.listen(callStateListener, PhoneStateListener.LISTEN_NONE);
		if (mAudioPanel != null) {
			mAudioPanel.onDestroy(mActivity);
		}
		mAudioPanel = null;
	}

	/**
	 * 是否正在播放音乐，返回true/false
	 */
	@JavascriptInterface
	public boolean isPlaying() {
		return mAudioPanel == null ? false : mAudioPanel.isPlaying();
	}

	/**
	 * 当前播放音乐的位置，返回position
	 */
	@JavascriptInterface
	public int getPlayPosition() {
		return mAudioPanel == null ? -1 : mAudioPanel.getPlayPosition();
	}

	/**
	 * 当前播放音乐的信息，返回SongItem
	 */
	@JavascriptInterface
	public SongItem getCurrentItem() {
		return mAudioPanel == null ? null : mAudioPanel.getCurrentItem();
	}

	/**
	 * 当前播放音乐的ID，返回id
	 */
	@JavascriptInterface
	public int getCurrentId() {
		return mAudioPanel == null ? -1 : mAudioPanel.getCurrentId();
	}

	/**
	 * 当前播放状态
	 */
	@JavascriptInterface
	public int getPlayState() {
		return mAudioPanel == null ? AudioPlayer.STATE_IDLE : mAudioPanel.getPlayState();
	}

	/**
	 * Pauses playback while the phone rings or a call is active, and resumes it when the line goes
	 * idle.
	 */
	final class CallStateListener extends PhoneStateListener {

		@Override
		public void onCallStateChanged(int state, String incomingNumber) {
			switch (state) {
				case TelephonyManager.CALL_STATE_IDLE:
					// 挂断
					Log.i(TAG, "CALL_STATE_IDLE");
					// Resumes only when the player's shared state is STATE_FORE_PAUSED; any other
					// state is left as it is.
					if (AudioPlayer.playState == AudioPlayer.STATE_FORE_PAUSED) {
						play();
					}

					break;

				case TelephonyManager.CALL_STATE_OFFHOOK:
					// 拨打
					Log.i(TAG, "CALL_STATE_OFFHOOK");
					// Both off-hook and ringing call forePause, which posts the pause to the UI
					// thread.
					forePause();
					break;
				case TelephonyManager.CALL_STATE_RINGING:
					// 响铃
					Log.i(TAG, "CALL_STATE_RINGING");
					forePause();
					break;
			}
			super.onCallStateChanged(state, incomingNumber);
		}
	};

	/**
	 * 播放悄悄话
	 * 
	 * @param url 悄悄话的资源路径
	 */
	@JavascriptInterface
	public void playWhisper(String url, String closePretab) {
		Log.i("whisper", "call playWhisper:" + url);
		// Whisper audio goes to the controller's whisperPlayer, separate from the panel;
		// stopWhisper pauses that player rather than stopping it.
		this.mActivity.controller.whisperPlayer.play(url, closePretab);
	}

	@JavascriptInterface
	public void stopWhisper() {
		Log.i("whisper", "call stopWhisper:");
		this.mActivity.controller.whisperPlayer.pause();
	}

	@JavascriptInterface
	public void onViewPagerSwitchPos(final int position) {
		// Posted like the other panel commands; the panel call itself takes no position.
		mActivity.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				if (mAudioPanel != null) {
					mAudioPanel.onViewPagerSwitchPos();
				}
			}
		});
	}

	@JavascriptInterface
	public void reDisplay() {
		mActivity.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				if (mAudioPanel != null) {
					mAudioPanel.reDisplay();
				}
			}
		});
	}

};
