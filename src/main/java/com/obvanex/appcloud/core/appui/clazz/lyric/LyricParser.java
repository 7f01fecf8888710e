package com.obvanex.appcloud.core.appui.clazz.lyric;

import android.view.View;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Reads an LRC file ("[mm:ss.xx]text", several time tags allowed per line) into lines sorted by time.
 */
public final class LyricParser {

	/**
	 * Minutes have 1-3 digits and seconds 1-2. An optional fraction of 1-3 digits follows '.' or
	 * ':'. Tags like "[ti:x]" never match.
	 */
	private static final Pattern TIME_TAG = Pattern.compile("\\[(\\d{1,3}):(\\d{1,2})(?:[.:](\\d{1,3}))?\\]");

	/** One lyric line and the time (ms) it starts. */
	public static final class Line {
		public final int time;
		public final String text;

		Line(int time, String text) {
			this.time = time;
			this.text = text;
		}
	}

	private final View view;
	/**
	 * Replaced whole and never changed after publishing, so readers on other threads always see a
	 * complete list.
	 */
	private volatile List<Line> lines = new ArrayList<Line>();

	public LyricParser(View view) {
		this.view = view;
	}

	/** Parses the file (UTF-8) and redraws the view; an unreadable file leaves no lines. */
	public final void parse(File file) {
		List<Line> result = new ArrayList<Line>();
		BufferedReader reader = null;
		try {
			reader = new BufferedReader(new InputStreamReader(new FileInputStream(file), "UTF-8"));
			String text;
			while ((text = reader.readLine()) != null) {
				parseLine(text, result);
			}
		} catch (IOException e) {
			// A read error drops any lines already parsed.
			result.clear();
		} finally {
			if (reader != null) {
				try {
					reader.close();
				} catch (IOException ignored) {
				}
			}
		}
		// Collections.sort is stable, so lines with equal times keep file order.
		Collections.sort(result, new Comparator<Line>() {
			@Override
			public int compare(Line a, Line b) {
				return a.time < b.time ? -1 : (a.time == b.time ? 0 : 1);
			}
		});
		lines = result;
		// postInvalidate because parsing may run off the UI thread.
		view.postInvalidate();
	}

	private static void parseLine(String text, List<Line> out) {
		Matcher m = TIME_TAG.matcher(text);
		List<Integer> times = new ArrayList<Integer>();
		int end = 0;
		// Only back-to-back tags at the line start count. "[01:02.5][01:10]Hi" gives 62500 and
		// 70000 ms, both "Hi". In "[00:12]a[00:15]b" the text is "a[00:15]b".
		while (m.find() && m.start() == end) {
			int ms = (Integer.parseInt(m.group(1)) * 60 + Integer.parseInt(m.group(2))) * 1000;
			String frac = m.group(3);
			if (frac != null) {
				// ".5" is 500 ms, ".50" 500 ms, ".500" 500 ms
				ms += Integer.parseInt(frac) * (frac.length() == 1 ? 100 : frac.length() == 2 ? 10 : 1);
			}
			times.add(ms);
			end = m.end();
		}
		// A line with no leading time tag adds nothing, since times is empty.
		String lyric = text.substring(end).trim();
		for (Integer t : times) {
			out.add(new Line(t, lyric));
		}
	}

	public final List<Line> getLines() {
		return lines;
	}

	/** Index of the line sung at the time (ms): the last line starting at or before it, -1 before the first. */
	public final int indexAt(int time) {
		// Read once so the search uses one list even if parse swaps it meanwhile.
		List<Line> current = lines;
		int index = -1;
		// Relies on the sort: the scan stops at the first later line.
		for (int i = 0; i < current.size(); i++) {
			if (current.get(i).time <= time) {
				index = i;
			} else {
				break;
			}
		}
		return index;
	}

	public final void clear() {
		lines = new ArrayList<Line>();
		view.postInvalidate();
	}
}
