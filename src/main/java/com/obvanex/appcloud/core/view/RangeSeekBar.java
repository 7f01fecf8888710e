/*
 * Draws a grey track with a coloured span between two round thumbs, and shows the span's length in
 * seconds when a duration is set. A touch picks the nearer thumb, and each move maps x back to a
 * value and clamps it against the other thumb; if the value changed, the bar redraws and calls the
 * listener. valueToX and xToValue share one track inset by a thumb radius at each side, so drawing
 * and touch agree.
 */
package com.obvanex.appcloud.core.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.MotionEvent;
import android.view.View;

/**
 * A bar with two thumbs that select a span [start, end] inside [min, max]; every change is reported.
 */
public class RangeSeekBar extends View {

	/** Receives the selected span, in the units of the range. */
	public interface OnRangeChangeListener {
		void onRangeChanged(float start, float end);
	}

	/**
	 * These say which thumb the current gesture moves; it is NONE between gestures.
	 */
	private static final int NONE = 0, START = 1, END = 2;

	private float min = 0, max = 100;
	private float start = 0, end = 100;
	private long duration;
	private int dragging = NONE;
	private OnRangeChangeListener listener;

	private final Paint trackPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
	private final Paint rangePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
	private final Paint thumbPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
	private final Paint textPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
	private final float thumbRadius;

	public RangeSeekBar(Context context, AttributeSet attrs) {
		super(context, attrs);
		thumbRadius = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 12, getResources().getDisplayMetrics());
		trackPaint.setColor(Color.LTGRAY);
		trackPaint.setStrokeWidth(thumbRadius / 3);
		rangePaint.setColor(Color.parseColor("#FF3F51B5"));
		rangePaint.setStrokeWidth(thumbRadius / 3);
		thumbPaint.setColor(Color.parseColor("#FFFF5722"));
		textPaint.setColor(Color.DKGRAY);
		textPaint.setTextAlign(Paint.Align.CENTER);
		textPaint.setTextSize(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, 12, getResources().getDisplayMetrics()));
	}

	/**
	 * Sets the bounds and selects the whole range.
	 */
	public final void setRange(float min, float max) {
		this.min = min;
		// A max below min collapses the range to the single value min.
		this.max = max > min ? max : min;
		this.start = this.min;
		this.end = this.max;
		invalidate();
		// The listener also hears programmatic changes, here with the full range.
		notifyChanged();
	}

	/**
	 * Length in ms of what the range stands for; the bar then shows the selected span in seconds.
	 */
	public final void setDuration(long duration) {
		this.duration = duration;
		invalidate();
	}

	public final void setOnRangeChangeListener(OnRangeChangeListener listener) {
		this.listener = listener;
	}

	private void notifyChanged() {
		if (listener != null) {
			listener.onRangeChanged(start, end);
		}
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		// The height leaves room for a thumb plus two text heights below it for the span label.
		int height = (int) (thumbRadius * 2 + textPaint.getTextSize() * 2) + getPaddingTop() + getPaddingBottom();
		setMeasuredDimension(getDefaultSize(getSuggestedMinimumWidth(), widthMeasureSpec),
				resolveSize(height, heightMeasureSpec));
	}

	private float trackWidth() {
		// Thumb centres stay one radius in from each side, and the floor of 1 keeps the divisions
		// below from dividing by zero before layout.
		return Math.max(1, getWidth() - getPaddingLeft() - getPaddingRight() - thumbRadius * 2);
	}

	private float valueToX(float value) {
		// An empty range puts every value at the left end.
		float ratio = max > min ? (value - min) / (max - min) : 0;
		return getPaddingLeft() + thumbRadius + ratio * trackWidth();
	}

	private float xToValue(float x) {
		float ratio = (x - getPaddingLeft() - thumbRadius) / trackWidth();
		// Touches beyond either end pin the value to min or max. With no padding, a 36px radius
		// and a width of 1072, the track is 1000px, so x = 536 gives ratio 0.5 and value 50 on
		// 0..100.
		ratio = Math.max(0, Math.min(1, ratio));
		return min + ratio * (max - min);
	}

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		float y = getPaddingTop() + thumbRadius;
		float startX = valueToX(start);
		float endX = valueToX(end);
		canvas.drawLine(valueToX(min), y, valueToX(max), y, trackPaint);
		canvas.drawLine(startX, y, endX, y, rangePaint);
		canvas.drawCircle(startX, y, thumbRadius, thumbPaint);
		canvas.drawCircle(endX, y, thumbRadius, thumbPaint);
		if (duration > 0 && max > min) {
			// This is the selected share of duration, truncated to whole seconds: 25..75 of 0..100
			// with 60000 ms gives 30.
			long spanSeconds = (long) ((end - start) / (max - min) * duration / 1000);
			canvas.drawText(spanSeconds + "s", (startX + endX) / 2, y + thumbRadius + textPaint.getTextSize() * 1.5f, textPaint);
		}
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		if (!isEnabled()) {
			return false;
		}
		float x = event.getX();
		switch (event.getAction()) {
		case MotionEvent.ACTION_DOWN:
			// The nearer thumb is taken; on a tie the end thumb when touching right of it.
			float toStart = Math.abs(x - valueToX(start));
			float toEnd = Math.abs(x - valueToX(end));
			// When both thumbs sit at one spot, a touch left of them moves start and a touch right
			// moves end, so the span can open either way.
			dragging = toStart < toEnd || (toStart == toEnd && x < valueToX(start)) ? START : END;
			if (getParent() != null) {
				// This keeps a scrolling parent from taking the drag away.
				getParent().requestDisallowInterceptTouchEvent(true);
			}
			moveThumb(x);
			return true;
		case MotionEvent.ACTION_MOVE:
			moveThumb(x);
			return true;
		case MotionEvent.ACTION_UP:
		case MotionEvent.ACTION_CANCEL:
			// The lift or cancel position counts as a final move before the drag ends.
			moveThumb(x);
			dragging = NONE;
			return true;
		}
		return super.onTouchEvent(event);
	}

	private void moveThumb(float x) {
		float value = xToValue(x);
		if (dragging == START) {
			// The start thumb cannot pass end, and an unchanged value returns early with no redraw
			// or callback.
			value = Math.min(value, end);
			if (value == start) {
				return;
			}
			start = value;
		} else if (dragging == END) {
			// Likewise, the end thumb cannot drop below start.
			value = Math.max(value, start);
			if (value == end) {
				return;
			}
			end = value;
		} else {
			return;
		}
		invalidate();
		notifyChanged();
	}
}
