/*
 * Shows native AlertDialogs on behalf of web page script and reports button presses back to that
 * page. getInstance must run before any dialog method, because it stores the activity in a static
 * field that every builder uses, and each call replaces that activity for all later dialogs. Each
 * dialog method copies only a non-null title and message into the builder, attaches click or
 * dismiss listeners, and shows the dialog at once. Every listener goes through callJavascript,
 * which turns a JavaScript function name into a javascript: link and opens it through the
 * activity's navigator.
 */
package com.obvanex.appcloud.core.dialog;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.webkit.JavascriptInterface;

import com.obvanex.appcloud.activity.AppcloudActivity;
import com.obvanex.appcloud.app_imusicapp4038.R;

import org.json.JSONObject;

//描述：弹出框辅助类
public final class DialogHelper {
  /**
   * Created lazily on the first getInstance call and then reused for every later caller.
   */
  private static DialogHelper instance;
  /**
   * Static, so it is shared by the instance methods and the static ones; it holds whichever
   * activity was passed to getInstance most recently.
   */
  private static AppcloudActivity activity;

  /**
   * 单例模式方法
   * @param act 主Activity对象
   * @return DialogHelper对象
   */
  public static DialogHelper getInstance(AppcloudActivity act) {
    if (instance == null) {
      instance = new DialogHelper();
    }
    // Assigned on every call, not only the first, so a newer activity takes over from an older one
    // for all later dialogs.
    activity = act;
    return instance;
  }

  /**
   * 简单的confirm弹出框，只有一个确定按钮
   * @param title 标题
   * @param content 内容
   * @param callback 回调函数
   */
  @JavascriptInterface
  public final void showConfirm(String title, String content, final String callback) {
    AlertDialog.Builder mBuilder = new AlertDialog.Builder(activity);
    if(title!=null)
      mBuilder.setTitle(title);
    if(content!=null)
      mBuilder.setMessage(content);
    // The label comes from a string resource; with a null callback the press only closes the
    // dialog, since callJavascript skips null names.
    mBuilder.setPositiveButton(R.string.sure, new DialogInterface.OnClickListener() {
      public void onClick(DialogInterface dialog, int which) {
        callJavascript(callback);
      }
    });

    AlertDialog dialog = mBuilder.create();
    dialog.show();
  }

  /**
   * confirm弹出框，有确定按钮和取消按钮
   * @param title 标题
   * @param content 内容
   * @param okCallback 确定的回调函数
   * @param cancelCallback 取消的回调函数
   */
  @JavascriptInterface
  public final void showConfirmWithCancel(String title, String content, final String okCallback, final String cancelCallback) {
    AlertDialog.Builder mBuilder = new AlertDialog.Builder(activity);
    if(title!=null)
      mBuilder.setTitle(title);
    if(content!=null)
      mBuilder.setMessage(content);
    mBuilder.setPositiveButton(R.string.sure, new DialogInterface.OnClickListener() {
      public void onClick(DialogInterface dialog, int which) {
        callJavascript(okCallback);
      }
    });
    mBuilder.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
      public void onClick(DialogInterface dialog, int which) {
        callJavascript(cancelCallback);
      }
    });
    
    AlertDialog dialog = mBuilder.create();
    dialog.show();
  }

  /**
   * 自定义的confirm弹出框，属性均可自定义
   * @param title 标题
   * @param content 内容
   * @param okTitle 确定按钮上的文字
   * @param cancelTitle 取消按钮上的文字
   * @param okCallback 点击“确定”的回调函数
   * @param cancelCallback 点击“取消”的回调函数
   */
  @JavascriptInterface
  public final void showCustomDialog(String title, String content, String okTitle, String cancelTitle, final String okCallback, final String cancelCallback) {
    AlertDialog.Builder mBuilder = new AlertDialog.Builder(activity);
    if(title!=null)
      mBuilder.setTitle(title);
    if(content!=null)
      mBuilder.setMessage(content);
    // Null labels fall back to the same sure and cancel resources that the fixed-label dialogs
    // use.
    if(okTitle==null)
      okTitle = activity.getString(R.string.sure);
    if(cancelTitle==null)
      cancelTitle = activity.getString(R.string.cancel);
    mBuilder.setPositiveButton(okTitle, new DialogInterface.OnClickListener() {
      public void onClick(DialogInterface dialog, int which) {
        callJavascript(okCallback);
      }
    });
    mBuilder.setNegativeButton(cancelTitle, new DialogInterface.OnClickListener() {
      public void onClick(DialogInterface dialog, int which) {
        callJavascript(cancelCallback);
      }
    });

    AlertDialog dialog = mBuilder.create();
    dialog.show();
  }

  /**
   * 显示提示信息，无回调函数
   * @param title 标题
   * @param content 内容
   */
  @JavascriptInterface
  public static void showAlert(String title, String content) {
    // No buttons are added, so this alert is closed only by cancelling it, and nothing is reported
    // back to the script.
    AlertDialog.Builder mBuilder = new AlertDialog.Builder(activity);
    if(title!=null)
      mBuilder.setTitle(title);
    if(content!=null)
      mBuilder.setMessage(content);

    AlertDialog dialog = mBuilder.create();
    dialog.show();
  }

  /**
   * 显示提示信息，带回调
   * @param title 标题
   * @param content 内容
   * @param callback 回调函数
   */
  @JavascriptInterface
  public static void showAlertWithCallback(String title, String content, final String callback) {
    AlertDialog.Builder mBuilder = new AlertDialog.Builder(activity);
    if(title!=null)
      mBuilder.setTitle(title);
    if(content!=null)
      mBuilder.setMessage(content);

    AlertDialog dialog = mBuilder.create();
    // The callback runs when the user closes the alert.
    dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
      public void onDismiss(DialogInterface d) {
        callJavascript(callback);
      }
    });
    dialog.show();
  }

  /**
   * 显示提示信息，有标题、内容、按钮文字的可定义
   * @param title 标题
   * @param content 内容
   * @param okTitle 按钮上的文字
   * @param callback 回调函数
   */
  @JavascriptInterface
  public final void showOkDialog(String title, String content, String okTitle, final String callback) {
    AlertDialog.Builder mBuilder = new AlertDialog.Builder(activity);
    if(title!=null)
      mBuilder.setTitle(title);
    if(content!=null)
      mBuilder.setMessage(content);
    // A null label falls back to the sure resource; a null title or content is simply left unset.
    if(okTitle==null)
      okTitle = activity.getString(R.string.sure);
    
    mBuilder.setPositiveButton(okTitle, new DialogInterface.OnClickListener() {
      public void onClick(DialogInterface dialog, int which) {
        callJavascript(callback);
      }
    });

    AlertDialog dialog = mBuilder.create();
    dialog.show();
  }

  /**
   * 回调Js中的回调函数
   * @param callback 回调函数名
   */
  public static void callJavascript(String callback) {
    // A null name sends nothing. For callback "onOk" the script is "javascript:onOk()" and the
    // JSON passed on is {"href":"javascript:onOk()","target":""}; no arguments are ever passed to
    // the function.
    if (null != callback) {
      String script = "javascript:" + callback + "()";
      JSONObject obj = new JSONObject();
      try {
        obj.put("href", script);
        obj.put("target", "");
        activity.controller.navigator.open(obj.toString());
      } catch (Exception e) {
        // Failures while building the JSON or opening the link are only printed, and the dialog
        // has already closed by then.
        e.printStackTrace();
      }
    }
  }
}
