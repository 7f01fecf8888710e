/*
 * Plays the video whose URL comes in the Constants.VIDEO_URL extra, using a VideoFragment placed
 * in the "middle" slot. Back first leaves fullscreen, then goes back through the controller's
 * navigator. Destroying the activity stops and releases the fragment's player. setPendingText
 * swaps in a new video URL and signals mainHandler.
 */
package com.obvanex.appcloud.activity;

import android.os.Bundle;
import android.util.Log;
import android.view.KeyEvent;
import android.view.Window;

import com.obvanex.appcloud.core.fragment.VideoFragment;
import com.obvanex.appcloud.node.Constants;

public class VideoContentActivity extends AppcloudActivity {
	public final int modeOne = 1;
	public final int modeTwo = 2;
	public final int modeThree = 3;
	public final int modeFour = 4;
	public final int modeFive = 5;
	public final int modeSix = 6;

	VideoFragment player;

	// STATUS
	private boolean ready = true;
	private String musicUrl = "";
	private String musicName = "";
	private String musicArtist = "";

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// Requested before super.onCreate, since window features must be set before any content
		// view.
		this.requestWindowFeature(Window.FEATURE_NO_TITLE);
		super.onCreate(savedInstanceState);
		String url = getIntent().getStringExtra(Constants.VIDEO_URL);
		player = new VideoFragment(url);
		fragmentHelper.addFragment("middle", player, "bbb");
	}

	@Override
	protected void onStop() {
		super.onStop();
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			if (player.isFullscreen) {
				player.toggleFullscreen();
			} else {
				controller.navigator.goBackToWindow();
			}
		}
		// Returns false even after handling back, leaving the key event unconsumed.
		return false;
	}

	@Override
	protected void onDestroy() {
		Log.v("Mark",
				"---------------------------------destrioy video activity");
		// The player is released before super.onDestroy and set to null, so a second pass skips
		// it.
		if (player.player != null) {
			Log.v("Mark", "---------------------------------destrioy video");
			player.player.stop();
			player.player.release();
			player.player = null;
		}
		super.onDestroy();
		System.gc();
	}

	@Override
	public final void setPendingText(String pendingText) {
		super.setPendingText(pendingText);
		// The new URL is stored on the fragment, and message 1 is posted to mainHandler.
		player.videoUrl = pendingText;
		this.mainHandler.sendEmptyMessage(1);
	}

}
