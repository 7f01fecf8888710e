package com.obvanex.appcloud.core.model;

import android.content.Context;
import android.graphics.Color;
import android.graphics.Typeface;

/**
 * Style of one title-bar or tab-bar button, filled from the node JSON by TabButtonView.parseStyle.
 */
public final class ButtonStyle {

	/** Four sides in pixels (also used for the border colour quadruple). */
	public static class Spacing {
		/**
		 * Each side defaults to 0.
		 */
		public int top, right, bottom, left;
	}

	/** Text shadow: colour, offset and blur radius. */
	public class TextShadow {
		public float radius, dx, dy;
		public int color;
	}

	/** Box shadow: colour, offset and blur radius. */
	public static class BoxShadow {
		public float radius, dx, dy;
		public int color;
	}

	/** Font family, size in sp and Typeface style. */
	public static class FontStyle {
		public String family;
		/**
		 * 12 sp when the node gives no size.
		 */
		public int size = 12;
		public int style = Typeface.NORMAL;
	}

	/** Border width and corner radius in pixels, and its colour values. */
	public static class BorderStyle {
		public int width;
		public int radius;
		public Spacing color;
	}

	public int singleton = 0;
	/** Which bar the button belongs to: 1 title bar, Constants.tabBarIdentifier tab bar; -1 unset. */
	public int identifier = -1;
	public int type = -1;
	public int contextType = -1;
	/** Also the view id; 1000 runs the callback only. */
	public int viewId = -1;
	public String href;
	public String onLeaveCallback;
	public String target;
	public String defaultTarget;
	public String onClickCallback;
	/** 0 plain label (page title), 1 image button, 2 image button laid out in a RelativeLayout. */
	public int buttonType = 0;
	/** -2 means no background colour. */
	public int bgColor = -2;
	public String bgImg;
	public String text;
	public int textColor = Color.BLACK;
	/** textColor when the node gives none. */
	public int textActiveColor = -1;
	public int textAlign = 0;
	public int layout = 0;
	public boolean visible = true;
	public String icon;
	public String toggleIcon;
	public String clickIcon;
	public boolean foreColor = false;
	public String foreImg;
	public int maxEms = 4;
	public Spacing padding = new Spacing();
	/**
	 * margin, textShadow, boxShadow and border stay null unless the node gives them, unlike
	 * padding and font.
	 */
	public Spacing margin;
	public TextShadow textShadow;
	public BoxShadow boxShadow;
	public int iconHeight = 0;
	public int iconWidth = 0;
	public FontStyle font = new FontStyle();
	public BorderStyle border;
	/** 0 or less: the height is computed from the text. */
	public int minHeight = 0;
	public int drawablePadding;

	/**
	 * Adding 0.5 rounds to the nearest pixel. At density 1.5, 2dp is 3.5 px, which gives 3. At
	 * density 3 it is 6.5 px, which gives 6.
	 */
	public ButtonStyle(Context context) {
		// 2dp between the icon and the text
		drawablePadding = (int) (2 * context.getResources().getDisplayMetrics().density + 0.5f);
	}
}
