/*
 * Refreshes the app's extracted asset resources after an app update and signals readiness to a
 * handler. checkAndStart compares the installed version code with the one recorded in a version
 * file in the cache directory; when the installed one is higher, a background thread recopies the
 * assets while a timer advances the progress bar, then sends message 1. Otherwise progress jumps
 * by 50 and message 1 is sent at once.
 */
package com.obvanex.appcloud.node;

import android.content.Context;
import android.os.Handler;

import com.obvanex.appcloud.activity.AppcloudActivity;

import java.io.File;
import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONException;
import org.json.JSONObject;

public final class ResourceInitializer {
	public static volatile boolean running=false;
	Timer timer;
	TimerTask timerTask;
	int tickCount=0;
	private Handler handler;
	
	static void reportVersionCode(Context context,int versionCode){
		JSONObject data = new JSONObject();
		try {
			data.put("versionCode", versionCode);
		} catch (JSONException e) {
			e.printStackTrace();
		}					
		FileStore.write(CacheDirUtils.getDir(context,""), "version", data.toString());		
	}
	
	public final void checkAndStart(final Context context,Handler handler) {		
		this.handler=handler;
		int localVersionCode=getLocalVersionCode(context);
		String json=FileStore.read(CacheDirUtils.getDir(context,""), "version");
		JSONObject data=null;
		// When no version data is read, the recorded code stays 0, so any positive installed
		// version triggers the copy.
		int versionCode=0;
		if(json!=null){
			data=JsonUtil.parseObject(json);
		}	
		if(data!=null){
			versionCode=JsonUtil.optInt(data,"versionCode",0);
		}
		
		if(localVersionCode>versionCode){
			
			running=true;
			new java.lang.Thread(new Runnable() {
				@Override
				public void run() {
					startTimer((AppcloudActivity) context);
					FileStore.delete(CacheDirUtils.getDir(context, CacheDirUtils.DIR_TEMP));
					FileStore.copyAsset(context, CacheDirUtils.DIR_TEMP,CacheDirUtils.getDir(context,CacheDirUtils.DIR_TEMP));
					
					reportVersionCode(context, getLocalVersionCode(context));
					FileStore.copyAsset(context, "resList", CacheDirUtils.getDir(context, "") + File.separator + "resList");					
					
					FileStore.delete(CacheDirUtils.getDir(context, CacheDirUtils.DIR_RES));
					
					stopTimer();
					notifyReady();
				}
			}).start();
			// Set on the calling thread right after the thread starts, before the copy finishes.
			Constants.resourceReady = true;
		}else{
			((AppcloudActivity) context).controller.progress.addProgress(50);
			notifyReady();
		}
	}
	
	final void notifyReady(){
		handler.sendEmptyMessage(1);
	}
	
	void stopTimer(){
		timer.cancel();
		timerTask.cancel();			
		timer=null;
		timerTask=null;
	}
	
	/**
	 * Ticks every second starting now; only the first ten ticks add 5 each, so at most 50 is added
	 * in total.
	 */
	void startTimer(final AppcloudActivity activity){
		timer = new Timer();
		
		timerTask = new TimerTask() {
			@Override
			public void run() {
				tickCount++;
				if(tickCount<=10)
				activity.controller.progress.addProgress(5);	
			}
		};
		
		timer.schedule(timerTask, 0, 1000);
	}

	static int getLocalVersionCode(Context context) {
		return ((AppcloudActivity) context).controller.appInfo.getVersionCode();
	}

}
