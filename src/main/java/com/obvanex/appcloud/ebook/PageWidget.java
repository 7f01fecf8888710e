/*
 * Draws a page-curl turn from two bitmaps. Touch events, or the Scroller during the closing
 * animation, move the touch point, and each onDraw rebuilds the fold geometry from that point and
 * the chosen corner before painting three clipped regions. Call setScreen, setBitmaps and
 * setTouchPoint before a drag so the size, pages and corner are right; until both bitmaps are set
 * only the grey backdrop is drawn. On release, startTurnAnimation hands the point to the Scroller,
 * and computeScroll copies each animated position back into touch.
 */
package com.obvanex.appcloud.ebook;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.ColorMatrix;
import android.graphics.ColorMatrixColorFilter;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PointF;
import android.graphics.Region;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Scroller;

/**
 * Page-curl view: the front page folds from the corner nearest the touch point along two Bezier
 * curves, showing its mirrored back and the next page beneath; the turn finishes by animation.
 */
public class PageWidget extends View {
	/**
	 * Defaults until setScreen runs; they drive corner choice, fold clamping and the animation
	 * distance.
	 */
	private int width = 480;
	private int height = 800;
	/**
	 * The corner being folded; each coordinate is either 0 or the page width or height.
	 */
	private int cornerX = 0;
	private int cornerY = 0;
	private Bitmap frontBitmap = null;
	private Bitmap backBitmap = null;

	/**
	 * Starts just off corner (0,0): if touch equalled the corner, calcControls would divide by
	 * cornerX - middleX = 0.
	 */
	private final PointF touch = new PointF(0.01f, 0.01f);
	private final PointF bezierStart1 = new PointF();
	private final PointF bezierControl1 = new PointF();
	private final PointF bezierVertex1 = new PointF();
	/**
	 * Not final, because calcPoints replaces the end points with new objects from cross on every
	 * frame.
	 */
	private PointF bezierEnd1 = new PointF();
	private final PointF bezierStart2 = new PointF();
	private final PointF bezierControl2 = new PointF();
	private final PointF bezierVertex2 = new PointF();
	private PointF bezierEnd2 = new PointF();

	/**
	 * The whole folded region; drawBackPageArea and drawFoldedBack reuse it as a clip, so
	 * drawFrontArea must build it first.
	 */
	private final Path foldPath = new Path();
	private final Path areaPath = new Path();
	private final Paint paint = new Paint(Paint.FILTER_BITMAP_FLAG);
	private final ColorMatrixColorFilter backFilter;
	private final Matrix matrix = new Matrix();
	/**
	 * Only entries 0, 1, 3 and 4 change per frame; the translation is added with
	 * pre/postTranslate, and the final 1 keeps the matrix affine.
	 */
	private final float[] matrixValues = { 0, 0, 0, 0, 0, 0, 0, 0, 1.0f };
	private final Scroller scroller;

	public PageWidget(Context context, AttributeSet attrs) {
		super(context, attrs);
		// Scales R, G and B by 0.55 and adds 80, and scales alpha by 0.2: white 255 becomes about
		// 220, black becomes 80, opaque alpha becomes 51, giving a pale, translucent back.
		ColorMatrix cm = new ColorMatrix(new float[] { 0.55f, 0, 0, 0, 80.0f, 0, 0.55f, 0, 0, 80.0f, 0, 0,
				0.55f, 0, 80.0f, 0, 0, 0, 0.2f, 0 });
		backFilter = new ColorMatrixColorFilter(cm);
		scroller = new Scroller(context);
	}

	public final void setScreen(int w, int h) {
		width = w;
		height = h;
	}

	/** front is the page being turned, back the page it uncovers. */
	public final void setBitmaps(Bitmap front, Bitmap back) {
		frontBitmap = front;
		backBitmap = back;
	}

	/** Picks the page corner nearest the touch point; the fold starts there. */
	public final void setTouchPoint(float x, float y) {
		// With width 480, x = 200 picks cornerX 0 and x = 300 picks 480; width / 2 is integer
		// division.
		cornerX = x <= width / 2 ? 0 : width;
		cornerY = y <= height / 2 ? 0 : height;
	}

	/** True when the drag starts on the left half, i.e. the page turns back to the right. */
	public final boolean isDragToRight() {
		return cornerX == 0;
	}

	/** Follows the finger; on release the page finishes turning if dragged far enough, else springs back. */
	public final boolean handleTouch(MotionEvent event) {
		int action = event.getAction();
		if (action == MotionEvent.ACTION_DOWN || action == MotionEvent.ACTION_MOVE) {
			touch.x = event.getX();
			touch.y = event.getY();
			postInvalidate();
		} else if (action == MotionEvent.ACTION_UP) {
			// The page finishes turning once the finger is more than width / 10 from the corner:
			// with width 480 that is 48 px, so a 60 px drag animates.
			if (Math.hypot(touch.x - cornerX, touch.y - cornerY) > width / 10) {
				startTurnAnimation(1200);
			} else {
				// Snapping back to just off the corner nearly hides the fold while keeping touch
				// off the corner itself.
				touch.x = cornerX - 0.09f;
				touch.y = cornerY - 0.09f;
			}
			postInvalidate();
		}
		// Every event is consumed; other actions, such as ACTION_CANCEL, leave touch unchanged.
		return true;
	}

	/** Animates the touch point past the opposite edge over the given time, completing the turn. */
	public final void startTurnAnimation(int durationMs) {
		// Ends one width beyond the far edge: from the right corner at x = -width, and from the
		// left corner at x = 2 * width (with width 480, at -480 or 960).
		int dx = cornerX > 0 ? -(int) (width + touch.x) : (int) (width - touch.x + width);
		// The y target is height for a bottom corner and 1 for a top corner.
		int dy = cornerY > 0 ? (int) (height - touch.y) : (int) (1 - touch.y);
		scroller.startScroll((int) touch.x, (int) touch.y, dx, dy, durationMs);
		postInvalidate();
	}

	public final void stopAnimation() {
		if (!scroller.isFinished()) {
			scroller.abortAnimation();
		}
	}

	@Override
	public void computeScroll() {
		super.computeScroll();
		// Each animated step posts another invalidate, so frames continue until the Scroller
		// finishes.
		if (scroller.computeScrollOffset()) {
			touch.x = scroller.getCurrX();
			touch.y = scroller.getCurrY();
			postInvalidate();
		}
	}

	@Override
	protected void onDraw(Canvas canvas) {
		canvas.drawColor(0xFFAAAAAA);
		if (frontBitmap == null || backBitmap == null) {
			return;
		}
		// calcPoints may pull touch back, so every drawing step uses the adjusted point.
		calcPoints();
		drawFrontArea(canvas);
		drawBackPageArea(canvas);
		drawFoldedBack(canvas);
	}

	/** Intersection of line p1-p2 with line p3-p4. */
	private static PointF cross(PointF p1, PointF p2, PointF p3, PointF p4) {
		PointF p = new PointF();
		// Each line becomes y = a x + b, and the intersection solves a1 x + b1 = a2 x + b2; equal
		// x values give non-finite floats, since float division does not throw.
		float a1 = (p2.y - p1.y) / (p2.x - p1.x);
		float b1 = ((p1.x * p2.y) - (p2.x * p1.y)) / (p1.x - p2.x);
		float a2 = (p4.y - p3.y) / (p4.x - p3.x);
		float b2 = ((p3.x * p4.y) - (p4.x * p3.y)) / (p3.x - p4.x);
		p.x = (b2 - b1) / (a1 - a2);
		p.y = a1 * p.x + b1;
		return p;
	}

	private void calcControls() {
		// The fold line is the perpendicular bisector of touch and corner. control1 is where it
		// meets the corner's horizontal edge and control2 is where it meets the vertical edge.
		// With corner (480,800) and touch (400,700): middle (440,750), control1 (377.5,800),
		// control2 (480,718), start1.x 326.25.
		float middleX = (touch.x + cornerX) / 2;
		float middleY = (touch.y + cornerY) / 2;
		bezierControl1.x = middleX - (cornerY - middleY) * (cornerY - middleY) / (cornerX - middleX);
		bezierControl1.y = cornerY;
		bezierControl2.x = cornerX;
		bezierControl2.y = middleY - (cornerX - middleX) * (cornerX - middleX) / (cornerY - middleY);
		bezierStart1.x = bezierControl1.x - (cornerX - bezierControl1.x) / 2;
		bezierStart1.y = cornerY;
	}

	private void calcPoints() {
		calcControls();
		// Keeps the fold inside the page: the touch point is pulled back when the curve would leave it.
		if (touch.x > 0 && touch.x < width && (bezierStart1.x < 0 || bezierStart1.x > width)) {
			// A start point left of 0 is mirrored past width. The ratio width / bezierStart1.x
			// (below 1) then shrinks the touch offset along x, and y is scaled by the same factor,
			// so the touch point stays on its line from the corner.
			if (bezierStart1.x < 0) {
				bezierStart1.x = width - bezierStart1.x;
			}
			float dx = Math.abs(cornerX - touch.x);
			float scaledDx = width * dx / bezierStart1.x;
			touch.x = Math.abs(cornerX - scaledDx);
			float scaledDy = Math.abs(cornerX - touch.x) * Math.abs(cornerY - touch.y) / dx;
			touch.y = Math.abs(cornerY - scaledDy);
			calcControls();
		}
		bezierStart2.x = cornerX;
		// Mirrors start1: half the control-to-corner distance beyond control2; control2.y 718 with
		// corner 800 gives 677.
		bezierStart2.y = bezierControl2.y - (cornerY - bezierControl2.y) / 2;
		// The curve ends lie where the lines from touch to each control point cross the
		// start1–start2 line.
		bezierEnd1 = cross(touch, bezierControl1, bezierStart1, bezierStart2);
		bezierEnd2 = cross(touch, bezierControl2, bezierStart1, bezierStart2);
		// (S + 2C + E) / 4 is the quadratic Bezier point at t = 0.5.
		bezierVertex1.x = (bezierStart1.x + 2 * bezierControl1.x + bezierEnd1.x) / 4;
		bezierVertex1.y = (2 * bezierControl1.y + bezierStart1.y + bezierEnd1.y) / 4;
		bezierVertex2.x = (bezierStart2.x + 2 * bezierControl2.x + bezierEnd2.x) / 4;
		bezierVertex2.y = (2 * bezierControl2.y + bezierStart2.y + bezierEnd2.y) / 4;
	}

	/** The front page outside the folded region. */
	private void drawFrontArea(Canvas canvas) {
		foldPath.reset();
		foldPath.moveTo(bezierStart1.x, bezierStart1.y);
		foldPath.quadTo(bezierControl1.x, bezierControl1.y, bezierEnd1.x, bezierEnd1.y);
		foldPath.lineTo(touch.x, touch.y);
		foldPath.lineTo(bezierEnd2.x, bezierEnd2.y);
		foldPath.quadTo(bezierControl2.x, bezierControl2.y, bezierStart2.x, bezierStart2.y);
		foldPath.lineTo(cornerX, cornerY);
		foldPath.close();
		canvas.save();
		// DIFFERENCE draws the front page everywhere outside the fold.
		canvas.clipPath(foldPath, Region.Op.DIFFERENCE);
		canvas.drawBitmap(frontBitmap, 0, 0, null);
		canvas.restore();
	}

	/** The uncovered part of the page beneath. */
	private void drawBackPageArea(Canvas canvas) {
		areaPath.reset();
		areaPath.moveTo(bezierStart1.x, bezierStart1.y);
		areaPath.lineTo(bezierVertex1.x, bezierVertex1.y);
		areaPath.lineTo(bezierVertex2.x, bezierVertex2.y);
		areaPath.lineTo(bezierStart2.x, bezierStart2.y);
		areaPath.lineTo(cornerX, cornerY);
		areaPath.close();
		canvas.save();
		canvas.clipPath(foldPath);
		// Successive clips intersect, leaving the strip between the fold's midpoints and the
		// corner.
		canvas.clipPath(areaPath);
		canvas.drawBitmap(backBitmap, 0, 0, null);
		canvas.restore();
	}

	/** The folded-over back of the front page: the front mirrored across the fold and faded. */
	private void drawFoldedBack(Canvas canvas) {
		areaPath.reset();
		areaPath.moveTo(bezierVertex2.x, bezierVertex2.y);
		areaPath.lineTo(bezierVertex1.x, bezierVertex1.y);
		areaPath.lineTo(bezierEnd1.x, bezierEnd1.y);
		areaPath.lineTo(touch.x, touch.y);
		areaPath.lineTo(bezierEnd2.x, bezierEnd2.y);
		areaPath.close();
		// dis is the length of the control1–control2 fold line; zero or NaN would make cos and sin
		// undefined, so the flap is skipped.
		float dis = (float) Math.hypot(cornerX - bezierControl1.x, bezierControl2.y - cornerY);
		if (dis == 0 || Float.isNaN(dis)) {
			return;
		}
		float cos = (cornerX - bezierControl1.x) / dis;
		float sin = (bezierControl2.y - cornerY) / dis;
		// Reflection across a line with direction (cos, sin); the translations move that axis onto
		// the fold line through control1.
		matrixValues[0] = 1 - 2 * sin * sin;
		matrixValues[1] = 2 * cos * sin;
		matrixValues[3] = matrixValues[1];
		matrixValues[4] = 1 - 2 * cos * cos;
		matrix.reset();
		matrix.setValues(matrixValues);
		matrix.preTranslate(-bezierControl1.x, -bezierControl1.y);
		matrix.postTranslate(bezierControl1.x, bezierControl1.y);
		canvas.save();
		canvas.clipPath(foldPath);
		canvas.clipPath(areaPath);
		// The paper fill shows through the mirrored front because backFilter leaves it at 0.2
		// alpha.
		canvas.drawColor(0xFFF3E9D2);
		paint.setColorFilter(backFilter);
		canvas.drawBitmap(frontBitmap, matrix, paint);
		paint.setColorFilter(null);
		canvas.restore();
	}
}
