/*
 * Drives the ebook reader activity under Robolectric against the shared test server. book builds
 * the launch intent, open starts the reader and waits for its loading dialog field to clear, and
 * drag sends one horizontal swipe and returns the paginator's buffer start, which the tests use as
 * the page position. The tests check four things: the first page, paging with the position kept
 * across reopening (also when the reader is left mid-download), the end-of-book panel and its
 * buttons, and the reader closing with a tip when the download fails. One test replaces the server
 * and another marks the book path as failing.
 */
package com.obvanex.appcloud.activity;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.ProgressDialog;
import android.content.Intent;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import com.obvanex.appcloud.app_imusicapp4038.AppHost;
import com.obvanex.appcloud.app_imusicapp4038.AppTest;
import com.obvanex.appcloud.app_imusicapp4038.R;
import com.obvanex.appcloud.node.Constants;
import com.obvanex.appcloud.ebook.PageEndAttibute;

import java.net.InetAddress;
import java.net.ServerSocket;
import java.text.SimpleDateFormat;
import java.util.Date;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import standin.AppServer;

public class EbookReaderActivityTest extends AppTest {

	/**
	 * Both the book and the download URLs are built from server.root(). Only the link of the
	 * "more" button depends on the argument, so a test can pass an empty link or a real one.
	 */
	private Intent book(String link) {
		return new Intent(RuntimeEnvironment.getApplication(), EbookReaderActivity.class)
				.putExtra("bookUrl", server.root() + "files/book.txt").putExtra("bookTitle", "山间")
				.putExtra("client_download_button", new PageEndAttibute(1, "下载", server.root() + "files/app.apk"))
				.putExtra("book_link_button", new PageEndAttibute(1, "更多", link)).putExtra("show_footer_page", 1);
	}

	/**
	 * Polls up to 100 times at 50 ms each, about five seconds in all, while progressDialog is
	 * non-null. It returns either way, so callers assert on the state themselves.
	 */
	private ActivityController<EbookReaderActivity> open(String link) throws Exception {
		ActivityController<EbookReaderActivity> c = Robolectric.buildActivity(EbookReaderActivity.class, book(link)).setup();
		for (int n = 0; n < 100 && c.get().progressDialog != null; n++) {
			AppHost.idle(50);
		}
		return c;
	}

	/**
	 * The swipe is DOWN at from, MOVE at the midpoint and UP at to, all at y=10 and 20 ms apart.
	 * From 20 to 300 goes back a page and from 300 to 20 goes forward; for example, 300 to 20
	 * places the MOVE at 160. The position is read right after the UP event.
	 */
	private static int drag(EbookReaderActivity a, View v, float from, float to) {
		long t = SystemClock.uptimeMillis();
		v.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, from, 10, 0));
		v.dispatchTouchEvent(MotionEvent.obtain(t, t + 20, MotionEvent.ACTION_MOVE, (from + to) / 2, 10, 0));
		v.dispatchTouchEvent(MotionEvent.obtain(t, t + 40, MotionEvent.ACTION_UP, to, 10, 0));
		return a.bookPaginator.getBufBegin();
	}

	@Test
	public void opensBookAtFirstPage() throws Exception {
		EbookReaderActivity a = open("").get();
		ProgressDialog dialog = (ProgressDialog) ShadowDialog.getLatestDialog();
		assertFalse(dialog.isShowing());
		assertFalse(a.isFinishing());
		assertEquals(0, a.bookPaginator.getBufBegin());
		// The first text drawn on the front canvas must be the expected chapter heading.
		assertEquals("第1章", shadowOf(a.frontCanvas).getDrawnTextEvent(0).text);
	}

	@Test
	public void turnsPagesAndReopensAtSavedPage() throws Exception {
		ActivityController<EbookReaderActivity> c = open("");
		EbookReaderActivity a = c.get();
		// Swiping back on the first page leaves the position at 0.
		assertEquals(0, drag(a, a.pageWidget, 20, 300));
		// second is the position after one forward swipe. A further forward swipe must pass it,
		// and one swipe back must return exactly to it.
		int second = drag(a, a.pageWidget, 300, 20);
		assertTrue(drag(a, a.pageWidget, 300, 20) > second);
		assertEquals(second, drag(a, a.pageWidget, 20, 300));
		c.pause().stop().destroy();
		// After a full teardown, a new reader opens at the saved position.
		assertEquals(second, open("").get().bookPaginator.getBufBegin());
		// leaving while the book still downloads keeps the saved page
		server.stop();
		// With the server stopped, a plain socket is bound on its port with backlog 5 and never
		// accepts, so the download stalls. The reader is set up and paused while it hangs, and the
		// socket closes when the try block ends.
		try (ServerSocket stalled = new ServerSocket(AppServer.PORT, 5, InetAddress.getByName("127.0.0.1"))) {
			Robolectric.buildActivity(EbookReaderActivity.class, book("")).setup().pause();
		}
		// A new server with the default data lets the next open load the book, which must still
		// show the page saved earlier.
		server = new AppServer(AppServer.defaultData()).start();
		assertEquals(second, open("").get().bookPaginator.getBufBegin());
	}

	@Test
	public void endPageAfterLastPage() throws Exception {
		// The "more" link points at the server, so the intent started by the skip button can be
		// compared with it.
		EbookReaderActivity a = open(server.root() + "more").get();
		int last = -1;
		// Swipes forward until the position stops changing, at most 50 times; last then holds the
		// position of the final page.
		for (int n = 0; n < 50 && last != a.bookPaginator.getBufBegin(); n++) {
			last = a.bookPaginator.getBufBegin();
			drag(a, a.pageWidget, 300, 20);
		}
		View end = a.findViewById(R.id.read_next);
		assertEquals(last, a.bookPaginator.getBufBegin());
		assertEquals(View.VISIBLE, end.getVisibility());
		SimpleDateFormat f = new SimpleDateFormat("HH:mm");
		String t = f.format(new Date()), shown = AppHost.texts(end).toString();
		// The panel texts must be the exact expected list with the current HH:mm time, or at least
		// contain a time formatted at this moment.
		assertTrue(shown, shown.equals("[山间, " + t + ", 更多, 下载, 返回]") || shown.contains(f.format(new Date())));
		a.findViewById(R.id.read_skip).performClick();
		Intent app = shadowOf(a).getNextStartedActivity();
		assertEquals(AppcloudActivity.class.getName(), app.getComponent().getClassName());
		assertEquals(server.root() + "more", app.getStringExtra(Constants.EXTRA_FIND_URL));
		// With an empty address the skip button shows a toast instead of starting an activity; the
		// idle lets the toast appear.
		a.bookLinkButton = new PageEndAttibute(1, "更多", "");
		a.findViewById(R.id.read_skip).performClick();
		AppHost.idle(200);
		assertEquals("地址为空", ((TextView) ShadowToast.getLatestToast().getView()).getText());
		a.findViewById(R.id.read_download).performClick();
		Intent view = shadowOf(a).getNextStartedActivity();
		assertEquals(server.root() + "files/app.apk", view.getDataString());
		// Swiping back on the end panel hides it and shows the page widget again once 500 ms have
		// been idled.
		drag(a, end, 20, 300);
		AppHost.idle(500);
		assertEquals(View.GONE, end.getVisibility());
		assertEquals(View.VISIBLE, a.pageWidget.getVisibility());
		a.findViewById(R.id.read_back).performClick();
		assertTrue(a.isFinishing());
	}

	@Test
	public void failedDownloadClosesReader() throws Exception {
		// One complete open and teardown runs first, while the book is still served normally.
		open("").pause().stop().destroy();
		server.failing.add("/files/book.txt");
		EbookReaderActivity a = open("").get();
		// Waits up to 100 × 50 ms for the reader to finish itself.
		for (int i = 0; i < 100 && !a.isFinishing(); i++) {
			AppHost.idle(50);
		}
		assertTrue(a.isFinishing());
		// the tip shows from its timer, and an earlier reader's tip may be shown again meanwhile;
		// the timers go on adding to the list, so a copy of it is read
		AppHost.idle(300);
		String tips = "";
		// Null entries are skipped, and the texts are joined with semicolons so that a failing
		// assertion shows every tip.
		for (Object t : shadowOf(RuntimeEnvironment.getApplication()).getShownToasts().toArray()) {
			tips += t == null ? "" : ((TextView) ((Toast) t).getView()).getText() + ";";
		}
		assertTrue(tips, tips.contains("电子书下载失败，请稍后重试!"));
	}
}
