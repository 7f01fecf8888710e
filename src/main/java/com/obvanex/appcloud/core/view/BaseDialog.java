package com.obvanex.appcloud.core.view;

import android.app.Dialog;
import android.content.Context;
import android.view.ViewGroup;

import com.obvanex.appcloud.app_imusicapp4038.R;

/**
 * Base of the app's full-screen dialogs (style my_dialog): the content fills the window, so a tap
 * outside the dialog's box lands on the content's root view.
 */
public class BaseDialog extends Dialog {

	public BaseDialog(Context context) {
		super(context, R.style.my_dialog);
	}

	@Override
	protected void onStart() {
		super.onStart();
		// Set on every start, over the style's size, so the content fills the screen.
		getWindow().setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
	}
}
