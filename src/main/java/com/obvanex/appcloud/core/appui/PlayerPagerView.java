/*
 * Shows the music player screen as a three-page ViewPager: the playlist on page 0, a round cover
 * image on page 1 and scrolling lyrics on page 2, with a row of dot selectors kept in step with
 * the page shown. The constructor builds the pages, installs the view in the activity's player
 * layer and takes the current song and play state from the Audio_API. setCurrentItem then moves a
 * new song to the lyric view, the title bar and the blurred background. onPlayStateChanged starts
 * and stops a one-second timer that feeds the play position to the lyric view. release stops that
 * timer before it drops the views.
 */
package com.obvanex.appcloud.core.appui;

import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.os.Handler;
import android.os.Message;
import android.support.v4.view.ViewPager;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.obvanex.appcloud.activity.AppcloudActivity;
import com.obvanex.appcloud.app_imusicapp4038.R;
import com.obvanex.appcloud.app_imusicapp4038.WacoApplication;
import com.obvanex.appcloud.net.HttpHelper;
import com.obvanex.appcloud.net.ImageLoadTask;
import com.obvanex.appcloud.core.appui.api.Audio_API;
import com.obvanex.appcloud.core.appui.clazz.AppUiBase;
import com.obvanex.appcloud.core.appui.clazz.ViewListAdapter;
import com.obvanex.appcloud.core.appui.clazz.lyric.LyricView;
import com.obvanex.appcloud.core.appui.clazz.lyric.SongItem;
import com.obvanex.appcloud.core.layout.LayerIds;
import com.obvanex.appcloud.core.layout.PullToRefreshWebView;
import com.obvanex.appcloud.core.layout.TabButtonView;
import com.obvanex.appcloud.core.listeners.Action;
import com.obvanex.appcloud.core.view.CircleImageView;
import com.obvanex.appcloud.node.AppConfig;
import com.obvanex.appcloud.node.AppSettings;
import com.obvanex.appcloud.node.BitmapCache;
import com.obvanex.appcloud.node.BitmapUtils;
import com.obvanex.appcloud.node.BlurUtil;
import com.obvanex.appcloud.node.Constants;
import com.obvanex.appcloud.multimedia.AudioPlayer;
import com.obvanex.appcloud.multimedia.PlaylistManager;

import java.io.File;
import java.util.ArrayList;
import java.util.Timer;
import java.util.TimerTask;

public final class PlayerPagerView extends AppUiBase {

	private ViewPager viewpager;
	private PullToRefreshWebView webView;
	
	LyricView lyricView;
	
	private static final int COVER_PAGE = 1;
	private static final int NO_PAGE = -1;
	/**
	 * Page order is fixed by the constructor: index 0 playlist, 1 cover, 2 lyrics; the same index
	 * picks the dot in selectorViews, so both lists must stay the same length.
	 */
	private ArrayList<View> pageViews = new ArrayList<View>();
	private DisplayImageOptions displayOptions;
	private ArrayList<View> selectorViews = new ArrayList<View>();
	private FrameLayout rootView;                    // 主视图
	private CircleImageView coverImage;
	private LinearLayout selectorLayout;             // 页面选择器
	private float marginTop;                           // 其他内容离上面的距离
	/**
	 * Stays NO_PAGE until the page listener reports a selection; togglePage and updateTitleBar do
	 * nothing while it is NO_PAGE.
	 */
	private int currentPage = NO_PAGE;
	private View playlistView;
	private TextView singerName;
	private SongItem currentItem;
	private Timer timer;
	private TimerTask timerTask;
	

	public PlayerPagerView(AppcloudActivity activity) {
		super(activity);
		LayoutInflater inflater = LayoutInflater.from(this.activity);
		
		rootView = (FrameLayout) inflater.inflate(R.layout.viewpager, null);
		blurImage = (ImageView) rootView.findViewById(R.id.iv_blur);
		viewpager = (ViewPager) rootView.findViewById(R.id.viewpager);
		selectorLayout = (LinearLayout) rootView.findViewById(R.id.selectors);
		singerName = (TextView) rootView.findViewById(R.id.singer);
		playlistView = PlaylistManager.getInstance().getPlaylistView();
		lyricView = (LyricView) inflater.inflate(R.layout.lyric_view, null);
		topCircleLayout = (LinearLayout) inflater.inflate(R.layout.topcircle_view, null);
		
		// With marginTop at 100dp, the dots sit 100dp down, the singer name at 60dp and the 240dp
		// cover at 150dp.
		marginTop = BitmapUtils.dip2px(100);//lrc前面空出的一块
		FrameLayout.LayoutParams singerParams = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.WRAP_CONTENT);
		FrameLayout.LayoutParams selectorParams = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.WRAP_CONTENT);
		
		selectorParams.topMargin = (int) marginTop;
		selectorLayout.setLayoutParams(selectorParams);
		singerParams.topMargin = (int) marginTop - BitmapUtils.dip2px(40);
		singerName.setLayoutParams(singerParams);
		
		LinearLayout.LayoutParams coverParams = new LinearLayout.LayoutParams(BitmapUtils.dip2px(240), BitmapUtils.dip2px(240));//顶部模仿激活页图标
		coverParams.topMargin = (int) marginTop + BitmapUtils.dip2px(50);
		coverParams.gravity = Gravity.CENTER_HORIZONTAL;
		coverImage = (CircleImageView) topCircleLayout.findViewById(R.id.popup);
		coverImage.setLayoutParams(coverParams);
		
		pageViews.add(playlistView);
		pageViews.add(topCircleLayout);
		pageViews.add(lyricView);
	
		// 页面选择器（即小圆点）
		View selector1 = rootView.findViewById(R.id.selector1);
		View selector2 = rootView.findViewById(R.id.selector2);
		View selector3 = rootView.findViewById(R.id.selector3);
		selectorViews.add(selector1);
		selectorViews.add(selector2);
		selectorViews.add(selector3);
		
		// 将模板添加进viewpager
		ViewListAdapter adapter = new ViewListAdapter(pageViews);
		viewpager.setAdapter(adapter);
		viewpager.setOnPageChangeListener(new PageChangeListener());
		// Opens on page 1, the cover page.
		viewpager.setCurrentItem( COVER_PAGE);
		
		lyricView.setPadding(0, BitmapUtils.dip2px(100), 0, BitmapUtils.dip2px(70));
		if (rootView != null) 
			this.activity.rootLayout.setLayerView( LayerIds.PLAYER, rootView);
		
		this.activity.rootLayout.showLayer( LayerIds.PLAYER,  -1, rootView);
		
		SongItem playingItem = ((Audio_API) this.activity.controller.getApi(Audio_API.INTERFACE_NAME)).getCurrentItem();
		lyricView.setSong(playingItem);
		if(playingItem != null){
			this.currentItem = playingItem;
			// Returns at once if no page has been reported yet, because currentPage is still
			// NO_PAGE.
			updateTitleBar(currentPage);
		}
		onPlayStateChanged(((Audio_API) this.activity.controller.getApi(Audio_API.INTERFACE_NAME)).getPlayState());
		loadCoverImage(playingItem);
	}
	
	/**
	 * Only one cover download runs at a time: a new request aborts the one held here.
	 */
	private ImageLoadTask loadTask = null;
	
	/**
	 * Tries the cached blurred image first, then the cached raw image, which it blurs and caches.
	 * Only when both miss does it start a download. The blurred entry uses the image URL plus
	 * "_blur" as its key. A song with no item or no image URL leaves the current background in
	 * place.
	 */
	private void loadCoverImage(final SongItem playItem){
		if(playItem == null || playItem.getImageUrl() == null){
			return;
		}
		Bitmap bitmap = BitmapCache.getInstance(activity).get(playItem.getImageUrl() + "_blur");
		Bitmap sharedBitmap;
		if(bitmap != null){
			blurImage.setImageBitmap(bitmap);
			return;
		}else{
			sharedBitmap = BitmapCache.getInstance(activity).get(playItem.getImageUrl());
			if(sharedBitmap != null){
				applyBlur(sharedBitmap, playItem);
				return;
			}
		}
		// Aborts the download for a previous song so that its result cannot arrive later and
		// overwrite the new background.
		if(loadTask != null){
			loadTask.abort(true);
			loadTask = null;
		}
		
		loadTask = new ImageLoadTask(activity, playItem, sharedBitmap == null, false, new HttpHelper.Callback(){

			@Override
			public void onResult(Object result, Object tag) {
				// Caches the raw bitmap under the plain URL so that showCover can find it. The tag
				// is cast to SongItem, and its URL keys the blurred entry.
				BitmapCache.getInstance(activity).put(playItem.getImageUrl(), (Bitmap)result);
				applyBlur((Bitmap)result, (SongItem)tag);
			}});
		loadTask.start(new String[]{playItem.getImageUrl()});
	}

	private ImageView blurImage;              //模糊背景
	/**
	 * A null bitmap, such as a failed load, is ignored, and nothing is cached or shown.
	 */
	private void applyBlur(Bitmap loadBitmap, SongItem playItem){
		if(loadBitmap != null){
			Bitmap bp = BlurUtil.blur(loadBitmap);
			BitmapCache.getInstance(activity).put(playItem.getImageUrl() + "_blur", bp);
			blurImage.setImageBitmap(bp);
		}
	}

	// 供外部显示
	public final void setPage(int pageNo) {
		viewpager.setCurrentItem(pageNo);
	}

	// 在第0页与第1页之间切换
	public final void togglePage() {
		if (currentPage != NO_PAGE) {
			if (currentPage == 0) {
				setPage(1);
			} else {
				setPage(0);
			}
		}
	}

	// viewpager切换事件
	public final class PageChangeListener implements
			ViewPager.OnPageChangeListener {

		@Override
		public final void onPageScrollStateChanged(int arg0) {
		}

		@Override
		public final void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

		}

		@Override
		public final void onPageSelected(int position) {
			currentPage = position;

			// Clears every dot before it marks the selected one, so exactly one dot shows as
			// pressed.
			for (int i = 0; i < selectorViews.size(); i++) {
				selectorViews.get(i).setPressed(false);
			}
			selectorViews.get(position).setPressed(true);
			updateTitleBar(position);
			((Audio_API) activity.controller.getApi(Audio_API.INTERFACE_NAME)).onViewPagerSwitchPos(position);

		}
	}

	private void updateTitleBar(int position) {
		if(position < 0){
			return;
		}
		// Looks up the title-bar buttons by the numeric ids 3 and 2 inside the activity's top
		// layout.
		RelativeLayout rLayout = (RelativeLayout)activity.findViewById(R.id.top);
		TabButtonView tButtonView = null, freeButton = null;
		
		// Any exception in this block is swallowed. If the top layout is missing, both buttons
		// stay null and the title is not touched. If only the second button fails, the title still
		// updates.
		try {
			tButtonView = (TabButtonView)rLayout.findViewById(3);
			freeButton = (TabButtonView)rLayout.findViewById(2);
			freeButton.setLabel(activity.getResources().getString(R.string.free_listener_music));//开通
			freeButton.setClickListener(new Action() {
				@Override
				public void execute() {
					// The flag is set before the URL is chosen. With an active, uncancelled
					// subscription the button loads the unsubscribe page, and otherwise the
					// free-order page.
					Constants.freeOrderClicked = true;
					String url = "";
					if (AppSettings.hasSubscription() && !AppSettings.isSubscriptionCancelled()) {
						url = Constants.BASE_URL + AppConfig.getInstance(activity).getRawRootPath() + "unsubscribe?appid="
								+ AppConfig.getInstance(activity).getAppId();
						activity.appDataManager.loadUrl(url);
					} else {
						url = Constants.BASE_URL + AppConfig.getInstance(activity).getRawRootPath() + "ctfreeorder?appid="
								+ AppConfig.getInstance(activity).getAppId() + "&clienttype=keyboard";
						activity.appDataManager.loadUrl(url);
					}

				}
			});
			freeButton.button.setTextColor(activity.getResources().getColor(R.color.playlist_item_color));
			freeButton.button.setTextSize(14);
			freeButton.button.setPadding(15, 5, 15, 5);
		} catch (Exception ignored) {
		}
		if(tButtonView != null){
			String text = "";
			if(currentItem == null){
				text = "播放器";
			}else{
				text = this.currentItem.getTitle();
			}
			tButtonView.button.setTextColor(Color.WHITE);
			tButtonView.setLabel(text);
			tButtonView.requestLayout();
		}
	}

	public final void setCurrentItem(SongItem item) {
		this.currentItem = item;
		lyricView.setSong(item);
		updateTitleBar(currentPage);
		loadCoverImage(item);
	}

	/**
	 * Parses the lyric file only when it belongs to the song now playing, so a file that arrives
	 * late for an earlier song is ignored.
	 */
	public final void loadLyric(File file, SongItem current) {
		SongItem playing = ((Audio_API) activity.controller.getApi(Audio_API.INTERFACE_NAME)).getCurrentItem();
		if(playing != null && current.equals(playing)){
			this.lyricView.lyricParser.parse(file);
		}
	}

	/**
	 * Every state other than playing only stops the timer, and states not listed leave it as it
	 * is. Playing stops any old timer before it starts a new one, so no more than one timer runs.
	 * The first tick comes after one second and then one comes every second.
	 */
	public final void onPlayStateChanged(int state) {
		if (state == AudioPlayer.STATE_STOPPED) {
			stopTimer();
		} else if (state == AudioPlayer.STATE_PREPARING || state == AudioPlayer.STATE_PAUSED || state == AudioPlayer.STATE_ERROR) {
			stopTimer();
		} else if (state == AudioPlayer.STATE_PLAYING) {
			stopTimer();
			timer = new Timer();
			timerTask = new TimerTask() {
				@Override
				public void run() {
					int playPosition = ((Audio_API) activity.controller.getApi(Audio_API.INTERFACE_NAME)).getPlayPosition();
					// A reported position of 0 is passed on as 100.
					if (playPosition == 0) {
						playPosition = 100;
					}
					// Runs on the timer thread, so the redraw has to go through postInvalidate; a
					// run that release() overtakes finds no lyric view.
					LyricView view = lyricView;
					if (view != null) {
						view.setTime(playPosition);
						view.postInvalidate();
					}
				}
			};
			timer.schedule(timerTask, 1000, 1000);
		}
	}
	

	/**
	 * Stops the timer first, so no later run of its task calls the released lyricView.
	 */
	public final void release() {
		stopTimer();
		viewpager = null;
		webView = null;
		if (this.lyricView != null) {
			lyricView.release();
			lyricView = null;
		}
	}

	/**
	 * Cancels both the timer and its task and clears the fields, so a second call is harmless and
	 * the next start begins afresh.
	 */
	private void stopTimer() {
		if (timer != null) {
			timer.cancel();
			timer = null;
		}
		if (timerTask != null) {
			timerTask.cancel();
			timerTask = null;
		}
	}
	
	// 更新播放中图标封面
	public final void showCover(SongItem playItem) {
		if (playItem != null) {
			String imageUrl = playItem.getImageUrl();
			Bitmap bitmap = BitmapCache.getInstance(WacoApplication.getInstance()).get(imageUrl);
			if (bitmap != null) {
				coverImage.setImageDrawable(new BitmapDrawable(bitmap));
				handler.sendEmptyMessage(1);
			} else {
				if (imageUrl != null && !"".equals(imageUrl)) {// 显示图片
					ImageLoader.getInstance().displayImage(imageUrl, coverImage, displayOptions);// 不设置默认显示的图片
				
					TextView txtName = singerName;
					if (txtName != null) {
						String name = playItem.getArtist();
						if (name != null && !"".equals(name)) {
							txtName.setText(name);
						}
					}
				}
			}
		}
	}
	
	private LinearLayout topCircleLayout;
	
	/**
	 * Built with no Looper argument, so it handles messages on the thread that created this view.
	 */
	public Handler handler = new Handler(){

		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case 1:
				Log.v("Mark", "----------------------->sas>>>" + PlayerPagerView.this.coverImage.getDrawable());
				PlayerPagerView.this.coverImage.invalidate();
				break;

			default:
				break;
			}
		}
		
	};
	
}
