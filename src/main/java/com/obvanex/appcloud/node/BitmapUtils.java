package com.obvanex.appcloud.node;

import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Paint;
import android.util.DisplayMetrics;

/** Screen metrics, dp conversion, text measuring and bitmap scaling. */
public final class BitmapUtils {

	/**
	 * Read once at class load, so later changes such as rotation do not reach screenWidth.
	 */
	private static final DisplayMetrics METRICS = Resources.getSystem().getDisplayMetrics();

	/** Screen width in px. */
	public static int screenWidth = METRICS.widthPixels;
	/** Smallest size (px) ImageResizer decodes to. */
	public static int minWidth = dip2px(24);
	public static int minHeight = dip2px(24);

	private BitmapUtils() {
	}

	/** dp to px with the screen density. */
	public static int dip2px(int dp) {
		// The +0.5 rounds to the nearest pixel, e.g. 3 dp at density 1.5 gives 4.5 + 0.5, which is
		// 5 px.
		return (int) (dp * METRICS.density + 0.5f);
	}

	/** Width in px of text drawn at the given size in sp. */
	public static int measureTextWidth(String text, float sizeSp) {
		Paint paint = new Paint();
		// scaledDensity includes the user's font scale, unlike density.
		paint.setTextSize(sizeSp * METRICS.scaledDensity);
		return (int) Math.ceil(paint.measureText(text));
	}

	/** Line height in px of text at the given size in sp. */
	public static int measureTextHeight(float sizeSp) {
		Paint paint = new Paint();
		paint.setTextSize(sizeSp * METRICS.scaledDensity);
		Paint.FontMetrics fm = paint.getFontMetrics();
		return (int) Math.ceil(fm.descent - fm.ascent);
	}

	/** The bitmap stretched to w x h; null in gives null. */
	public static Bitmap scaleBitmap(Bitmap src, int w, int h) {
		if (src == null || w <= 0 || h <= 0) {
			// A size that is not positive returns src itself, not a copy.
			return src;
		}
		return Bitmap.createScaledBitmap(src, w, h, true);
	}

	/** The bitmap resized to w x h; a 0 side follows the aspect ratio of the other. */
	public static Bitmap resizeBitmap(Bitmap src, int w, int h) {
		if (src == null || (w <= 0 && h <= 0)) {
			return src;
		}
		if (w <= 0) {
			// E.g. 400x300 with h 150 gives w 200. The max guards against a zero side and keeps
			// the result at least 1 px.
			w = Math.max(1, src.getWidth() * h / Math.max(1, src.getHeight()));
		} else if (h <= 0) {
			h = Math.max(1, src.getHeight() * w / Math.max(1, src.getWidth()));
		}
		return Bitmap.createScaledBitmap(src, w, h, true);
	}
}
