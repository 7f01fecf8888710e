/*
 * JavaScript bridge registered under the name "page". open parses a JSON argument and opens its
 * href through the schema processing object, adding a title when one is given. setReturn passes a
 * value on to the context.
 */
package com.obvanex.appcloud.core.appui.api;

import android.content.Intent;
import android.util.Log;
import android.webkit.JavascriptInterface;
import android.webkit.WebView;

import com.obvanex.appcloud.activity.AppcloudActivity;
import com.obvanex.appcloud.core.appui.clazz.UiInterface;
import com.obvanex.appcloud.node.Constants;
import com.obvanex.appcloud.node.JsonUtil;
import com.obvanex.appcloud.node.UrlUtils;

import org.json.JSONException;
import org.json.JSONObject;

public class Activity_API extends ApiBase {

	public static String TAG            = "Activity_API";
	public static String INTERFACE_NAME = "page";

	public Activity_API(AppcloudActivity activity) {
		super(activity);
	}

	@JavascriptInterface
	public void open(String jsonArgs) {
		Log.i("js", "activity.open:" + jsonArgs);
		// 先处理成 json 对象
		JSONObject args = null;
		try {
			// Malformed JSON leaves args null, and the call is then ignored.
			args = new JSONObject(jsonArgs);
		} catch (JSONException e) {
			e.printStackTrace();
		}
		if (args == null) {
			// 参数错误直接返回
			return;
		}

		// 获取到用以请求的 href
		String href = JsonUtil.optString(args, "href", null);

		// An href the app cannot handle is dropped silently.
		if (!UrlUtils.isSupported(href)) {
			// 该 APP 不支持该类型 URL 的请求，不处理
			return;
		}

		// 获取到目标窗口（页面）标题栏的显示文字，该参数可不设置
		String title = JsonUtil.optString(args, Constants.KEY_TITLE, null);

		// A missing or empty title opens the URL without one.
		if (null == title || title.length() <= 0) {
			// 不带标题文字
			mSchemaProcessing.openUrl(href);
		}else{
			// 带标题文字
			mSchemaProcessing.openUrlWithTitle(href, title);
		}
	}

	/**
	 * The value is handed on exactly as received, without parsing.
	 */
	@JavascriptInterface
	public void setReturn(String value) {
		// 这里传过来的数据应该是小 json 对象或者是字符串
		
		getCtx().setReturnValue(value);
	}

	@Override
	public String getInterfaceName() {
		return INTERFACE_NAME;
	}

	public UiInterface getInheritInterface(WebView newWebview) {
		return null;
	}

	public UiInterface getNewInterface(WebView newWebview) {
		return null;
	}

	/**
	 * 目前没有使用场景的方法
	 */
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {

	}

};
