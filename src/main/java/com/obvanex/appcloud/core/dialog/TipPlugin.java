/*
 * Shows toast-style tips whose text, colours, icon, background, position and display time come
 * from a JSON object. The JSON arrives from script through showFromJson or is built from arguments
 * by showTip and showTipWithImage, and all three feed applyTip. applyTip restyles one shared
 * TextView inside one shared Toast, so each tip overwrites the look of the previous one. A Timer
 * keeps showing the toast again from 100 ms on, and a second task cancels the toast and the timer
 * once the duration has passed. Only the Context constructor creates the toast and view that
 * applyTip needs.
 */
package com.obvanex.appcloud.core.dialog;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Paint;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.PaintDrawable;
import android.util.Log;
import android.view.Gravity;
import android.widget.TextView;
import android.widget.Toast;
import android.webkit.JavascriptInterface;

import com.obvanex.appcloud.net.HttpHelper;
import com.obvanex.appcloud.net.ImageLoadTask;
import com.obvanex.appcloud.core.appui.clazz.AppUiBase;
import com.obvanex.appcloud.node.BitmapCache;
import com.obvanex.appcloud.node.Constants;
import com.obvanex.appcloud.node.JsonUtil;

import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONException;
import org.json.JSONObject;

/**
 *描述：Tip弹出框插件
 */
public final class TipPlugin extends AppUiBase {
  public static String name = "tip";
  private Context context;

  /**
   * The toast's only view; each tip sets its text, colours, drawables and background again.
   */
  private TextView textView;

  Toast toast;
  /**
   * Holds the schedule of the current tip; a new tip cancels it before scheduling its own tasks.
   */
  Timer timer;

  /**
   * Leaves context, toast and textView null, so applyTip can only work on instances built with a
   * Context.
   */
  public TipPlugin() {}
  
  @JavascriptInterface
  public void showFromJson(String json) {
    // When JsonUtil.parseObject yields null, no tip is shown.
    JSONObject tipJsonObject = JsonUtil.parseObject(json);

    if (tipJsonObject != null) {
      applyTip(tipJsonObject);
    }
  }

  public TipPlugin(Context context) {
    this.context = context;
    toast = new Toast(context);
    textView = new TextView(context);
    toast.setView(textView);
  }

  /**
   * 显示一个含图片的TIP
   * @param message 标题文字
   * @param imageId 图片资源id
   * @param duration 显示的毫秒数
   */
  @JavascriptInterface
  public void showTipWithImage(final String message, final int imageId, final int duration) {
    JSONObject data = null;
    try {
      data = new JSONObject();
      data.put("message", message);
      data.put("duration", duration);
      // imageId is a drawable resource id; applyTip uses it only when the JSON has no icon URL.
      data.put("imageId", imageId);
    } catch (JSONException e) {
      e.printStackTrace();
    }
    if (data != null) {
      applyTip(data);
    }
  }

  /**
   * 无图片，只显示文字的TIP
   * @param message 文字
   * @param duration 显示毫秒数
   */
  @JavascriptInterface
  public void showTip(final String message, final int duration) {
    JSONObject data = null;
    try {
      data = new JSONObject();
      data.put("message", message);
      data.put("duration", duration);
    } catch (JSONException e) {
      e.printStackTrace();
    }
    if (data != null) {
      applyTip(data);
    }
  }

  /**
   * 显示一个TIP
   * @param obj 传入的TIP参数
   */
  private void applyTip(JSONObject obj) {
    if (obj != null) {
      // A missing message gives null text. Defaults: black text, centred at the bottom, 2000 ms,
      // horizontal margin 0 and vertical margin 0.25.
      String message = JsonUtil.optString(obj, "message", null);
      String colorStr = JsonUtil.optString(obj, "textColor", "0xff000000");
      int color = Constants.parseColor(colorStr);
      // A result of -2 from Constants.parseColor is treated as unusable and replaced with the
      // default colour.
      if (-2 == color) {
        color = Constants.parseColor("0xff000000");
      }
      
      String gravityStr = JsonUtil.optString(obj, "gravity_horizental", "center");
      String alignStr = JsonUtil.optString(obj, "gravity_vertical", "bottom");
      int duration = JsonUtil.optInt(obj, "duration", 2000);
      // Both margins go to Toast.setMargin, which reads them as fractions of the container size,
      // so 0.25 lifts the tip by a quarter of the container height.
      float x = JsonUtil.optFloat(obj, "margin_horizental", 0);
      float y = JsonUtil.optFloat(obj, "margin_vertical", 0.25f);
      
      textView.setTextColor(color);
      textView.setText(message);
      textView.setPadding(15, 8, 15, 8);
      textView.setTextSize(16);
      textView.setGravity(Gravity.CENTER);
      
      //背景处理
      colorStr = JsonUtil.optString(obj, "bgColor", "0xffcfcfcf");
      int bgColor = Constants.parseColor(colorStr);
      if (-2 == bgColor) {
        bgColor = Constants.parseColor("0xffcfcfcf");
      }
      Log.i("bg", "------------obj = " + obj);
      String bgImg = JsonUtil.optString(obj, "bgImg", null);
      //图片处理
      String img = JsonUtil.optString(obj, "icon", null);
      final int imageResId = JsonUtil.optInt(obj, "imageId", 0);
      if(img!=null){
        // A cached bitmap is shown at once to the left of the text; when none is cached, a
        // drawable made from the null bitmap is set first and an asynchronous load follows.
        Bitmap bm = BitmapCache.getInstance(context).get(img);
        Drawable drawable = new BitmapDrawable(context.getResources(), bm);
        textView.setCompoundDrawablesWithIntrinsicBounds(drawable, null,null,null);
        if(bm == null) {
          ImageLoadTask loadTask = new ImageLoadTask(context, textView, bm==null, false, new HttpHelper.Callback() {
            @Override
            public void onResult(Object result, Object type) {
              // type is cast back to the TextView given to the task; the loaded icon is placed
              // above the text rather than to its left.
              TextView view = (TextView) type;
              if(result!=null) {
                Bitmap bm = (Bitmap) result;
                if(view!= null){
                  Drawable drawable = new BitmapDrawable(context.getResources(), bm);
                  view.setCompoundDrawablesWithIntrinsicBounds(null, drawable, null,null);
                }
              }
            }
          });
          loadTask.start(new String[]{img});
        }
      }else{
        // The resource id is used only when no icon URL is given, and 0 means no image.
        if(imageResId!=0){
          Drawable drawable = context.getResources().getDrawable(imageResId);
          textView.setCompoundDrawablesWithIntrinsicBounds(drawable, null, null,null);
        }
      }
      
      //背景
      if(bgImg!=null){
        // A background image takes the place of the rounded colour fill, so bgColor is ignored
        // whenever bgImg is set; an uncached image leaves the previous background in place until
        // the load returns.
        Bitmap bm = BitmapCache.getInstance(context).get(bgImg);
        if(bm == null) {
          ImageLoadTask loadTask = new ImageLoadTask(context, textView, bm==null, false, new HttpHelper.Callback() {
            @Override
            public void onResult(Object result, Object type) {
              TextView view = (TextView) type;
              if(result!=null) {
                Bitmap bm = (Bitmap) result;
                if(view!= null){
                  BitmapDrawable bd = new BitmapDrawable(context.getResources(), bm);
                  view.setBackgroundDrawable(bd);
                }
              }
            }
          });
          loadTask.start(new String[]{bgImg});
        }else{
          BitmapDrawable bd = new BitmapDrawable(context.getResources(), bm);
          textView.setBackgroundDrawable(bd);
        }
      }else{
        // Rounded rectangle with a 5 px corner radius, filled with bgColor.
        PaintDrawable paint = new PaintDrawable();  
        paint.setCornerRadius(5.0f);
        Paint fillPaint = paint.getPaint();  
        fillPaint.setColor(bgColor);  
        fillPaint.setStyle(Paint.Style.FILL);
        textView.setBackgroundDrawable(paint);
      }
      
      //位置处理
      /**
       * 内容对齐示例：
           left-top:Gravity.LEFT|Gravity.TOP;
           center-top:Gravity.CENTER_HORIZONTAL|Gravity.TOP;
           right-top:Gravity.RIGHT|Gravity.TOP;
           
           left-center:Gravity.LEFT|Gravity.CENTER_VERTICAL;
           center:Gravity.CENTER;
           right-center:Gravity.RIGHT|Gravity.CENTER_VERTICAL;
           
           left-bottom:Gravity.LEFT|Gravity.BOTTOM;
           center-horizontal-bottom:Gravity.CENTER_HORIZONTAL|Gravity.BOTTOM;
           right-bottom:Gravity.RIGHT|Gravity.BOTTOM;
       */
  
      if (gravityStr.equalsIgnoreCase("left")) {
        if(alignStr.equalsIgnoreCase("top")){
          toast.setGravity(Gravity.LEFT|Gravity.TOP, 0, 0);
        }else if(alignStr.equalsIgnoreCase("center")){
          toast.setGravity(Gravity.LEFT|Gravity.CENTER_VERTICAL, 0, 0);
        }else if(alignStr.equalsIgnoreCase("bottom")){
          toast.setGravity(Gravity.LEFT|Gravity.BOTTOM, 0, 0);
        }
      } else if(gravityStr.equalsIgnoreCase("center")) {
        if(alignStr.equalsIgnoreCase("top")){
          toast.setGravity(Gravity.CENTER_HORIZONTAL|Gravity.TOP, 0, 0);
        }else if(alignStr.equalsIgnoreCase("center")){
          toast.setGravity(Gravity.CENTER, 0, 0);
        }else if(alignStr.equalsIgnoreCase("bottom")){
          toast.setGravity(Gravity.CENTER_HORIZONTAL|Gravity.BOTTOM, 0, 0);
        }
        
      } else if(gravityStr.equalsIgnoreCase("right")) {
        if(alignStr.equalsIgnoreCase("top")){
          toast.setGravity(Gravity.RIGHT|Gravity.TOP, 0, 0);
        }else if(alignStr.equalsIgnoreCase("center")){
          toast.setGravity(Gravity.RIGHT|Gravity.CENTER_VERTICAL, 0, 0);
        }else if(alignStr.equalsIgnoreCase("bottom")){
          toast.setGravity(Gravity.RIGHT|Gravity.BOTTOM, 0, 0);
        }
      }
      // setGravity always gets zero offsets, so the margins are the only fine adjustment; names
      // outside left, center or right with top, center or bottom keep whatever gravity the toast
      // already had.
      toast.setMargin(x,y);
      
      // Stopping the previous timer keeps an older tip's repeat and close tasks from acting on the
      // shared toast.
      if(timer!=null){
        timer.cancel();
        timer = null;
      }
      timer = new Timer();
      // 重复显示toast
      timer.schedule(new TimerTask() {
        @Override
        public void run() {
          // The repeat period is duration/1000+1 milliseconds; for 2000 that is 3 ms, so show is
          // called over and over until the closing task runs.
          toast.show();
        }
      }, 100, duration/1000+1);
      
      // 到时关闭toast并停止定时器
      timer.schedule(new TimerTask(){
        @Override
        public void run() {
          // Runs duration ms after scheduling; cancelling the timer also stops the repeat task. It
          // reads the field, so it cancels whichever timer is current at that moment.
          toast.cancel();
          if (timer!=null) {
            timer.cancel();
          }
        }
      }, duration);
    }
  }
}
