package com.obvanex.appcloud.group;

import android.graphics.Bitmap;
import android.view.View;

import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.listener.SimpleImageLoadingListener;
import com.obvanex.appcloud.core.appui.clazz.ZoomImageView;

import java.util.ArrayList;
import java.util.EnumMap;
import java.util.List;
import java.util.Map;

/**
 * Loads the header gallery's images into image pages and keeps the first three as backgrounds.
 */
public final class GalleryAdapter {

	/** Background slots: images 0, 1 and 2. */
	public enum GalleryPosition {
		Left, Middle, Right
	}

	/**
	 * Holds at most three entries, one per slot, keyed by image index.
	 */
	public final Map<GalleryPosition, Bitmap> bitmaps = new EnumMap<GalleryPosition, Bitmap>(GalleryPosition.class);
	public List<ZoomImageView> pages = new ArrayList<ZoomImageView>();
	private final GalleryFragment fragment;

	public GalleryAdapter(GalleryFragment fragment) {
		this.fragment = fragment;
	}

	/** Builds one page per image URL, hands them to the fragment and loads the images. */
	public final void setImages(String[] imageUrls) {
		List<ZoomImageView> newPages = new ArrayList<ZoomImageView>();
		for (int i = 0; i < imageUrls.length; i++) {
			newPages.add(new ZoomImageView(fragment.context));
		}
		// Pages are replaced before the loads start, so callbacks from an earlier call fail
		// pages.contains and are ignored.
		pages = newPages;
		bitmaps.clear();
		fragment.setGalleryImages(newPages);
		fragment.refreshGalleryDelayed();
		for (int i = 0; i < imageUrls.length; i++) {
			final int index = i;
			ImageLoader.getInstance().displayImage(imageUrls[i], newPages.get(i), new SimpleImageLoadingListener() {
				@Override
				public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {
					// Only images 0 to 2 become backgrounds; later images only fill their pages.
					if (loadedImage != null && index < GalleryPosition.values().length && pages.contains(view)) {
						bitmaps.put(GalleryPosition.values()[index], loadedImage);
						fragment.refreshGalleryDelayed();
					}
				}
			});
		}
	}
}
