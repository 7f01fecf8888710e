package com.obvanex.appcloud.core.appui.clazz.lyric;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;

import java.util.List;

/**
 * Lyrics page of the player: draws the parsed LRC lines with the line at the play time centred and highlighted.
 */
public class LyricView extends View {

	public final LyricParser lyricParser = new LyricParser(this);

	private final Paint normalPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
	private final Paint currentPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
	private final float lineHeight;
	/**
	 * Volatile because setTime and setSong may be called off the UI thread.
	 */
	private volatile int time;
	private volatile SongItem song;

	public LyricView(Context context, AttributeSet attrs) {
		super(context, attrs);
		float density = getResources().getDisplayMetrics().density;
		normalPaint.setColor(Color.LTGRAY);
		normalPaint.setTextSize(15 * density);
		normalPaint.setTextAlign(Paint.Align.CENTER);
		currentPaint.setColor(Color.WHITE);
		currentPaint.setTextSize(18 * density);
		currentPaint.setTextAlign(Paint.Align.CENTER);
		// Sizes are in dp. At density 2: normal text 30 px, current 36 px, line spacing 64 px.
		lineHeight = 32 * density;
	}

	/** Shows the song (null for none) without lyrics until its file is parsed. */
	public void setSong(SongItem item) {
		song = item;
		time = 0;
		lyricParser.clear();
	}

	/** Play position in ms; may be called from any thread (redraw with postInvalidate). */
	public void setTime(int ms) {
		time = ms;
	}

	/** Drops the song and its lyrics. */
	public void release() {
		song = null;
		time = 0;
		lyricParser.clear();
	}

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		float x = getWidth() / 2f;
		// Vertical centre of the area inside the padding.
		float centerY = getPaddingTop() + (getHeight() - getPaddingTop() - getPaddingBottom()) / 2f;
		List<LyricParser.Line> lines = lyricParser.getLines();
		if (lines.isEmpty()) {
			// Read once; the song may be changed from another thread during drawing.
			SongItem current = song;
			// With no song an empty text is drawn; otherwise the title with a fixed note.
			canvas.drawText(current == null ? "" : current.getTitle() + " (暂无歌词)", x, centerY, normalPaint);
			return;
		}
		int index = lyricParser.indexAt(time);
		int from = index < 0 ? 0 : index;
		for (int i = 0; i < lines.size(); i++) {
			float y = centerY + (i - from) * lineHeight;
			// Lines outside the padded area are skipped.
			if (y < getPaddingTop() || y > getHeight() - getPaddingBottom()) {
				continue;
			}
			canvas.drawText(lines.get(i).text, x, y, i == index ? currentPaint : normalPaint);
		}
	}
}
