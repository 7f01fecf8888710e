package com.obvanex.appcloud.core.view;

import android.app.Activity;
import android.content.Context;
import android.graphics.Color;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

/**
 * Title bar of the ring screens: a back button that leaves the host activity and a centred title.
 */
public class HeaderView extends LinearLayout {
	public TextView backView;
	public TextView titleView;
	private int titleResId;
	private String title;

	public HeaderView(Context context, AttributeSet attrs) {
		super(context, attrs);
		setOrientation(HORIZONTAL);
		setGravity(Gravity.CENTER_VERTICAL);
		setBackgroundColor(Color.parseColor("#FF3F51B5"));
		// 48dp also sizes the square back button and the spacer that balances it.
		int height = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 48, getResources().getDisplayMetrics());
		setMinimumHeight(height);

		backView = new TextView(context);
		backView.setText("\u2039");
		backView.setTextColor(Color.WHITE);
		backView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 28);
		backView.setGravity(Gravity.CENTER);
		backView.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				// Only an Activity context can be sent back; otherwise the tap does nothing.
				if (getContext() instanceof Activity) {
					((Activity) getContext()).onBackPressed();
				}
			}
		});
		addView(backView, new LayoutParams(height, height));

		titleView = new TextView(context);
		titleView.setTextColor(Color.WHITE);
		titleView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 18);
		titleView.setGravity(Gravity.CENTER);
		titleView.setSingleLine(true);
		// Width 0 with weight 1 takes all the room between the two squares.
		addView(titleView, new LayoutParams(0, height, 1));

		// An empty box as wide as the back button keeps the title centred.
		addView(new View(context), new LayoutParams(height, height));
	}

	public final void setTitle(int resId) {
		this.titleResId = resId;
		// The two setters clear each other, so refresh shows whichever title was set last.
		this.title = null;
		titleView.setText(resId);
	}

	public final void setTitle(String title) {
		this.titleResId = 0;
		this.title = title;
		titleView.setText(title);
	}

	/**
	 * Shows the title again (a resource title is looked up anew, so a changed language shows) and
	 * the back button only when the host is an activity.
	 */
	public final void refresh() {
		if (titleResId != 0) {
			// A resource id of 0 means a plain string title.
			titleView.setText(getResources().getString(titleResId));
		} else {
			titleView.setText(title);
		}
		// INVISIBLE, not GONE, keeps the button's space so the title stays centred.
		backView.setVisibility(getContext() instanceof Activity ? View.VISIBLE : View.INVISIBLE);
	}
}
