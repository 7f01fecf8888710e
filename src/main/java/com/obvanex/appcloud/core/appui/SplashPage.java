/*
 * Shows a full-screen splash image with a hidden progress bar along the bottom, and removes it
 * again when loading ends. showSplash must run first: it creates the container and the bar, and
 * until then setProgress and addProgress do nothing. The image comes from the bitmap cache under
 * the key saved in the "splash_img" preference. The bundled splash drawable is used when that key
 * is empty or the cache has no bitmap for it. hideSplash fills the bar to 100 and then removes the
 * container from the content layout.
 */
package com.obvanex.appcloud.core.appui;

import android.graphics.Bitmap;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;

import com.obvanex.appcloud.activity.AppcloudActivity;
import com.obvanex.appcloud.app_imusicapp4038.R;
import com.obvanex.appcloud.core.appui.api.LocalPreference_API;
import com.obvanex.appcloud.core.appui.clazz.AppUiBase;
import com.obvanex.appcloud.node.BitmapCache;

public final class SplashPage extends AppUiBase {

	public static String PAGE_ID = "splash";                                    //启动页
	ImageView backgroundImage;//背景图
	ProgressBar progressBar;
	private RelativeLayout container;//相对布局

	public SplashPage(AppcloudActivity activity) {
		super(activity);
	}

	//显示启动页
	public final void showSplash() {
		this.container = new RelativeLayout(activity);
		this.backgroundImage = new ImageView(activity);//加载图片
		backgroundImage.setScaleType(ImageView.ScaleType.CENTER_CROP);//设置剪裁类型

		LocalPreference_API localPreferenceAPI = new LocalPreference_API(activity);//获得localPreference_API XML存数据,直接调用类
		String key = localPreferenceAPI.getString("splash_img", "");         //splash_img获取叫做 splash_img 的字符串
		// Both an empty key and a cache miss fall back to the same bundled image.
		if(!TextUtils.isEmpty(key)){
			
			Bitmap bm = BitmapCache.getInstance(activity).get(key);
			if(bm != null){
				backgroundImage.setImageBitmap(bm);
			}else{
				backgroundImage.setImageResource(R.drawable.splash);
			}
			
		}else{
			backgroundImage.setImageResource(R.drawable.splash);
		}
		RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT,RelativeLayout.LayoutParams.MATCH_PARENT);
		container.addView(backgroundImage, params);
		
		LinearLayout linear =  (LinearLayout) LayoutInflater.from(activity).inflate(R.layout.seekbar_layout, null);//活动启动样式只有一条滑动
		
		this.progressBar = (ProgressBar) linear.findViewById(R.id.progress_bar);
		progressBar.setVisibility(View.GONE);
		// Returning false leaves touches unconsumed, so they pass on to the views underneath.
		progressBar.setOnTouchListener(new View.OnTouchListener() {
			
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				return false;
			}
		});
		RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
		layoutParams.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
		layoutParams.addRule(RelativeLayout.CENTER_HORIZONTAL);
		container.addView(linear, layoutParams);
		
		layout.contentLayout.addView(container, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT));
		

	}
	
	public final void setProgress(int progress){
		if(progressBar != null){
			progressBar.setProgress(progress);
		}
	}
	
	/**
	 * Adds to the current value and caps the result at 100: for example, 90 plus 20 is set as 100,
	 * while 40 plus 20 becomes 60.
	 */
	public final void addProgress(int progress){
		if(progressBar != null){
			int currentProgress = progressBar.getProgress();
			if(currentProgress + progress > 100){
				progressBar.setProgress(100);
			}else{
				progressBar.setProgress(currentProgress + progress);
			}
		}
	}
	
	public final void hideSplash(){
		setProgress(100);
		
		this.layout.contentLayout.removeView(container);
		// Clearing the field lets the splash view be collected once it is removed; the progress
		// bar field still holds its bar.
		this.container = null;
	}
}
