package com.obvanex.appcloud.ebook;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;

import java.io.IOException;
import java.io.RandomAccessFile;
import java.io.UnsupportedEncodingException;
import java.nio.ByteBuffer;
import java.nio.charset.CharacterCodingException;
import java.nio.charset.Charset;
import java.nio.charset.CodingErrorAction;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/**
 * Splits a text book into pages of lines wrapped by the paint's measured width; a page is the byte
 * range [bufBegin, bufEnd) of the file, and drawPage paints it over the background.
 */
public class BookPaginator {
	/**
	 * Also filled over by PageWidget for the folded back, so the two stay matched.
	 */
	private static final int PAPER_COLOR = 0xFFF3E9D2;
	private static final int TEXT_COLOR = 0xFF333333;
	private static final int INFO_COLOR = 0xFF8A7A5C;
	private static final String END_TEXT = "— 全书完，左滑查看更多 —";

	public int marginWidth;
	public int marginHeight;

	private final int width;
	private final int height;
	private final int visibleWidth;
	private final int fontSize;
	private final int lineHeight;
	private final int lineCount;
	private final Paint paint;
	private final Paint infoPaint;

	private byte[] book = new byte[0];
	private int bufLen = 0;
	private int bufBegin = 0;
	private int bufEnd = 0;
	private String charset = "GBK";
	private String title = "";
	private Bitmap background = null;
	private boolean opened = false;
	private boolean firstPage = false;
	private boolean lastPage = false;
	private boolean footerPage = false;
	private final List<String> lines = new ArrayList<String>();

	public BookPaginator(int screenW, int screenH) {
		width = screenW;
		height = screenH;
		// Example for 720x1280: margins 36 and 80, font 40, line height 53, visible width 648, 21
		// lines.
		marginWidth = Math.max(8, screenW / 20);
		marginHeight = Math.max(16, screenH / 16);
		fontSize = Math.max(12, screenW / 18);
		lineHeight = fontSize + fontSize / 3;
		visibleWidth = Math.max(fontSize, width - marginWidth * 2);
		// At least one line, so pageDown always makes progress on a tiny screen.
		lineCount = Math.max(1, (height - marginHeight * 2) / lineHeight);
		paint = new Paint(Paint.ANTI_ALIAS_FLAG);
		paint.setTextSize(fontSize);
		paint.setColor(TEXT_COLOR);
		infoPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
		infoPaint.setTextSize(Math.max(10, fontSize * 3 / 5));
		infoPaint.setColor(INFO_COLOR);
	}

	/** Shows an end mark at the bottom of the last page, where a left fling opens the end page. */
	public final void enableFooterPage() {
		footerPage = true;
	}

	public final void setBufBegin(int begin) {
		bufBegin = begin;
	}

	public final void setBufEnd(int end) {
		bufEnd = end;
	}

	public final int getBufBegin() {
		return bufBegin;
	}

	public final void setBackground(Bitmap bitmap) {
		background = bitmap;
	}

	/** Reads the whole file (UTF-8 if it decodes as such, else GBK); the page starts at bufBegin. */
	public final void openBook(String path, String bookTitle) throws IOException {
		RandomAccessFile file = new RandomAccessFile(path, "r");
		try {
			// The whole book is held in memory; file.length() is cast to int.
			byte[] data = new byte[(int) file.length()];
			file.readFully(data);
			book = data;
		} finally {
			file.close();
		}
		bufLen = book.length;
		// A strict decode, so one malformed sequence anywhere makes the whole book GBK.
		charset = isUtf8(book) ? "UTF-8" : "GBK";
		title = bookTitle == null ? "" : bookTitle;
		opened = true;
		// Saved positions are clamped to the new file, keeping 0 <= bufBegin <= bufEnd <= bufLen.
		bufBegin = Math.max(0, Math.min(bufBegin, bufLen));
		bufEnd = Math.max(bufBegin, Math.min(bufEnd, bufLen));
		// An empty line list makes the next ensurePage lay out from bufBegin.
		lines.clear();
	}

	public final boolean isFirstPage() {
		return firstPage;
	}

	/** True once a move past the last page has been refused. */
	public final boolean isLastPage() {
		return lastPage;
	}

	/** Moves one page back; at the start it stays and marks the first page. */
	public final void prePage() throws IOException {
		ensurePage();
		if (bufBegin <= 0) {
			bufBegin = 0;
			firstPage = true;
			return;
		}
		firstPage = false;
		lastPage = false;
		// pageUp sets bufEnd to the new bufBegin, so pageDown refills that page from the start.
		pageUp();
		lines.clear();
		pageDown();
	}

	/** Moves one page on; at the end it stays and marks the last page. */
	public final void nextPage() throws IOException {
		ensurePage();
		if (bufEnd >= bufLen) {
			lastPage = true;
			return;
		}
		lastPage = false;
		firstPage = false;
		// The next page starts at the first byte the current one did not show.
		bufBegin = bufEnd;
		lines.clear();
		pageDown();
	}

	/** Paints the background, the page's lines, the title and the reading progress. */
	public final void drawPage(Canvas canvas) {
		ensurePage();
		if (background != null) {
			canvas.drawBitmap(background, 0, 0, null);
		} else {
			canvas.drawColor(PAPER_COLOR);
		}
		int y = marginHeight;
		for (int i = 0; i < lines.size(); i++) {
			// The byte order mark can only sit in the first paragraph and is not drawn.
			canvas.drawText(lines.get(i).replace("\uFEFF", ""), marginWidth, y + fontSize, paint);
			y += lineHeight;
		}
		if (!opened) {
			return;
		}
		float infoSize = infoPaint.getTextSize();
		canvas.drawText(title, marginWidth, (marginHeight + infoSize) / 2, infoPaint);
		// Progress counts up to bufEnd, so the last page reads 100.0%; an empty book reads 100%.
		float percent = bufLen == 0 ? 100f : bufEnd * 100f / bufLen;
		// Baseline is centred in the bottom margin, as the title's is in the top one.
		float footerY = height - (marginHeight - infoSize) / 2;
		canvas.drawText(String.format(Locale.US, "%.1f%%", percent), marginWidth, footerY, infoPaint);
		if (footerPage && bufEnd >= bufLen) {
			float textWidth = infoPaint.measureText(END_TEXT);
			infoPaint.setColor(Color.GRAY);
			canvas.drawText(END_TEXT, width - marginWidth - textWidth, footerY, infoPaint);
			// infoPaint is shared with the title and progress, so its colour is put back.
			infoPaint.setColor(INFO_COLOR);
		}
	}

	private void ensurePage() {
		if (opened && lines.isEmpty()) {
			// pageDown appends from bufEnd, so bufEnd is reset to lay out the current page again.
			bufEnd = bufBegin;
			pageDown();
		}
	}

	/** Fills lines from bufEnd on and moves bufEnd past them. */
	private void pageDown() {
		while (lines.size() < lineCount && bufEnd < bufLen) {
			int paraEnd = paragraphEnd(bufEnd);
			String para = decode(bufEnd, paraEnd - bufEnd);
			String ending = lineEnding(para);
			// The line break is kept out of wrap, so it is never measured or drawn.
			para = para.substring(0, para.length() - ending.length());
			bufEnd = paraEnd;
			List<String> paraLines = wrap(para);
			int used = Math.min(paraLines.size(), lineCount - lines.size());
			lines.addAll(paraLines.subList(0, used));
			// If the paragraph overflows the page, bufEnd steps back by the bytes of the unshown
			// lines plus the ending. The next page then starts mid-paragraph. This relies on
			// re-encoding the text giving back the same byte count.
			if (used < paraLines.size()) {
				StringBuilder rest = new StringBuilder();
				for (int i = used; i < paraLines.size(); i++) {
					rest.append(paraLines.get(i));
				}
				rest.append(ending);
				bufEnd -= byteLength(rest.toString());
			}
		}
	}

	/** Moves bufBegin back by one page of lines; bufEnd is set to it for the following pageDown. */
	private void pageUp() {
		List<Integer> sizes = new ArrayList<Integer>();
		int begin = bufBegin;
		// The walk goes back a whole paragraph at a time, recording each line's byte size; a
		// paragraph's last line also carries its ending.
		while (sizes.size() < lineCount && begin > 0) {
			int paraStart = paragraphStart(begin);
			String para = decode(paraStart, begin - paraStart);
			String ending = lineEnding(para);
			para = para.substring(0, para.length() - ending.length());
			List<String> paraLines = wrap(para);
			List<Integer> paraSizes = new ArrayList<Integer>();
			for (int i = 0; i < paraLines.size(); i++) {
				int size = byteLength(paraLines.get(i));
				if (i == paraLines.size() - 1) {
					size += byteLength(ending);
				}
				paraSizes.add(size);
			}
			sizes.addAll(0, paraSizes);
			begin = paraStart;
		}
		// Drops the earliest lines until one page is left; for example, 25 lines for 21 slots add
		// the first 4 sizes to begin.
		while (sizes.size() > lineCount) {
			begin += sizes.remove(0);
		}
		bufBegin = begin;
		bufEnd = begin;
	}

	/** Splits a paragraph into lines that fit the visible width; an empty paragraph is one empty line. */
	private List<String> wrap(String para) {
		List<String> result = new ArrayList<String>();
		if (para.length() == 0) {
			result.add("");
			return result;
		}
		while (para.length() > 0) {
			int n = paint.breakText(para, true, visibleWidth, null);
			// breakText returns 0 when not even one character fits; taking 1 keeps the loop
			// finite.
			if (n <= 0) {
				n = 1;
			}
			result.add(para.substring(0, n));
			para = para.substring(n);
		}
		return result;
	}

	/** Offset just past the '\n' that ends the paragraph starting at from (or the end of the book). */
	private int paragraphEnd(int from) {
		int i = from;
		while (i < bufLen) {
			// Byte 0x0a can only be a newline in GBK and UTF-8, since trail bytes are never below
			// 0x40.
			if (book[i++] == 0x0a) {
				break;
			}
		}
		return i;
	}

	/** Start of the paragraph that ends at end (its '\n', if any, is at end - 1). */
	private int paragraphStart(int end) {
		// Starts one back, so a '\n' at end - 1 ends this paragraph instead of starting the scan.
		int i = end - 1;
		while (i > 0) {
			if (book[i - 1] == 0x0a) {
				break;
			}
			i--;
		}
		return Math.max(0, i);
	}

	private static String lineEnding(String para) {
		// "\r\n" is checked first so the '\r' is stripped too.
		if (para.endsWith("\r\n")) {
			return "\r\n";
		}
		if (para.endsWith("\n")) {
			return "\n";
		}
		return "";
	}

	private String decode(int offset, int length) {
		try {
			return new String(book, offset, length, charset);
		} catch (UnsupportedEncodingException e) {
			return new String(book, offset, length);
		}
	}

	private int byteLength(String s) {
		try {
			return s.getBytes(charset).length;
		} catch (UnsupportedEncodingException e) {
			return s.getBytes().length;
		}
	}

	private static boolean isUtf8(byte[] data) {
		try {
			Charset.forName("UTF-8").newDecoder().onMalformedInput(CodingErrorAction.REPORT)
					.onUnmappableCharacter(CodingErrorAction.REPORT).decode(ByteBuffer.wrap(data));
			return true;
		} catch (CharacterCodingException e) {
			return false;
		}
	}
}
