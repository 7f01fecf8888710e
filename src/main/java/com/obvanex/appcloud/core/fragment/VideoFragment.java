/*
 * Plays one video URL in a SurfaceView above the host activity's web view, with overlay controls
 * and a fullscreen toggle. onCreateView builds the views once, wires the VideoPlayer's error and
 * progress callbacks, and moves the activity's web view into the lower layout. View updates go
 * through two handlers. uiHandler covers playback start, time labels, the loading bar and surface
 * resizing; controlsHandler covers the error toast and hiding the controls. onAttach must run
 * first because it sets activity and registers uiHandler, and every uiHandler message reads
 * surfaceView, which exists only after onCreateView.
 */
package com.obvanex.appcloud.core.fragment;

import android.app.Activity;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import com.obvanex.appcloud.activity.AppcloudActivity;
import com.obvanex.appcloud.activity.VideoContentActivity;
import com.obvanex.appcloud.app_imusicapp4038.R;
import com.obvanex.appcloud.node.AppConfig;
import com.obvanex.appcloud.node.AppSettings;
import com.obvanex.appcloud.node.Constants;
import com.obvanex.appcloud.group.VideoPlayer;

import org.json.JSONObject;

public final class VideoFragment extends BaseFragment implements View.OnClickListener {
    public String videoUrl;
    public VideoPlayer player;
    public SurfaceView surfaceView;
    protected View rootView;
    /**
     * Codes 1, 3, 5, 6 and 7 are handled by uiHandler, and 2 and 4 by controlsHandler. As final
     * int fields with constant initialisers they are valid switch case labels.
     */
    public final int MSG_PLAY = 1;
    public final int MSG_LOAD_ERROR = 2;
    public final int MSG_UPDATE_TIME = 3;
    public final int MSG_HIDE_CONTROLS = 4;
    private RelativeLayout webLayout;
    private RelativeLayout videoLayout;
    /**
     * Written by the progress listener and put on screen by MSG_UPDATE_TIME; totalTime holds the
     * formatted duration.
     */
    private String currentTime;
    private String totalTime;
    public final int MSG_ENTER_FULLSCREEN = 5;
    public final int MSG_EXIT_FULLSCREEN = 6;
    public final int MSG_SHOW_LOADING = 7;
    /**
     * Playback position captured by toggleFullscreen before it requests the new orientation.
     */
    private int lastPosition;
    /**
     * Flips on every toggleFullscreen call, but it does not choose which resize message is sent;
     * webLayout visibility does.
     */
    public boolean isFullscreen = false;
    public Handler uiHandler = new Handler() {
        public final void handleMessage(Message message) {
            // Read before the switch for every message, so any message, even MSG_SHOW_LOADING,
            // needs surfaceView to have been set by onCreateView.
            RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams) VideoFragment.this.surfaceView.getLayoutParams();
            switch (message.what) {
                case MSG_PLAY:
                    // Without a URL or a player the message is dropped, and freeButton keeps its
                    // current visibility.
                    if (VideoFragment.this.videoUrl != null && VideoFragment.this.player != null) {
                        VideoFragment.this.player.play(VideoFragment.this.videoUrl);
                        VideoFragment.this.freeButton.setVisibility(View.GONE);
                        return;
                    }
                    return;
                case MSG_UPDATE_TIME:
                    VideoFragment.this.controls.currentTimeView.setText(VideoFragment.this.currentTime);
                    VideoFragment.this.controls.totalTimeView.setText(VideoFragment.this.totalTime);
                    // A time tick means playback is moving, so the loading bar raised by an IDLE
                    // tick is taken down here.
                    VideoFragment.this.activity.controller.loadingView.hideLoadingBar();
                    return;
                case MSG_ENTER_FULLSCREEN:
                    int videoWidth = VideoFragment.this.player.mediaPlayer.getVideoWidth();
                    int videoHeight = VideoFragment.this.player.mediaPlayer.getVideoHeight();
                    int width = VideoFragment.this.videoLayout.getWidth();
                    int height = VideoFragment.this.videoLayout.getHeight();
                    // Aspect ratios are compared by cross-multiplying rather than dividing.
                    // Example: a 1920x720 video in a 720x405 layout gives 777600 > 518400, so the
                    // video is wider, height becomes 720*720/1920 = 270, and width is then set by
                    // the override below.
                    if (videoWidth * height > width * videoHeight) {
                        layoutParams.height = (videoHeight * width) / videoWidth;
                    } else if (videoWidth * height < width * videoHeight) {
                        layoutParams.height = height;
                        layoutParams.width = (videoWidth * height) / videoHeight;
                    } else {
                        layoutParams.height = height;
                        layoutParams.width = width;
                    }
                    // After rotation the fullscreen width is the former total height; a taller video
                    // keeps the width fitted to its height.
                    if (videoWidth * height >= width * videoHeight) {
                        layoutParams.width = VideoFragment.this.videoLayout.getHeight() + VideoFragment.this.webLayout.getHeight();
                    }
                    VideoFragment.this.surfaceView.setLayoutParams(layoutParams);
                    return;
                case MSG_EXIT_FULLSCREEN:
                    VideoFragment.this.player.mediaPlayer.getVideoWidth();
                    VideoFragment.this.player.mediaPlayer.getVideoHeight();
                    // Makes the surface fill videoLayout as measured now, without regard to the
                    // video's aspect ratio.
                    layoutParams.height = VideoFragment.this.videoLayout.getHeight();
                    layoutParams.width = VideoFragment.this.videoLayout.getWidth();
                    VideoFragment.this.surfaceView.setLayoutParams(layoutParams);
                    return;
                // Posted on an IDLE tick; a later time tick removes any copy still queued before
                // it runs.
                case MSG_SHOW_LOADING:
                    VideoFragment.this.activity.controller.loadingView.showLoadingBar();
                    return;
                default:
                    return;
            }
        }
    };
    public Handler controlsHandler = new Handler() {
        public final void handleMessage(Message message) {
            switch (message.what) {
                // The toast text is a fixed literal. After the toast, the controls are hidden only
                // if the seek bar is on screen; otherwise the handler stops.
                case MSG_LOAD_ERROR:
                    Toast.makeText(VideoFragment.this.activity, "\u8d44\u6e90\u52a0\u8f7d\u51fa\u9519", Toast.LENGTH_SHORT).show();
                    if (!VideoFragment.this.controls.seekBar.isShown()) {
                        return;
                    }
                    break;
                // Queued 4000 ms after progress ticks while the controls are visible, and it
                // always reaches the shared hiding block below.
                case MSG_HIDE_CONTROLS:
                    break;
                default:
                    return;
            }
            VideoFragment.this.controls.playButton.setVisibility(View.GONE);
            VideoFragment.this.controls.switchButton.setVisibility(View.GONE);
            VideoFragment.this.controls.seekBar.setVisibility(View.GONE);
            VideoFragment.this.controls.currentTimeView.setVisibility(View.GONE);
            VideoFragment.this.controls.totalTimeView.setVisibility(View.GONE);
            VideoFragment.this.freeText.setVisibility(View.GONE);
        }
    };
    TextView freeText;
    Button freeButton;

	@Override
    public final void bindData(JSONObject data) {
    }
    
    /**
     * Groups the overlay controls so the handlers and the touch listener can show or hide them as
     * one set; it is filled once in onCreateView.
     */
    public final class ControlHolder {
        Button playButton;
        Button switchButton;
        SeekBar seekBar;
        TextView currentTimeView;
        TextView totalTimeView;
    }
    
    public ControlHolder controls;

    /**
     * The URL is stored as given and used only when uiHandler receives MSG_PLAY.
     */
    public VideoFragment(String videoUrl) {
        this.videoUrl = videoUrl;
    }

    @Override
    public final void onCreate(Bundle bundle) {
        super.onCreate(bundle);
    }

    @Override
	public final View onCreateView(LayoutInflater layoutInflater, final ViewGroup viewGroup, Bundle bundle) {
        // The view tree and all listeners are built on the first call only. Later calls return the
        // cached rootView, so the player and the web view are not set up twice.
        if (this.rootView == null) {
            View view = layoutInflater.inflate(R.layout.cctv, viewGroup, false);
            this.rootView = view;
            this.videoLayout = (RelativeLayout) view.findViewById(R.id.mVideoContent);
            this.webLayout = (RelativeLayout) view.findViewById(R.id.web);
            this.surfaceView = (SurfaceView) view.findViewById(R.id.mSurfaceView);
            freeButton = (Button) view.findViewById(R.id.btn_free);
            freeText = (TextView) view.findViewById(R.id.tv_free);
            freeButton.setOnClickListener(this);
            freeText.setOnClickListener(this);
            controls = new ControlHolder();
            controls.playButton = (Button) view.findViewById(R.id.play_btn);
            controls.switchButton = (Button)view.findViewById(R.id.change);
            controls.seekBar = (SeekBar) view.findViewById(R.id.seekbar);
            controls.currentTimeView = (TextView) view.findViewById(R.id.current);
            controls.totalTimeView = (TextView) view.findViewById(R.id.total);
            RelativeLayout relativeLayout = (RelativeLayout) view.findViewById(R.id.select);
            // Drawable alpha runs from 0 to 255, so 50 leaves the select layout's background
            // mostly transparent.
            relativeLayout.getBackground().setAlpha(50);
            relativeLayout.invalidate();
            this.player = new VideoPlayer(this.surfaceView, controls.seekBar);
            // A load or playback error shows the error toast (message 2).
            this.player.setOnErrorListener(new MediaPlayer.OnErrorListener() {
                public final boolean onError(MediaPlayer mediaPlayer, int what, int extra) {
                    VideoFragment.this.controlsHandler.sendEmptyMessage(MSG_LOAD_ERROR);
                    // Returning true tells MediaPlayer that the error has been handled.
                    return true;
                }
            });
            ViewGroup webViewParent = (ViewGroup) this.activity.layoutManager.getWebView().getParent();
            this.player.setOnProgressListener(new VideoPlayer.ProgressListener() {
                @Override
                public final void onProgress(String s) {
                    // IDLE only asks for the loading bar. Any other string is taken as the
                    // formatted current time.
                    if (s.equalsIgnoreCase("IDLE")) {
                        VideoFragment.this.uiHandler.sendEmptyMessage(MSG_SHOW_LOADING);
                        return;
                    }
                    VideoFragment.this.currentTime = s;
                    // Drops a loading-bar request still in the queue, so an IDLE tick quickly
                    // followed by a time tick does not leave the bar showing.
                    VideoFragment.this.uiHandler.removeMessages(MSG_SHOW_LOADING);
                    VideoFragment.this.uiHandler.sendEmptyMessage(MSG_UPDATE_TIME);
                    VideoFragment.this.totalTime = VideoPlayer.formatTime(VideoFragment.this.player.mediaPlayer.getDuration());
                    // While the controls are visible, every tick queues a hide 4000 ms ahead and,
                    // if the player is playing, sets the pause icon.
                    if (VideoFragment.this.controls.seekBar.isShown()) {
                        VideoFragment.this.controlsHandler.sendEmptyMessageDelayed(MSG_HIDE_CONTROLS, 4000);
                        if (VideoFragment.this.player.isPlaying()) {
                            VideoFragment.this.controls.playButton.setBackgroundResource(R.drawable.mini_pause);
                            return;
                        }
                    }
                }
            });
            // A View can have only one parent, and addView throws if the child already has one, so
            // the shared web view is first detached from its current container.
            if (webViewParent != null) {
                webViewParent.removeView(this.activity.layoutManager.getWebView());
            }
            this.webLayout.addView(this.activity.layoutManager.getWebView());
            controls.playButton.setOnClickListener(new View.OnClickListener() {
                public final void onClick(View view) {
                    // Toggles playback. freeButton is shown only while paused, and MSG_PLAY or
                    // resuming hides it again.
                    if (VideoFragment.this.player.isPlaying()) {
                        VideoFragment.this.player.pause();
                        VideoFragment.this.controls.playButton.setBackgroundResource(R.drawable.audio_play);
                        VideoFragment.this.freeButton.setVisibility(View.VISIBLE);
                        return;
                    }
                    VideoFragment.this.player.start();
                    VideoFragment.this.controls.playButton.setBackgroundResource(R.drawable.audio_pause);
                    VideoFragment.this.freeButton.setVisibility(View.GONE);
                }
            });
            controls.switchButton.setOnClickListener(new View.OnClickListener() {
                public final void onClick(View view) {
                    VideoFragment.this.toggleFullscreen();
                }
            });
            this.surfaceView.setOnTouchListener(new View.OnTouchListener() {
                public final boolean onTouch(View view, MotionEvent motionEvent) {
                    // Tapping the video shows or hides the whole overlay, depending on the seek
                    // bar's visibility. Returning false leaves the touch unconsumed.
                    if (VideoFragment.this.controls.seekBar.getVisibility() == View.VISIBLE) {
                    	VideoFragment.this.controls.playButton.setVisibility(View.GONE);
                    	VideoFragment.this.controls.switchButton.setVisibility(View.GONE);
                    	VideoFragment.this.controls.seekBar.setVisibility(View.GONE);
                    	VideoFragment.this.controls.currentTimeView.setVisibility(View.GONE);
                    	VideoFragment.this.controls.totalTimeView.setVisibility(View.GONE);
                    	VideoFragment.this.freeText.setVisibility(View.GONE);
                        return false;
                    }
                    VideoFragment.this.controls.playButton.setVisibility(View.VISIBLE);
                	VideoFragment.this.controls.switchButton.setVisibility(View.VISIBLE);
                	VideoFragment.this.controls.seekBar.setVisibility(View.VISIBLE);
                	VideoFragment.this.controls.currentTimeView.setVisibility(View.VISIBLE);
                	VideoFragment.this.controls.totalTimeView.setVisibility(View.VISIBLE);
                	VideoFragment.this.freeText.setVisibility(View.VISIBLE);
                    // Cancels queued auto-hide messages so that controls just shown are not hidden
                    // at once by a message queued earlier.
                    VideoFragment.this.controlsHandler.removeMessages(MSG_HIDE_CONTROLS);
                    return false;
                }
            });
        }
        return this.rootView;
    }

    @Override
    public final void onClick(View view) {
        switch (view.getId()) {
            // Both free-order views share this branch, and the Constants flag is set before the
            // page is chosen.
            case R.id.tv_free:
            case R.id.btn_free:
                Constants.freeOrderClicked = true;
                // Not subscribed, or subscribed but expired, loads the ctfreeorder page with
                // clienttype=keyboard; an active subscription loads the unsubscribe page. Both
                // URLs are built from Constants.BASE_URL, the AppConfig raw root path and the app
                // id.
                if (!AppSettings.isSubscribed() || AppSettings.isSubscriptionExpired()) {
                    this.activity.appDataManager.loadUrl(Constants.BASE_URL + AppConfig.getInstance(this.activity).getRawRootPath() + "ctfreeorder?appid=" + AppConfig.getInstance(this.activity).getAppId() + "&clienttype=keyboard");
                    return;
                } else {
                    this.activity.appDataManager.loadUrl(Constants.BASE_URL + AppConfig.getInstance(this.activity).getRawRootPath() + "unsubscribe?appid=" + AppConfig.getInstance(this.activity).getAppId());
                    return;
                }
            default:
                return;
        }
    }

    /**
     * Requests the orientation opposite to the current configuration and swaps the switch icon,
     * then hides or restores the web layout, title bar and bottom bar. The resize is posted to
     * uiHandler rather than done here, so it runs after this call returns and reads the layout
     * sizes at that time.
     */
    public final void toggleFullscreen() {
        this.lastPosition = this.player.mediaPlayer.getCurrentPosition();
        if (this.activity.getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT) {
            this.activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
            controls.switchButton.setBackgroundResource(R.drawable.mini_allout);
        } else {
            this.activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
            controls.switchButton.setBackgroundResource(R.drawable.mini_allin);
        }
        // Whether fullscreen is entered or left depends on webLayout visibility, not on
        // isFullscreen or the orientation.
        if (this.webLayout.getVisibility() == View.VISIBLE) {
            this.webLayout.setVisibility(View.GONE);
            this.activity.rootLayout.titleBar.setVisibility(View.GONE);
            this.activity.rootLayout.bottomBar.setVisibility(View.GONE);
            this.uiHandler.sendEmptyMessage(MSG_ENTER_FULLSCREEN);
        } else {
            this.webLayout.setVisibility(View.VISIBLE);
            this.activity.rootLayout.titleBar.setVisibility(View.VISIBLE);
            this.activity.rootLayout.bottomBar.setVisibility(View.VISIBLE);
            this.uiHandler.sendEmptyMessage(MSG_EXIT_FULLSCREEN);
        }
        if (this.isFullscreen) {
            this.isFullscreen = false;
        } else {
            this.isFullscreen = true;
        }
    }

    @Override
    public final void onAttach(Activity activity) {
        super.onAttach(activity);
        // The cast throws ClassCastException for any host other than VideoContentActivity.
        this.activity = (VideoContentActivity)activity;
        // Registers uiHandler through AppcloudActivity.setMainHandler, so code holding that
        // handler can post MSG_PLAY and the other uiHandler codes.
        AppcloudActivity.setMainHandler(this.uiHandler);
    }
}
