package com.obvanex.appcloud.core.layout;

import android.graphics.Color;
import android.util.SparseArray;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import com.obvanex.appcloud.activity.AppcloudActivity;
import com.obvanex.appcloud.app_imusicapp4038.R;

/**
 * The activity's layered root view. Layer MAIN holds the title bar, the content area ("middle",
 * holding the page's LayoutManager) and the tab bar; other layers (PLAYER ...) are shown over it.
 */
public final class LayerIds extends FrameLayout {

	public static final int MAIN = 0;
	public static final int PLAYER = 1;

	public final LinearLayout mainLayer;
	/** Title bar; the node renderer puts its button row (id top) here. */
	public final RelativeLayout titleBar;
	/** Content area (id middle) between the bars. */
	public final FrameLayout contentLayout;
	/** Tab bar (id bottom). */
	public final LinearLayout bottomBar;
	public final LayoutManager layoutManager;

	private final SparseArray<View> layers = new SparseArray<View>();

	public LayerIds(AppcloudActivity activity) {
		super(activity);
		setBackgroundColor(Color.WHITE);
		mainLayer = new LinearLayout(activity);
		mainLayer.setOrientation(LinearLayout.VERTICAL);

		titleBar = new RelativeLayout(activity);
		mainLayer.addView(titleBar, new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));

		contentLayout = new FrameLayout(activity);
		contentLayout.setId(R.id.middle);
		// Height 0 with weight 1 gives the content area all the space left between the two bars.
		mainLayer.addView(contentLayout, new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, 0, 1));

		bottomBar = new LinearLayout(activity);
		bottomBar.setId(R.id.bottom);
		bottomBar.setOrientation(LinearLayout.HORIZONTAL);
		mainLayer.addView(bottomBar, new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));

		layoutManager = new LayoutManager(activity);
		contentLayout.addView(layoutManager, new FrameLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));

		// Added first so that layers added later draw over it.
		addView(mainLayer, new FrameLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
		// Registered so that showLayer(MAIN) can bring it back to the front.
		layers.put(MAIN, mainLayer);
	}

	/** Puts a view in layer id (replacing the layer's previous view), hidden until showLayer. */
	public final void setLayerView(int id, View view) {
		View old = layers.get(id);
		// The old view is removed only when it is a different one. Setting the same view again
		// changes nothing.
		if (old != null && old != view) {
			removeView(old);
		}
		layers.put(id, view);
		// A view that already has a parent is only recorded, because adding it here would throw.
		if (view.getParent() == null) {
			view.setVisibility(View.GONE);
			addView(view, new FrameLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
		}
	}

	/** Shows layer id on top; animation is -1 (none) at every caller. */
	public final void showLayer(int id, int animation, View view) {
		// A given view replaces the layer's view first. With null, the registered view is shown.
		if (view != null && layers.get(id) != view) {
			setLayerView(id, view);
		}
		View layer = layers.get(id);
		// An id with no view and none given is ignored.
		if (layer == null) {
			return;
		}
		// bringToFront moves the layer to the end of the children, so it draws over every other
		// layer.
		layer.bringToFront();
		layer.setVisibility(View.VISIBLE);
	}

	/** Hides layer id (the player layer at every caller). */
	public final void hideLayer(int id) {
		View layer = layers.get(id);
		if (layer != null) {
			layer.setVisibility(View.GONE);
		}
	}
}
