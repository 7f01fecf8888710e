/*
 * Implements one configurable tab or toolbar button as a FrameLayout that holds a centred text
 * Button, a full-size RelativeLayout used for small overlays such as a badge, and optionally an
 * inflated two-part interaction/weibo switcher. parseStyle copies a JSON description into the
 * shared ButtonStyle, and refresh turns that style plus the active and tapped flags into
 * backgrounds, icons, text styling and layout rules. A touch listener turns presses into setTapped
 * calls and, on release, into handleTap. handleTap notifies the tap listener, the action
 * dispatcher (which clears the badge, queues the click callback and opens the target page) and the
 * click listener, in that order. Images come first from BitmapCache or local drawables, and
 * otherwise from ImageLoadTask callbacks that apply the result only if the active or tapped state
 * still matches.
 */
package com.obvanex.appcloud.core.layout;

import android.content.Context;
import android.content.res.ColorStateList;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.ColorMatrixColorFilter;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.graphics.drawable.AnimationDrawable;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.text.TextUtils;
import android.util.Log;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.umeng.analytics.MobclickAgent;
import com.obvanex.appcloud.activity.AppcloudActivity;
import com.obvanex.appcloud.app_imusicapp4038.R;
import com.obvanex.appcloud.net.HttpHelper;
import com.obvanex.appcloud.net.ImageLoadTask;
import com.obvanex.appcloud.core.appui.clazz.AppcloudWebview;
import com.obvanex.appcloud.core.model.ButtonStyle;
import com.obvanex.appcloud.core.listeners.Action;
import com.obvanex.appcloud.core.listeners.ActionDispatcher;
import com.obvanex.appcloud.core.listeners.OneShotDispatcher;
import com.obvanex.appcloud.core.listeners.PositionListener;
import com.obvanex.appcloud.node.AppConfig;
import com.obvanex.appcloud.node.BitmapCache;
import com.obvanex.appcloud.node.BitmapUtils;
import com.obvanex.appcloud.node.Constants;
import com.obvanex.appcloud.node.DrawableUtils;
import com.obvanex.appcloud.node.JsonUtil;
import com.obvanex.appcloud.node.UrlUtils;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Intercepts every touch, so the child Button and overlays never get events directly and all press
 * handling goes through the listener set in the constructor.
 */
public final class TabButtonView extends FrameLayout{
	private Context context;
	/**
	 * The same object is mutated in place by parseStyle and read by refresh, the touch code and
	 * the sizing methods, so it must be parsed before refresh runs.
	 */
	public ButtonStyle style;// button布局样式
	public TextView button;

	/**
	 * The constructor registers the only listener shown; handleTap fires it on every accepted tap.
	 */
	public ActionDispatcher actionRunner;// 消息通知

	private Action clickListener;// 监听

	/**
	 * Once lock() sets this, an active button can still be pressed and tapped again; an unlocked
	 * active button ignores presses.
	 */
	private boolean locked = false;// 不动状态

	private boolean active = false;// 选中状态

	/**
	 * Raw screen coordinates from ACTION_DOWN, used for the cancel-distance test and for choosing
	 * the left or right half in handleTap.
	 */
	private float downX, downY;// 点击坐标

	/**
	 * Package-private so refresh and the image callbacks can read the pressed state; change it
	 * only through setTapped so the Button's pressed state and the images stay in step.
	 */
	boolean tapped = false;// 选中

	private RelativeLayout overlayLayout;

	private PositionListener tapListener = null;

	/**
	 * These two views are null until refresh inflates the interaction layout; their tags hold
	 * Boolean selection flags that handleTap reads.
	 */
	private TextView interactionText, weiboText;// 互动和微博
	private View interactionView;// 互动微博布局视图
	/**
	 * A value of -1 means no anchor, so layout modes 4 and 5 add no RIGHT_OF or LEFT_OF rule.
	 */
	public int leftAnchorId = -1, rightAnchorId = -1;// 锚地id
	private ImageView badge; // 徽章

	public void setClickListener(Action listener) {
		clickListener = listener;
	}

	/**
	 * Listeners run in a fixed order: the position listener gets style.viewId first, then the
	 * dispatcher runs the page-opening logic, and then the optional click action runs.
	 */
	public void handleTap() {
		if (tapListener != null) {
			tapListener.onPosition(style.viewId);
		}
		actionRunner.notifyListeners();
		if (clickListener != null) {
			clickListener.execute();
		}
		// 如果是布局视图,点击右边进行微博,点击左边进行互动
		if (interactionView != null) {
			// The tap counts as the right half when the raw down x passes getX() plus half the
			// width. For example, with getX() 100 and width 200, the split falls at 200, so a down
			// at 250 picks the weibo side.
			if (downX > this.getX() + this.getWidth() / 2) {
				Log.i("tag", "------------微博");
				// Switches only when the other half is currently selected, so tapping the half
				// that is already selected reloads nothing.
				if ((Boolean) (interactionText.getTag())) {
					weiboText.setSelected(true);
					interactionText.setSelected(false);
					weiboText.setTag(true);
					interactionText.setTag(false);
					// Builds the URL from the configured root path and app id, then loads it into
					// the activity's shared web view. Storing it in Constants lets a later refresh
					// restore the same selection.
					String weiboUrl = AppConfig.getInstance(context).getRawRootPath() + "sinablog?appid=" + AppConfig.getInstance(context).getAppId();
					((AppcloudWebview) ((AppcloudActivity) context).layoutManager.webviewHolder.getView()).loadUrl(weiboUrl);
					Constants.currentInteractionUrl = weiboUrl;// 保存地址
				}
			} else {
				Log.i("tag", "------------互动");
				// Mirrors the right-half branch. It loads Constants.interactionUrl, which a
				// refresh of a contextType 2 button records, so that refresh has to happen first
				// for this URL to be set.
				if ((Boolean) (weiboText.getTag())) {
					interactionText.setSelected(true);
					weiboText.setSelected(false);
					interactionText.setTag(true);
					weiboText.setTag(false);
					((AppcloudWebview) ((AppcloudActivity) context).layoutManager.webviewHolder.getView()).loadUrl(Constants.interactionUrl);
					Constants.currentInteractionUrl = Constants.interactionUrl;// 保存地址
				}
			}
		}

	}

	/**
	 * Builds the child views before the listeners. The Button is added first and the overlay
	 * layout second, so overlays draw above the text and icon.
	 */
	public TabButtonView(final Context context) {
		super(context);
		this.context = context;
		active = false;

		{
			FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
			params.gravity = Gravity.CENTER;
			style = new ButtonStyle(this.context);
			button = new Button(this.context);
			// Clears the platform Button background so only this view's own background, which
			// refresh sets, is visible.
			button.setBackgroundDrawable(null);
			addView(button, params);
		}

		{
			// The overlay layout fills the whole button, which is what lets addOverlay pin views
			// to its top-right corner.
			FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.FILL_PARENT, ViewGroup.LayoutParams.FILL_PARENT);
			overlayLayout = new RelativeLayout(this.context);
			addView(overlayLayout, params);
		}

		actionRunner = new ActionDispatcher();
		actionRunner.addListener(new ActionDispatcher.ActionListener() {
			@Override
			public void onAction() {

				// 去除徽章
				hideBadge();

				// 执行点击回调
				final String callback = style.onClickCallback;
				// The callback is not run straight away. It is handed to the layout manager's
				// one-shot dispatcher, which decides when it runs.
				if (callback != null) {
					((AppcloudActivity) TabButtonView.this.context).layoutManager.oneShotDispatcher.addListener(new OneShotDispatcher.OneShotListener() {
						@Override
						public void onOnce() {
							((AppcloudActivity) TabButtonView.this.context).layoutManager.runCallback(callback);
						}
					});
				}
				// 执行跳转操作
				String targetId = style.href;
				String targetView = style.target;
				// A viewId of 1000 suppresses page navigation, though the badge removal and
				// callback above still happen.
				if (style.viewId != 1000) {
					((AppcloudActivity) TabButtonView.this.context).appDataManager.openPage(targetId, targetView);
				}
			}
		});

		setOnTouchListener(new View.OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				final int action = event.getAction();
				// A press marks the button tapped only when it is inactive, or when it is active
				// and locked, so tapping the current tab normally does nothing.
				if (action == MotionEvent.ACTION_DOWN) {// 按下
					downX = event.getRawX();// 获得按下的坐标
					downY = event.getRawY();
					if (!isActive()) {
						setTapped(true);
					} else {
						if (isLocked()) {
							setTapped(true);
						}
					}
				} else if (action == MotionEvent.ACTION_UP) {// 抬起
					if (tapped) {
						// Resets the background to the identity colour matrix before the tap is
						// handled, removing the pressed brightening that refresh applied.
						TabButtonView.this.getBackground().setColorFilter(new ColorMatrixColorFilter(normalMatrix));//正常渐变0,0,0,0
						TabButtonView.this.setBackgroundDrawable(TabButtonView.this.getBackground());
						handleTap();
					}
					setTapped(false);
				} else if (action == MotionEvent.ACTION_CANCEL) {// 取消
					// A cancel can still count as a tap. It does so when the finger moved less
					// than the touch slop from the down point and is still inside the view's
					// visible rect on screen. For example, a 3px move against an 8px slop inside
					// the rect still calls handleTap.
					float curX = event.getRawX();// 获得滑动的坐标
					float curY = event.getRawY();

					if (tapped) {
						TabButtonView.this.getBackground().setColorFilter(new ColorMatrixColorFilter(normalMatrix));//正常渐变0,0,0,0
						TabButtonView.this.setBackgroundDrawable(TabButtonView.this.getBackground());
						float moveDistance = (float) Math.sqrt(Math.pow(curX - downX, 2) + Math.pow(curY - downY, 2));//滑动距离
						// 如果滑动距离小于TouchSlop值,则view被认为是touched状态,修正弹起状态也为touched
						if (moveDistance < ViewConfiguration.getTouchSlop()) {
							final Rect rect = new Rect();
							v.getGlobalVisibleRect(rect);
							if (rect.contains((int) event.getRawX(), (int) event.getRawY())) {
								handleTap();
							}
						}
					}
					// Clearing tapped after handling calls refresh again through setTapped, which
					// restores the unpressed icon and background.
					setTapped(false);
				}
				return true;
			}
		});

	}

	/**
	 * A 4x5 colour matrix that keeps each channel and adds 75 to red, green and blue (offsets at
	 * indices 4, 9 and 14), so the pressed background looks brighter.
	 */
	final float[] pressedMatrix = new float[] { 1, 0, 0, 0, 75, 0, 1, 0, 0, 75, 0, 0, 1, 0, 75, 0, 0, 0, 1, 0 };//按下渐变75,75,75

	@Override
	public boolean onInterceptTouchEvent(MotionEvent ev) {
		return true;
	}

	/** 动画 */
	AnimationDrawable animation = null;

	/**
	 * The identity colour matrix, used to undo the pressed brightening.
	 */
	final float[] normalMatrix = new float[] { 1, 0, 0, 0, 0, 0, 1, 0, 0, 0, 0, 0, 1, 0, 0, 0, 0, 0, 1, 0 };

	/** 工具条解析 */
	public ButtonStyle parseStyle(JSONObject style) {
		// Writes into and returns this.style rather than a new object. Any key that is absent
		// keeps its previous value, so parsing several JSON objects in turn layers them.
		ButtonStyle buttonStyle = this.style;
		if (style != null) {
			long startTime = System.currentTimeMillis();
			buttonStyle.singleton = JsonUtil.optInt(style, "singleton", buttonStyle.singleton);
			buttonStyle.identifier = JsonUtil.optInt(style, "identifier", buttonStyle.identifier);
			buttonStyle.type = JsonUtil.optInt(style, "type", buttonStyle.type);
			buttonStyle.contextType = JsonUtil.optInt(style, "context", buttonStyle.contextType);
			buttonStyle.viewId = JsonUtil.optInt(style, "viewId", buttonStyle.viewId);
			// Derives a missing identifier. For example, identifier -1 with type -1 and context 3
			// gives identifier 3, while type 2 would give 2.
			if (buttonStyle.identifier < 0) {
				if (buttonStyle.type >= 0) {
					buttonStyle.identifier = buttonStyle.type;
				} else {
					buttonStyle.identifier = buttonStyle.contextType;
				}
			}
			buttonStyle.href = JsonUtil.optString(style, "href", buttonStyle.href);
			buttonStyle.onLeaveCallback = JsonUtil.optString(style, "onLeaveCallback", buttonStyle.onLeaveCallback);
			buttonStyle.target = JsonUtil.optString(style, "target", buttonStyle.target);
			buttonStyle.defaultTarget = JsonUtil.optString(style, "default_target", buttonStyle.defaultTarget);
			buttonStyle.onClickCallback = JsonUtil.optString(style, "onClickCallback", buttonStyle.onClickCallback);
			buttonStyle.buttonType = JsonUtil.optInt(style, "buttonType", buttonStyle.buttonType);
			if (style.has("bgColor")) {
				buttonStyle.bgColor = (Constants.parseColor(JsonUtil.optString(style, "bgColor", null)));
			}
			buttonStyle.bgImg = JsonUtil.optString(style, "bgImg", buttonStyle.bgImg);
			buttonStyle.text = JsonUtil.optString(style, "text", buttonStyle.text);

			// 友盟计数
			if (buttonStyle.text != null) {
				buttonStyle.text = buttonStyle.text.trim();
			}
			// For buttons with buttonType 0 whose trimmed text differs from the page currently
			// being tracked, analytics page tracking switches: the old page is ended and the new
			// one started. An empty current name means no page was started, so only onPageStart
			// runs.
			if (buttonStyle.buttonType == 0 && !Constants.currentPageName.equals(buttonStyle.text) && buttonStyle.text != null) {
				if (Constants.currentPageName.equals("")) {
					MobclickAgent.onPageStart(buttonStyle.text);
				} else {
					MobclickAgent.onPageEnd(Constants.currentPageName);
					MobclickAgent.onPageStart(buttonStyle.text);
				}
				Constants.currentPageName = buttonStyle.text;
			}

			if (style.has("textColor")) {
				buttonStyle.textColor = (Constants.parseColor(JsonUtil.optString(style, "textColor", null)));
			}
			if (style.has("textActiveColor")) {
				buttonStyle.textActiveColor = (Constants.parseColor(JsonUtil.optString(style, "textActiveColor", null)));
			}
			// No active text color was given, so the selected state uses the same color as the
			// normal text.
			if (!style.has("textActiveColor")) {
				// Runs after the textColor parse, so it picks up a textColor given in this same
				// JSON object.
				buttonStyle.textActiveColor = buttonStyle.textColor;
			}
			buttonStyle.textAlign = JsonUtil.optInt(style, "textAlign", buttonStyle.textAlign);
			buttonStyle.layout = JsonUtil.optInt(style, "layout", buttonStyle.layout);
			buttonStyle.visible = JsonUtil.optBoolean(style, "visible", buttonStyle.visible);
			buttonStyle.icon = JsonUtil.optString(style, "icon", buttonStyle.icon);
			buttonStyle.toggleIcon = JsonUtil.optString(style, "toggleIcon", buttonStyle.toggleIcon);
			// With no "clickIcon" key this falls back to the current toggleIcon rather than the
			// previous clickIcon.
			buttonStyle.clickIcon = JsonUtil.optString(style, "clickIcon", buttonStyle.toggleIcon);
			buttonStyle.foreColor = JsonUtil.optBoolean(style, "foreColor", buttonStyle.foreColor);
			// The foreground (selected) image defaults to the background image, and values shorter
			// than four characters after trimming are treated as missing.
			buttonStyle.foreImg = JsonUtil.optString(style, "foreImg", buttonStyle.bgImg);
			if (buttonStyle.foreImg == null || buttonStyle.foreImg.trim().length() < 4) {
				buttonStyle.foreImg = buttonStyle.bgImg;
			}
			buttonStyle.maxEms = JsonUtil.optInt(style, "maxEms", buttonStyle.maxEms);
			if (style.has("padding")) {
				// The four-element array is read in top, right, bottom, left order, and each value
				// is converted from dp to pixels.
				final int[] padding = JsonUtil.toIntArray(style.optJSONArray("padding"));
				if (padding != null) {
					buttonStyle.padding = new ButtonStyle.Spacing();
					buttonStyle.padding.top = BitmapUtils.dip2px(padding[0]);
					buttonStyle.padding.right = BitmapUtils.dip2px(padding[1]);
					buttonStyle.padding.bottom = BitmapUtils.dip2px(padding[2]);
					buttonStyle.padding.left = BitmapUtils.dip2px(padding[3]);
				}
			}

			if (style.has("margin")) {
				final int[] margin = JsonUtil.toIntArray(style.optJSONArray("margin"));
				if (margin != null) {
					buttonStyle.margin = new ButtonStyle.Spacing();
					buttonStyle.margin.top = BitmapUtils.dip2px(margin[0]);
					buttonStyle.margin.right = BitmapUtils.dip2px(margin[1]);
					buttonStyle.margin.bottom = BitmapUtils.dip2px(margin[2]);
					buttonStyle.margin.left = BitmapUtils.dip2px(margin[3]);
				}
			}

			if (style.has("textShadow")) {
				final JSONArray textShadow = JsonUtil.optArray(style, "textShadow", null);
				if (textShadow != null) {
					buttonStyle.textShadow = buttonStyle.new TextShadow();
					// Shadow arrays are laid out as [color, dx, dy, radius]: index 0 is a colour
					// string and indices 1 to 3 are floats.
					buttonStyle.textShadow.radius = JsonUtil.optFloatAt(textShadow, 3);
					buttonStyle.textShadow.dx = JsonUtil.optFloatAt(textShadow, 1);
					buttonStyle.textShadow.dy = JsonUtil.optFloatAt(textShadow, 2);
					buttonStyle.textShadow.color = Constants.parseColor(JsonUtil.getFirstString(textShadow));
				}
			}

			if (style.has("boxShadow")) {
				final JSONArray boxShadow = JsonUtil.optArray(style, "boxShadow", null);
				if (boxShadow != null) {
					buttonStyle.boxShadow = new ButtonStyle.BoxShadow();
					buttonStyle.boxShadow.radius = JsonUtil.optFloatAt(boxShadow, 3);
					buttonStyle.boxShadow.dx = JsonUtil.optFloatAt(boxShadow, 1);
					buttonStyle.boxShadow.dy = JsonUtil.optFloatAt(boxShadow, 2);
					buttonStyle.boxShadow.color = Constants.parseColor(JsonUtil.getFirstString(boxShadow));
				}
			}

			// Unlike most fields, these are reset to 0 when the key is absent instead of keeping
			// their earlier value.
			buttonStyle.iconHeight = BitmapUtils.dip2px(JsonUtil.optInt(style, "iconHeight", 0));
			buttonStyle.iconWidth = BitmapUtils.dip2px(JsonUtil.optInt(style, "iconWidth", 0));

			if (style.has("font")) {
				final JSONArray font = JsonUtil.optArray(style, "font", null);
				if (font != null) {
					buttonStyle.font = new ButtonStyle.FontStyle();
					buttonStyle.font.family = JsonUtil.getFirstString(font);
					// Font arrays are [family, size, style], with size defaulting to 12 and style
					// to Typeface.NORMAL.
					buttonStyle.font.size = JsonUtil.optIntAt(font, 1, 12);
					buttonStyle.font.style = JsonUtil.optIntAt(font, 2, Typeface.NORMAL);
				}
			}

			if (style.has("border")) {
				final JSONArray border = JsonUtil.optArray(style, "border", null);
				if (border != null) {
					buttonStyle.border = new ButtonStyle.BorderStyle();
					// Border width (index 0, default 0) and radius (index 1, default 12) are both
					// converted from dp to pixels.
					buttonStyle.border.width = BitmapUtils.dip2px(JsonUtil.optIntAt(border, 0, 0));
					buttonStyle.border.radius = BitmapUtils.dip2px(JsonUtil.optIntAt(border, 1, 12));
					// Index 2 of the border array, when given, is an object holding a "color" array
					// of four ints, and each of those ints goes through dip2px like the spacing
					// fields.
					final JSONObject colors = border.optJSONObject(2);
					final int[] color = colors == null ? null : JsonUtil.toIntArray(colors.optJSONArray("color"));
					if (color != null) {
						buttonStyle.border.color = new ButtonStyle.Spacing();
						buttonStyle.border.color.top = BitmapUtils.dip2px(color[0]);
						buttonStyle.border.color.right = BitmapUtils.dip2px(color[1]);
						buttonStyle.border.color.bottom = BitmapUtils.dip2px(color[2]);
						buttonStyle.border.color.left = BitmapUtils.dip2px(color[3]);
					}
				}
			}

			if (style.has("minHeight")) {
				buttonStyle.minHeight = BitmapUtils.dip2px(JsonUtil.optInt(style, "minHeight", -1));
			}
			// 工具条解析完毕
			Log.i("TabButtonStyle", "use time : " + (System.currentTimeMillis() - startTime));
		}
		return buttonStyle;
	}

	public void refresh() {

		// When the Button shows the free_listener_music string, all styling is skipped and only a
		// fixed shape background is set.
		if (!this.button.getText().equals(this.context.getResources().getString(R.string.free_listener_music))) {

			Bitmap inBackgroundBitmap = null; // 背景图片
			Bitmap inForegroundBitmap = null; // 选中图片
			Bitmap inIconBitmap = null; // 图标图片
			Bitmap inToggleIconBitmap = null; // 选中图标图片
			Bitmap inClickIconBitmap = null; // 点击图标图片

			// Both versions are snapshots taken on entry, so the version tests below are true only
			// if Constants.imageVersion changed while this method ran. Otherwise only a cache miss
			// starts a download.
			final int inBackgroundVersion = Constants.imageVersion;

			final int inForegroundVersion = Constants.imageVersion;

			setBackgroundColor(Color.TRANSPARENT);

			// 加载背景图片
			if (style.buttonType != 0 && style.bgImg != null && style.bgImg.startsWith(Constants.localImagePrefix) && !active) {

				final String icon = style.bgImg.substring(Constants.localImagePrefix.length());
				final Drawable drawAbleBackground = DrawableUtils.getDrawable(this.context, icon);
				this.setBackgroundDrawable(drawAbleBackground);

			} else {
				if (style.buttonType != 0 && style.bgImg != null && style.bgImg.length() > 0) {
					inBackgroundBitmap = BitmapCache.getInstance(this.context).get(style.bgImg);
					if (!active) {
						applyBackgroundBitmap(inBackgroundBitmap);
					}
				}

				// 选中背景图片
				if (style.buttonType != 0 && style.bgImg != null && style.bgImg.startsWith(Constants.localImagePrefix) && active) {

					final String icon = style.bgImg.substring(Constants.localImagePrefix.length());
					final Drawable drawAbleBackground = DrawableUtils.getDrawable(this.context, icon);
					this.setBackgroundDrawable(drawAbleBackground);
				} else {
					// 加载选中背景图片
					if (style.buttonType != 0 && style.foreImg != null && style.foreImg.length() > 0) {
						inForegroundBitmap = BitmapCache.getInstance(this.context).get(style.foreImg);
						if (active) {// 如果是选中状态背景图片
							applyBackgroundBitmap(inForegroundBitmap);
						}
					}
					// Applied after the background is chosen, so the brightening filter sits on
					// whichever drawable is current.
					if (tapped) {// 按下图片
						this.getBackground().setColorFilter(new ColorMatrixColorFilter(pressedMatrix));
						this.setBackgroundDrawable(this.getBackground());
					}
					if ((style.buttonType != 0 && inBackgroundBitmap == null) || inBackgroundVersion != Constants.imageVersion) {
						// The callback checks isActive() when the image arrives, not when the
						// request starts, so a background that arrives after the button became
						// active is dropped.
						new ImageLoadTask(this.context, null, true, 0, 0, false, new HttpHelper.Callback() {
							@Override
							public void onResult(Object data, Object otherData) {
								final Bitmap src_image = data == null ? null : (Bitmap) data;
								if (src_image != null && !isActive()) {
									applyBackgroundBitmap(src_image);
								}
							}
						}).start(new String[] { style.bgImg });
					}

					// The selected-state counterpart: the downloaded foreground image is applied
					// only if the button is active when it arrives.
					if ((style.buttonType != 0 && inForegroundBitmap == null) || inForegroundVersion != Constants.imageVersion) {
						new ImageLoadTask(this.context, null, true, 0, 0, false, new HttpHelper.Callback() {
							@Override
							public void onResult(Object data, Object otherData) {
								final Bitmap src_image = data == null ? null : (Bitmap) data;
								if (src_image != null && isActive()) {
									applyBackgroundBitmap(src_image);
								}
							}
						}).start(new String[] { style.foreImg });
					}

				}
			}

			// 加载图标图片
			if (UrlUtils.isValid(style.icon) && style.icon.startsWith(Constants.localImagePrefix)) {

				final String icon = style.icon.substring(Constants.localImagePrefix.length());
				final Drawable drawAbleIcon = DrawableUtils.getDrawable(this.context, icon);
				// A local normal icon is shown only in the plain state, neither pressed nor
				// selected.
				if (drawAbleIcon != null && !tapped && !active) {
					applyIconDrawable(drawAbleIcon);
				}

			} else {
				if (UrlUtils.isValid(style.icon)) {
					inIconBitmap = BitmapCache.getInstance(this.context).get(style.icon);
					if (!active && !tapped) {
						if (inIconBitmap != null) {
							applyIconBitmap(inIconBitmap);
						}
					}
				}

				// 选中图标图片
				if (UrlUtils.isValid(style.toggleIcon) && style.toggleIcon.startsWith(Constants.localImagePrefix)) {

					final String icon = style.toggleIcon.substring(Constants.localImagePrefix.length());
					final Drawable drawAbleIcon = DrawableUtils.getDrawable(this.context, icon);
					if (drawAbleIcon != null && active) {
						applyIconDrawable(drawAbleIcon);
					}

				} else {
					if (UrlUtils.isValid(style.toggleIcon)) {
						inToggleIconBitmap = BitmapCache.getInstance(this.context).get(style.toggleIcon);
						if (active) {// 如果是选中状态图标图片
							if (inToggleIconBitmap != null) {
								applyIconBitmap(inToggleIconBitmap);								
							}
								
						}
					}

					// 点击图标
					if (UrlUtils.isValid(style.clickIcon) && style.clickIcon.startsWith(Constants.localImagePrefix)) {

						final String icon = style.clickIcon.substring(Constants.localImagePrefix.length());
						final Drawable drawAbleIcon = DrawableUtils.getDrawable(this.context, icon);
						if (drawAbleIcon != null && tapped && !active) {
							applyIconDrawable(drawAbleIcon);
						}

					} else {
						// 加载点击图标图片
						if (UrlUtils.isValid(style.clickIcon)) {
							inClickIconBitmap = BitmapCache.getInstance(this.context).get(style.clickIcon);
							if (!active && tapped) {
								if (inClickIconBitmap != null) {
									applyIconBitmap(inClickIconBitmap);
								}
							}
						}

						// 加载图标图片
						if (inIconBitmap == null) {
							// Starts only on a cache miss for the normal icon. The result is
							// applied only if the button is not active when it arrives.
							ImageLoadTask loadTask = new ImageLoadTask(this.context, null, inIconBitmap == null, 0, 0, false, new HttpHelper.Callback() {
								@Override
								public void onResult(Object data, Object otherData) {
									final Bitmap src_image = data == null ? null : (Bitmap) data;
									if (src_image != null && !isActive()) {
										applyIconBitmap(src_image);
									}
								}
							});
							new ButtonStyle(context);
							loadTask.start(new String[] { style.icon });
						}

						// 加载选中图标图片
						if (inToggleIconBitmap == null) {
							new ImageLoadTask(this.context, null, inToggleIconBitmap == null, 0, 0, false, new HttpHelper.Callback() {
								@Override
								public void onResult(Object data, Object otherData) {
									final Bitmap src_image = data == null ? null : (Bitmap) data;
									if (src_image != null && isActive()) {
										applyIconBitmap(src_image);
									}
								}
							}).start(new String[] { style.toggleIcon });
						}
						// 加载点击图标图片
						if (inClickIconBitmap == null) {
							new ImageLoadTask(this.context, null, inToggleIconBitmap == null, 0, 0, false, new HttpHelper.Callback() {
								@Override
								public void onResult(Object data, Object otherData) {
									final Bitmap src_image = data == null ? null : (Bitmap) data;
									// The click icon is applied only if the button is still
									// pressed when the download finishes.
									if (src_image != null && tapped) {
										applyIconBitmap(src_image);
									}
								}
							}).start(new String[] { style.clickIcon });
						}

					}

				}

			}

			button.setEllipsize(TextUtils.TruncateAt.END);
			// Maps the selected state to textActiveColor and every other state to textColor.
			// setActive drives this through button.setSelected.
			button.setTextColor(new ColorStateList(new int[][] { new int[] { android.R.attr.state_selected }, new int[] {} }, new int[] { style.textActiveColor, style.textColor }));
			if (style.textShadow != null) {
				button.setShadowLayer(style.textShadow.radius, style.textShadow.dx, style.textShadow.dy, style.textShadow.color);
			}
			if (style.font != null) {
				button.setTextSize(style.font.size);
				button.setTypeface(Typeface.create(style.font.family, style.font.style));
			}
			button.setSingleLine();
			// Allows one more em than maxEms, matching the maxEms + 1 used in computeWidth.
			button.setMaxEms(style.maxEms + 1);
			if (style.text != null) {
				button.setText(style.text);
				// 如果是互动
				if (style.text != null) {
					// An interaction button with contextType 1 replaces its own Button with the
					// inflated switcher. This happens only once, and only when
					// Constants.interactionEnabled is set.
					if (style.text.equals("互动") && style.contextType == 1) {
						if (interactionView == null && Constants.interactionEnabled) {
							interactionView = inflate(getContext(), R.layout.layout_interaction, null);// 创建切换view
							FrameLayout.LayoutParams vParams = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
							vParams.gravity = Gravity.CENTER;
							addView(interactionView, vParams);// 添加
							button.setVisibility(GONE);
							interactionText = (TextView) interactionView.findViewById(R.id.tv_interaction);
							// 初始化标记
							interactionText.setTag(true);
							interactionText.setSelected(true);
							weiboText = (TextView) interactionView.findViewById(R.id.tv_weibo);
							weiboText.setTag(false);
							interactionText.setText(style.text);
							weiboText.setText("微博");
							if (style.font != null) {
								interactionText.setTextSize(style.font.size);
								weiboText.setTextSize(style.font.size);
							}
						}

						// Restores the selected half on each refresh from the last loaded URL, so
						// the switcher matches the web view after the button is rebuilt.
						if (interactionView != null && Constants.currentInteractionUrl != null) {// 初始化默认地址
							// 判断哪一个是选中的
							if (Constants.currentInteractionUrl.equals(Constants.interactionUrl)) {
								interactionText.setTag(true);
								interactionText.setSelected(true);
								weiboText.setTag(false);
								weiboText.setSelected(false);
							} else {
								interactionText.setTag(false);
								interactionText.setSelected(false);
								weiboText.setTag(true);
								weiboText.setSelected(true);
							}
						}
					} else if (style.text.equals("互动") && style.contextType == 2) {
						// A contextType 2 interaction button only records the default URL and
						// target that the switcher's left half loads later.
						Constants.interactionUrl = style.href;// 记录默认的地址
						Constants.interactionTarget = style.target;
					}
				}
			}
			button.setCompoundDrawablePadding(style.drawablePadding);
			button.setPadding(0, 0, 0, 0);

			button.setGravity(Gravity.CENTER);

			if (style.minHeight > 0) {
				button.setMinHeight(style.minHeight);
			}
			// These parameters are RelativeLayout ones, so this branch assumes the parent is a
			// RelativeLayout. Layout codes map to 1 left, 2 right, 3 centre, 4 right of the left
			// anchor and 5 left of the right anchor, and every case also centres vertically.
			if (style.identifier == 1 || style.buttonType == 2) {
				final RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
				switch (style.layout) {
				case 1:
					params.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
					break;
				case 2:
					params.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
					break;
				case 3:
					params.addRule(RelativeLayout.CENTER_IN_PARENT);
					break;
				case 4:
					if (-1 != leftAnchorId) {
						params.addRule(RelativeLayout.RIGHT_OF, leftAnchorId);
					}
					break;
				case 5:
					if (-1 != rightAnchorId) {
						params.addRule(RelativeLayout.LEFT_OF, rightAnchorId);
					}
					break;
				default:
					// do nothing
					break;
				}
				if (style.margin != null) {
					params.setMargins(style.margin.left, style.margin.top, style.margin.right, style.margin.bottom);
				}
				params.addRule(RelativeLayout.CENTER_VERTICAL);
				setLayoutParams(params);
			}

			// The view id is set to style.viewId, the same value handleTap passes to the position
			// listener.
			this.setId(style.viewId);
			this.setVisibility(style.visible ? VISIBLE : GONE);
			if (style.padding != null) {
				this.setPadding(style.padding.left, style.padding.top, style.padding.right, style.padding.bottom);
			}
		} else {
			this.button.setBackgroundResource(R.drawable.shape_free);// 设置图片布局
		}

	}

	/** 按钮基于文本所需的最小宽度 */
	public int computeWidth() {
		// Estimates width as one fixed CJK glyph's width times (maxEms + 1), plus horizontal
		// padding. The icon size is added only for side-icon alignments. For example, a 14px glyph
		// with maxEms 4 and a 20px icon plus 5px padding each side gives 70 + 20 + 10 = 100. Reads
		// style.font and style.padding without null checks.
		int width = 0;
		if (style.textAlign != 1 && style.textAlign != 3) {
			width = BitmapUtils.measureTextWidth("汗", style.font.size) * (style.maxEms + 1) + style.iconHeight + style.padding.left + style.padding.right;
		} else {
			width = BitmapUtils.measureTextWidth("汗", style.font.size) * (style.maxEms + 1) + style.padding.left + style.padding.right;
		}
		return width;
	}

	/** 按钮基于文本所需的最小高度 */
	private int computeHeight() {
		// For side-icon alignments, height is half the text height plus icon and vertical padding.
		// For top or bottom icons (textAlign 1 or 3), the full text height is stacked with the
		// icon.
		int height = 0;
		if (style.textAlign != 1 && style.textAlign != 3) {
			height = style.padding.top + style.padding.bottom + style.iconHeight + BitmapUtils.measureTextHeight(style.font.size) / 2;
		} else {
			height = style.iconHeight + BitmapUtils.measureTextHeight(style.font.size) + style.padding.top + style.padding.bottom;
		}
		return height;
	}

	/** 应用背景图片 */
	public void applyBackgroundBitmap(Bitmap inBackgroundBitmap) {
		// A bgColor of -2 or buttonType 0 skips the colour, unless foreColor forces it.
		if ((style.bgColor != -2 && style.buttonType != 0) || style.foreColor) {
			setBackgroundColor(style.bgColor);
		}
		// Tab-bar buttons get the bitmap scaled to the computed text size. Other buttons are
		// resized to minHeight, or to the computed height when minHeight is not positive, with 0
		// passed as the width.
		if (style.identifier == Constants.tabBarIdentifier) {
			final Bitmap bitmap = BitmapUtils.scaleBitmap(inBackgroundBitmap, computeWidth(), computeHeight());
			setBackgroundDrawable(new BitmapDrawable(context.getResources(), bitmap));
		} else {
			final Bitmap bitmap = BitmapUtils.resizeBitmap(inBackgroundBitmap, 0, style.minHeight <= 0 ? computeHeight() : style.minHeight);
			setBackgroundDrawable(new BitmapDrawable(context.getResources(), bitmap));
		}

	}

	/** 应用图标图片 */
	public void applyIconBitmap(Bitmap inIconBitmap) {
		// Resizes to iconWidth by iconHeight, which parseStyle leaves at 0 when those keys are
		// missing.
		final Bitmap bitmap = BitmapUtils.resizeBitmap(inIconBitmap, style.iconWidth, style.iconHeight);
		BitmapDrawable drawAbleIcon = new BitmapDrawable(context.getResources(), bitmap);
		drawAbleIcon.setAntiAlias(true);
		applyIconDrawable(drawAbleIcon);
	}

	/** 应用图标Drawable */
	private void applyIconDrawable(Drawable drawAbleIcon) {

		if (drawAbleIcon != null) {
			FrameLayout.LayoutParams params = (FrameLayout.LayoutParams) button.getLayoutParams();
			drawAbleIcon.setBounds(0, 0, drawAbleIcon.getIntrinsicWidth(), drawAbleIcon.getIntrinsicHeight());
			// textAlign chooses where the icon sits: 1 is below the text, 2 and 5 are to the
			// right, 3 is above it, and 4 is on the left. Case 4 first sets a right drawable and
			// then replaces it with a left one.
			switch (style.textAlign) {
			case 1:
				if (style.text == null) {
					// With no text, the bottom icon is shifted up by half a text line so it sits
					// closer to the centre.
					final int offset = (int) (BitmapUtils.measureTextHeight(style.font.size) * .5);
					drawAbleIcon.setBounds(0, 0 - offset, drawAbleIcon.getIntrinsicWidth(), drawAbleIcon.getIntrinsicHeight() - offset);
				}
				button.setCompoundDrawables(null, null, null, drawAbleIcon);
				break;
			case 2:
			case 5:
				button.setCompoundDrawables(null, null, drawAbleIcon, null);
				params.gravity = Gravity.RIGHT | Gravity.CENTER_VERTICAL;
				break;
			case 3:
				// Centres a top icon inside minHeight. For example, minHeight 100, text height 20,
				// a 30px icon with text, padding 5 and 5, and drawablePadding 10 leave 30, so the
				// icon moves down by 15. A negative remainder gives no shift.
				final int offset = style.minHeight - BitmapUtils.measureTextHeight(style.font.size) - (style.text != null ? drawAbleIcon.getIntrinsicHeight() : 0) - style.padding.top - style.padding.bottom - style.drawablePadding;
				final int topOffset = offset > 0 ? offset / 2 : 0;
				drawAbleIcon.setBounds(new Rect(0, topOffset, drawAbleIcon.getIntrinsicWidth(), drawAbleIcon.getIntrinsicHeight() + topOffset));
				button.setCompoundDrawables(null, drawAbleIcon, null, null);
				break;
			case 4:
				button.setCompoundDrawables(null, null, drawAbleIcon, null);
				params.gravity = Gravity.LEFT | Gravity.CENTER_VERTICAL;
				if (style.text == null) {
					// With no text, the left icon is pushed right by half a glyph width.
					final int leftOffset = (int) (BitmapUtils.measureTextWidth("汗", style.font.size) * .5);
					drawAbleIcon.setBounds(leftOffset, 0, leftOffset + drawAbleIcon.getIntrinsicWidth(), drawAbleIcon.getIntrinsicHeight());
				}
				button.setCompoundDrawables(drawAbleIcon, null, null, null);
				break;
			default:
				// do nothing
				break;
			}
		}
	}

	public void setLeftAnchorId(int id) {
		leftAnchorId = id;
	}

	/**
	 * Getter method for property active.
	 * 
	 * @return property value of active
	 */
	public boolean isActive() {
		return active;
	}

	/**
	 * Setter method for property active.
	 * 
	 * @param active
	 *            value to be assigned to property active
	 */
	public void setActive(final boolean active) {
		// Only a real change updates the Button's selected state, which picks the text colour, and
		// rebuilds images through refresh. A fixed label skips both.
		if (this.active != active) {
			this.active = active;
			if (!this.button.getText().equals("免流量")) {
				this.button.setSelected(active);
				refresh();
			}
		}
	}

	/**
	 * Setter method for property tapped.
	 * 
	 * @param tapped
	 *            value to be assigned to property tapped
	 */
	public void setTapped(final boolean tapped) {
		// Same change guard as setActive, driving the Button's pressed state and the tapped-icon
		// and pressed-background choices in refresh.
		if (this.tapped != tapped) {
			this.tapped = tapped;
			if (!this.button.getText().equals("免流量")) {
				this.button.setPressed(tapped);
				refresh();
			}
		}
	}

	/**
	 * Getter method for property locked.
	 * 
	 * @return property value of locked
	 */
	public boolean isLocked() {
		return locked;
	}

	/**
	 * 不动状态
	 */
	public void lock() {
		// There is no unlock; once locked, the button stays locked.
		locked = true;
	}

	public void setLabel(String text) {
		// Only the first label, replacing a null text, triggers a full refresh. Later labels just
		// change the Button text.
		final boolean update = style.text == null;
		style.text = text;
		button.setText(text);
		if (update) {
			refresh();
		}
	}

	public ButtonStyle getStyle() {
		return style;
	}

	public void setTapListener(PositionListener tapListener) {
		this.tapListener = tapListener;
	}

	public void addOverlay(View view) {
		// Each overlay is an 8dp square pinned to the top-right with 8dp top and right margins.
		final RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(BitmapUtils.dip2px(8), BitmapUtils.dip2px(8));
		params.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
		params.rightMargin = BitmapUtils.dip2px(8);
		params.topMargin = BitmapUtils.dip2px(8);
		overlayLayout.addView(view, params);
	}

	public void removeOverlay(View view) {
		overlayLayout.removeView(view);
	}
	
	public void showBadge(){
		// The work is posted to the view's message queue, so it can be called from any thread. The
		// null check means repeated calls add only one badge.
		post(new Runnable() {
			@Override
			public void run() {
				if(badge == null){
					badge = new ImageView(context);
					badge.setImageResource(R.drawable.shape_red_circle);
					badge.setScaleType(ImageView.ScaleType.CENTER);
					addOverlay(badge);
				}
			}
		});
	}
	
	public void hideBadge(){
		// Also posted, so it runs after any showBadge already queued. handleTap reaches it through
		// the dispatcher listener on every tap.
		post(new Runnable() {
			@Override
			public void run() {
				if(badge != null){
					removeOverlay(badge);
					badge = null;
				}
			}
		});
		
	}

}
