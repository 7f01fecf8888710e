/*
 * Pages a generated book in UTF-8 and in GBK. Each drawn line must fit the text width, the pages
 * together must hold the whole text in order once line breaks are dropped, and turning back must
 * revisit the recorded start offsets in reverse. A Paint shadow makes breakText agree with the
 * graphics' one-pixel-per-character measuring.
 */
package com.obvanex.appcloud.ebook;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowCanvas;
import org.robolectric.shadows.ShadowPaint;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = BookPaginatorTest.MeasuredPaint.class)
public class BookPaginatorTest {

	/** Legacy graphics measure a char as 1 px but breakText ignores the width: make it agree. */
	@Implements(Paint.class)
	public static class MeasuredPaint extends ShadowPaint {
		@Implementation
		protected int breakText(String text, boolean forwards, float maxWidth, float[] measured) {
			return Math.min(text.length(), (int) maxWidth);
		}
	}

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	/** Pages tile the book with lines that fit the width, in UTF-8 and GBK; turning back retraces the same offsets. */
	@Test
	public void pagesCoverBookAndTurnBackToSameOffsets() throws Exception {
		StringBuilder text = new StringBuilder();
		for (int i = 0; i < 40; i++) {
			text.append(i);
			// Paragraph i holds i % 5 * 6 copies of the sentence (0, 6, 12, 18 or 24), so
			// paragraph lengths range from a bare number to several pages.
			for (int k = 0; k < i % 5 * 6; k++) {
				text.append("山间的小路蜿蜒向前，风吹过树梢，远处传来流水的声音。");
			}
			// Every paragraph ends in CRLF, and every seventh one adds an extra LF that makes an
			// empty line.
			text.append("\r\n").append(i % 7 == 0 ? "\n" : "");
		}
		for (String charset : new String[] { "UTF-8", "GBK" }) {
			File f = tmp.newFile();
			Files.write(f.toPath(), text.toString().getBytes(charset));
			BookPaginator p = new BookPaginator(320, 470);
			p.openBook(f.getPath(), "t");
			// prePage at the very start must stay on the first page.
			p.prePage();
			assertTrue(p.isFirstPage());
			List<Integer> begins = new ArrayList<Integer>();
			StringBuilder seen = new StringBuilder();
			do {
				begins.add(p.getBufBegin());
				Canvas canvas = new Canvas(Bitmap.createBitmap(320, 470, Bitmap.Config.ARGB_8888));
				p.drawPage(canvas);
				ShadowCanvas drawn = shadowOf(canvas);
				// The last two drawn texts are left out; only the earlier ones are taken as book
				// lines.
				for (int i = 0; i < drawn.getTextHistoryCount() - 2; i++) {
					ShadowCanvas.TextHistoryEvent line = drawn.getDrawnTextEvent(i);
					assertTrue(line.text, line.paint.measureText(line.text) <= 320 - 2 * p.marginWidth);
					seen.append(line.text);
				}
				p.nextPage();
			} while (!p.isLastPage());
			assertTrue(begins.size() > 3);
			// Line breaks are never drawn, so they are removed from the source before comparing.
			assertEquals(text.toString().replaceAll("\r?\n", ""), seen.toString());
			// Turning back from the end must give the recorded starts in reverse, from the
			// second-to-last down to the first.
			for (int i = begins.size() - 2; i >= 0; i--) {
				p.prePage();
				assertEquals(begins.get(i), Integer.valueOf(p.getBufBegin()));
			}
			// At the first recorded offset isFirstPage is still false; it becomes true only after
			// one more prePage.
			assertFalse(p.isFirstPage());
			p.prePage();
			assertTrue(p.isFirstPage());
		}
	}
}
