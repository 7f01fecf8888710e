/*
 * Checks that the confirm dialog fills the window height and shows its info and two buttons.
 * Cancel, a tap on the root view outside the content, and OK all close it, and only OK calls the
 * listener.
 */
package com.obvanex.appcloud.core.view;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import android.view.ViewGroup;

import com.obvanex.appcloud.app_imusicapp4038.AppHost;
import com.obvanex.appcloud.app_imusicapp4038.AppTest;
import com.obvanex.appcloud.app_imusicapp4038.R;

import org.junit.Test;

public class ConfirmDialogTest extends AppTest {

	@Test
	public void okConfirmsCancelAndOutsideOnlyClose() throws Exception {
		ConfirmDialog d = new ConfirmDialog(startApp());
		// A one-element array lets the anonymous listener increment a counter the test can read.
		final int[] confirmed = {0};
		d.setInfo("删除这首歌?");
		d.setConfirmListener(new ConfirmDialog.ConfirmListener() {
			public void onConfirm() {
				confirmed[0]++;
			}
		});
		for (int id : new int[] {R.id.txt_cancel, R.id.root, R.id.txt_ok}) {
			d.show();
			assertEquals(ViewGroup.LayoutParams.MATCH_PARENT, d.getWindow().getAttributes().height);
			assertEquals("[删除这首歌?, 取消, 确定]", AppHost.texts(d.findViewById(R.id.root)).toString());
			d.findViewById(id).performClick();
			assertFalse(d.isShowing());
			// Cancel and root run before OK, so the count stays 0 until OK makes it 1.
			assertEquals(id == R.id.txt_ok ? 1 : 0, confirmed[0]);
		}
	}
}
