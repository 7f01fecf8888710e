/*
 * Hosts a two-tab screen that puts a MakeRingFragment and a FinishRingFragment in the same
 * container and swaps which one is shown. The finish fragment is created only when its tab is
 * first clicked. Which tab is current is recorded only in the selected flag of the two tab labels.
 * processCurrentFragment reads that flag to decide whether to refresh the finish fragment or pause
 * the make fragment's player. startLoading and stopLoading show and hide an overlay that runs a
 * frame animation. onCreate also creates the ring cache directory if it is missing.
 */
package com.obvanex.appcloud.activity;

import android.graphics.drawable.AnimationDrawable;
import android.os.Bundle;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.obvanex.appcloud.app_imusicapp4038.R;
import com.obvanex.appcloud.core.fragment.FinishRingFragment;
import com.obvanex.appcloud.core.fragment.MakeRingFragment;
import com.obvanex.appcloud.core.view.HeaderView;
import com.obvanex.appcloud.node.CacheDirUtils;

import java.io.File;

public class CutRingActivity extends AppcloudActivity implements View.OnClickListener {

	private HeaderView headerView;
	private MakeRingFragment makeFragment;
	private FinishRingFragment finishFragment;
	private FragmentManager fragmentManager;
	private LinearLayout makeLayout;
	private LinearLayout finishLayout;
	private TextView makeText;
	private TextView finishText;
	private ImageView makeImage;
	private ImageView finishImage;
	private ImageView loadingImage;
	private AnimationDrawable loadingAnimation;
	private LinearLayout cutLayout;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_cut_ring);
		
		fragmentManager = getSupportFragmentManager();
		// a recreated activity gets its fragments back from the saved state
		makeFragment = (MakeRingFragment) fragmentManager.findFragmentByTag("make");
		finishFragment = (FinishRingFragment) fragmentManager.findFragmentByTag("finish");
		// Only the make fragment is created here, so a null finishFragment means its tab has not
		// been opened since the activity was first created.
		if (makeFragment == null) {
			makeFragment = new MakeRingFragment();
			fragmentManager.beginTransaction()
			.add(R.id.layout_fragment, makeFragment, "make")
			.commit();
		}
		
		headerView = (HeaderView) findViewById(R.id.header_view);
		headerView.setTitle(R.string.cut_ring);
		
		makeLayout = (LinearLayout) findViewById(R.id.layout_make);
		makeLayout.setOnClickListener(this);
		makeText = (TextView) findViewById(R.id.tv_make);
		// The make tab starts out selected, and processCurrentFragment treats
		// makeText.isSelected() as the record of which tab is shown.
		makeText.setSelected(true);
		
		finishLayout = (LinearLayout) findViewById(R.id.layout_finish);
		finishLayout.setOnClickListener(this);
		makeImage = (ImageView) findViewById(R.id.iv_make);
		finishText = (TextView) findViewById(R.id.tv_finish);
		finishImage = (ImageView) findViewById(R.id.iv_finish);
		
		loadingImage = (ImageView) findViewById(R.id.loading);
		cutLayout = (LinearLayout) findViewById(R.id.layout_cut);
		
		loadingImage.setImageResource(R.drawable.boot_loading);
		// The cast holds only while boot_loading is an animation-list drawable, because
		// getDrawable returns the drawable set on the line above.
		loadingAnimation = (AnimationDrawable) loadingImage.getDrawable();
		
		// mkdir creates only the last path element and its result is ignored, so the parent
		// directory must already exist.
		File file = new File(CacheDirUtils.getDir(this, CacheDirUtils.DIR_RING));
		if (!file.exists()) {
			file.mkdir();
		}
		if (finishFragment != null) {
			onClick(makeLayout); // restored fragments all show: start on the make tab, as a new screen does
		}
	}
	public final void startLoading(){
		// The overlay is shown before the animation starts, and stopLoading undoes both steps in
		// the same order.
		cutLayout.setVisibility(View.VISIBLE);
		loadingAnimation.start();
	}
	public final void stopLoading(){
		cutLayout.setVisibility(View.GONE);
		loadingAnimation.stop();
	}
	
	/**
	 * Acts on the fragment of the tab that is not currently selected.
	 */
	public final void processCurrentFragment(){
		if (makeText.isSelected()) {
			if (finishFragment != null) {
				finishFragment.refresh();
			}
		} else {
			if (makeFragment != null) {
				makeFragment.pausePlayer();
			}
		}
	}
	@Override
	protected void onResume() {
		super.onResume();
		headerView.refresh();
	}
	
	
	@Override
	public void onClick(View view) {
		
		// Each tab branch commits this transaction itself, so the default branch leaves an empty
		// transaction that is never committed.
		FragmentTransaction transtion = fragmentManager.beginTransaction();
		switch (view.getId()) {
		case R.id.layout_make:
			
			transtion.show(makeFragment);
			if (finishFragment != null) {
				transtion.hide(finishFragment);
			}
			transtion.commit();
			
			makeText.setSelected(true);
			finishText.setSelected(false);
			makeText.setEnabled(false);
			finishText.setEnabled(true);
			makeImage.setVisibility(View.VISIBLE);
			finishImage.setVisibility(View.INVISIBLE);
			
			break;

		case R.id.layout_finish:
			
			// The first visit to this tab adds the fragment under the tag "finish", which onCreate
			// looks up after recreation. Later visits only show and hide the fragments.
			if (finishFragment == null) {
				finishFragment = new FinishRingFragment();
				
				transtion.add(R.id.layout_fragment, finishFragment, "finish");
				
			} 
			transtion.show(finishFragment);
			transtion.hide(makeFragment);
			transtion.commit();
			
			makeText.setSelected(false);
			finishText.setSelected(true);
			makeText.setEnabled(true);
			finishText.setEnabled(false);
			finishImage.setVisibility(View.VISIBLE);
			makeImage.setVisibility(View.INVISIBLE);
			
			break;

		default:
			break;
		}
	}
	
	@Override
	public void onBackPressed() {
		finish();
		// Swaps the default exit animation for the platform slide animations, so the screen slides
		// out to the right.
		overridePendingTransition(android.R.anim.slide_in_left, android.R.anim.slide_out_right);
	}
	
}
