/*
 * Script-facing plugin that parses a JSON string and hands the resulting object to DialogBuilder,
 * which builds and shows the dialog.
 */
package com.obvanex.appcloud.core.dialog;

import android.webkit.JavascriptInterface;

import com.obvanex.appcloud.activity.AppcloudActivity;
import com.obvanex.appcloud.core.appui.DialogBuilder;
import com.obvanex.appcloud.core.appui.clazz.AppUiBase;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 描述：弹出提示框的Plugin
 */
public final class ShowDialogPlugin extends AppUiBase {
  public static String name = "showdialog";

  public ShowDialogPlugin(AppcloudActivity activity) {
    super(activity);
    // activity is inherited from AppUiBase and is assigned again here after the base constructor
    // has run.
    this.activity = activity;
  }

  /**
   * 解析传入的json，解析成功则弹出对话框
   * @param data json字符串
   */
  @JavascriptInterface
  public final void handleShowDialog(String data) {
    JSONObject obj = null;
    try {
      obj = new JSONObject(data);
    } catch (JSONException e1) {
      e1.printStackTrace();
    }
    // Malformed JSON is only logged and then nothing is shown.
    if(obj != null) {
      // A new DialogBuilder is made for every call, so no dialog state carries over between calls.
      DialogBuilder builder = new DialogBuilder(activity, obj);
      builder.showDialog();
    }
  }
}
