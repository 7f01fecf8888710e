/*
 * Keeps the free-order image bouncing while it is shown. When the 200 ms lift ends, the image
 * drops 50 pixels back over 800 ms with a bounce interpolator. When that drop ends, the image is
 * lifted again and a new instance of this listener is attached, so the cycle repeats each time an
 * animation ends.
 */
package com.obvanex.appcloud.group;

import android.view.animation.Animation;
import android.view.animation.BounceInterpolator;
import android.view.animation.TranslateAnimation;
import android.widget.ImageView;

final class ImageBounceListener implements Animation.AnimationListener {
	final GalleryFragment galleryFragment;
	final ImageView imageView;

	ImageBounceListener(GalleryFragment galleryFragment, ImageView imageView) {
		this.galleryFragment = galleryFragment;
		this.imageView = imageView;
	}

	@Override
	public final void onAnimationEnd(Animation animation) {
		// setFillAfter keeps each end position, so the drop starting at -50 and the next lift
		// starting at 0 line up with where the image was left.
		Animation openImageAnimation = new TranslateAnimation(0, 0, -50f, 0);
		openImageAnimation.setDuration(800);
		openImageAnimation.setFillAfter(true);
		openImageAnimation.setInterpolator(new BounceInterpolator());
		imageView.startAnimation(openImageAnimation);
		openImageAnimation.setAnimationListener(new Animation.AnimationListener() {
			@Override
			public final void onAnimationEnd(Animation animation) {
				// lift the image again and repeat the bounce
				TranslateAnimation liftAnimation = new TranslateAnimation(0f, 0f, 0f, -50f);
				liftAnimation.setDuration(200);
				liftAnimation.setFillAfter(true);
				imageView.startAnimation(liftAnimation);
				liftAnimation.setAnimationListener(new ImageBounceListener(galleryFragment, imageView));
			}

			@Override
			public final void onAnimationRepeat(Animation animation) {
			}

			@Override
			public final void onAnimationStart(Animation animation) {
			}
		});
	}

	@Override
	public final void onAnimationRepeat(Animation animation) {
	}

	@Override
	public final void onAnimationStart(Animation animation) {
	}
}
