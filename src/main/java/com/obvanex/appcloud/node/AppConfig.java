/*
 * Loads key=value settings from an asset file into a table once, on the first getInstance call,
 * and builds app URLs from the keys root_path, app_id, home_page and yixinuserid. One shared
 * instance is kept, and the context passed to later calls is ignored. After loading, rootPath is
 * cached from UrlUtils.getHost of the raw root_path. A non-empty customUrl set at runtime replaces
 * the computed home URL.
 */
package com.obvanex.appcloud.node;

import android.content.Context;

import com.obvanex.appcloud.core.dialog.TipPlugin;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.Hashtable;

public final class AppConfig {
	
	private static AppConfig instance;
	/**
	 * Filled only by loadConfig; every stored key and value is trimmed and non-empty.
	 */
	private Hashtable<String, String> config;
	
	private String rootPath = null;
	private String customUrl = null;
	
	/**
	 * 构造函数私有化.
	 */
	private AppConfig(Context context) {
		this.loadConfig(context);	 	
	}
	
	
	/**
	 * 功能描述：获取AppConfig类的实例.
	 * 
	 * @return AppConfig的实例
	 */
	public static AppConfig getInstance(Context context) {
		if (instance == null) {
			instance = new AppConfig(context);
			// This runs after the constructor because getRawRootPath reads the table that
			// loadConfig has just filled.
			instance.rootPath = UrlUtils.getHost(instance.getRawRootPath());
			
		}
		return instance;
	}
	
	public final  String getRootPath(){
		return rootPath;
	}
	
	public final void setCustomUrl(String url){
		customUrl = url;
	}

	 /**
     * 加载配置
     * 
     * @param context
     */
	private void loadConfig(Context context) {
		config = new Hashtable<String, String>();
		InputStream in = null;
		try {
			in = context.getAssets().open(Constants.CONFIG_FILE);
			BufferedReader br = new BufferedReader(new InputStreamReader(in));
			String line;
			while ((line = br.readLine()) != null) {
				// The limit of 2 splits only at the first '=', so "home_page=a.html?x=1" gives key
				// home_page and value "a.html?x=1".
				String[] temp = line.split("=", 2);
				if (temp .length >= 2) {
					String key = temp[0].trim();
					String value = temp[1].trim();
					
					// Lines with no '=' or with an empty key or value are skipped; a repeated key
					// ends with its last value, because put replaces it.
					if (key.length() > 0 && value.length() > 0) {
						if (config.contains(key)) {
							config.remove(key);
						}
						config.put(key, value);
					}

				}
			}
		} catch (Exception ex) {
		    // A failure to open or read shows a five-second tip; the table keeps any lines read
		    // before the failure.
		    ex.printStackTrace();
			TipPlugin plugin = new TipPlugin(context);
			String msg = "没有找到配置文件:" + Constants.CONFIG_FILE;
			plugin.showTip(msg, 5000);

		} finally {
			if (in != null) {
				try {
					in.close();
				} catch (Exception ex) {
					ex.printStackTrace();
				}
			}
		}
	}
	public final String getBasePath() {
		// The three values are joined with no separator added.
		return config.get("root_path") + Constants.APP_PATH
				+ getAppId();
	}
	
	public final String getRawRootPath(){
		return config.get("root_path");
	}

	public final String getAppId() {
		return config.get("app_id");
	}

	public final String getHomeUrl() {
	  // The custom URL takes priority over every config key.
	  if(customUrl != null && customUrl.length() > 0){
	    return customUrl;
	  }
	  
	  String yixinUserId = config.get("yixinuserid");
	  boolean hasYixinUserId = UrlUtils.isNotEmpty(yixinUserId);
		return config.get("root_path")
				+ config.get("home_page") + "?appid="
				+ getAppId() + (hasYixinUserId? ("&yixinuserid=" + yixinUserId) : "");
	}
	
	/**
	 * Returns the live table, so changes made by callers are seen by every getter.
	 */
	public final Hashtable<String, String> getConfig(){
		return config;
	}
}
