package com.obvanex.appcloud.node;

import android.graphics.Bitmap;

/** A plain Java blur (box blur on a scaled-down copy) for player backgrounds. */
public final class BlurUtil {

	private static final int SCALE = 4;
	private static final int RADIUS = 6;

	private BlurUtil() {
	}

	/** A blurred copy of the bitmap, a quarter of its size; null in gives null. */
	public static Bitmap blur(Bitmap src) {
		if (src == null) {
			return null;
		}
		// A quarter per side, e.g. 1080x1920 becomes 270x480; at least 1 px so very small sources
		// still work.
		int w = Math.max(1, src.getWidth() / SCALE);
		int h = Math.max(1, src.getHeight() / SCALE);
		Bitmap small = Bitmap.createScaledBitmap(src, w, h, true);
		int[] pixels = new int[w * h];
		small.getPixels(pixels, 0, w, 0, 0, w, h);
		int[] tmp = new int[w * h];
		// Each round blurs rows into tmp, then columns back into pixels; two rounds soften the box
		// edges.
		for (int pass = 0; pass < 2; pass++) {
			boxBlur(pixels, tmp, w, h, RADIUS, true);
			boxBlur(tmp, pixels, w, h, RADIUS, false);
		}
		Bitmap out = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
		out.setPixels(pixels, 0, w, 0, 0, w, h);
		return out;
	}

	/** One box-blur pass along rows (horizontal) or columns, from in to out. */
	private static void boxBlur(int[] in, int[] out, int w, int h, int r, boolean horizontal) {
		int lines = horizontal ? h : w;
		int len = horizontal ? w : h;
		for (int line = 0; line < lines; line++) {
			for (int i = 0; i < len; i++) {
				int a = 0, red = 0, g = 0, b = 0, n = 0;
				// The window is clipped at the edges: radius 6 averages 13 pixels in the middle
				// but only 7 at an edge.
				for (int k = Math.max(0, i - r); k <= Math.min(len - 1, i + r); k++) {
					int p = horizontal ? in[line * w + k] : in[k * w + line];
					// The unsigned shift keeps the alpha sign bit from spreading into the sum.
					a += p >>> 24;
					red += (p >> 16) & 0xff;
					g += (p >> 8) & 0xff;
					b += p & 0xff;
					n++;
				}
				int idx = horizontal ? line * w + i : i * w + line;
				// Each average stays within 0..255, so the repacked channels never overlap.
				out[idx] = ((a / n) << 24) | ((red / n) << 16) | ((g / n) << 8) | (b / n);
			}
		}
	}
}
