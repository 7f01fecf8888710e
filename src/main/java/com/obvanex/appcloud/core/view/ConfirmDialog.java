/*
 * Shows a confirmation dialog with an info text and cancel and OK buttons. Only OK notifies the
 * registered ConfirmListener, and it does so after the dialog is dismissed. Cancel and a tap on
 * the root layout only close the dialog.
 */
package com.obvanex.appcloud.core.view;

import android.content.Context;
import android.view.View;
import android.widget.TextView;

import com.obvanex.appcloud.app_imusicapp4038.R;

public final class ConfirmDialog extends BaseDialog implements View.OnClickListener {
	
	private TextView infoText;
	private ConfirmListener confirmListener;

	public ConfirmDialog(Context context) {
		super(context);
		setContentView(R.layout.dialog_confirm);
		
		infoText = (TextView) findViewById(R.id.txt_info);
		findViewById(R.id.txt_cancel).setOnClickListener(this);
        findViewById(R.id.txt_ok).setOnClickListener(this);
        // The root layout sends its clicks here too, so tapping the background dismisses the
        // dialog just as cancel does.
        findViewById(R.id.root).setOnClickListener(this);
	}
	
	public void setInfo(String info){
		infoText.setText(info);
	}
	
	public void setConfirmListener(ConfirmListener confirmListener) {
		this.confirmListener = confirmListener;
	}

	public static interface ConfirmListener {
		void onConfirm();
	}
	
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.root:
			dismiss();
			break;
		case R.id.txt_cancel:
			// cancelling only closes the dialog, the listener is not notified
			dismiss();
			break;
		case R.id.txt_ok:
			dismiss();
			// The listener is optional. When none is set, OK behaves exactly like cancel.
			if(confirmListener!=null){
				confirmListener.onConfirm();
			}
			break;

		default:
			break;
		}
		
	}
}
