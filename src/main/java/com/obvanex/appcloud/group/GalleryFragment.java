/*
 * Runs the first tab of the group screen: a header image carousel that moves back and forth on a
 * timer, a background image switched to match the visible slide, and a pull-to-refresh page area
 * below it. Scrolling, page attachment, gallery data and the free-order button are handled on the
 * handler built in the constructor. Lifecycle callbacks, the pager listener and the public load
 * methods post message codes to that handler. onCreateView must run before the page and gallery
 * messages are handled, since they use the header, foot, group and cover views it looks up.
 * currentIndex and reverseDirection are shared by the timer case, MSG_SET_INDEX and
 * setGalleryImages.
 */
package com.obvanex.appcloud.group;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Message;
import android.support.v4.view.ViewPager;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.TranslateAnimation;
import android.widget.FrameLayout;
import android.widget.ImageSwitcher;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.ViewSwitcher;

import com.obvanex.appcloud.activity.AppcloudActivity;
import com.obvanex.appcloud.app_imusicapp4038.R;
import com.obvanex.appcloud.app_imusicapp4038.WacoApplication;
import com.obvanex.appcloud.core.appui.clazz.ZoomImageView;
import com.obvanex.appcloud.core.appui.clazz.pulltorefreshbase.PullToRefreshBase;
import com.obvanex.appcloud.core.layout.LayoutManager;
import com.obvanex.appcloud.core.layout.PullToRefreshWebView;
import com.obvanex.appcloud.node.AppConfig;
import com.obvanex.appcloud.node.AppSettings;
import com.obvanex.appcloud.node.BitmapUtils;
import com.obvanex.appcloud.node.Constants;

import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class GalleryFragment extends FragmentBase implements ViewSwitcher.ViewFactory {

    /**
     * Static, so it is shared by every instance of this fragment; MSG_LOAD_GALLERY replaces it
     * with one URL per entry of the gallery JSON array.
     */
    public static String[] imageUrls;
    /**
     * Parallel to imageUrls by index; an entry stays null when its JSON entry fails to parse, and
     * the item click handler skips null entries.
     */
    public String[] imageHrefs;
    public PullToRefreshWebView pullRefreshWebView;
    public ImageView galleryImage;
    public Context context;
    public LinearLayout headLayout;
    public RelativeLayout footLayout;
    /**
     * Set only by MSG_LOAD_PAGE; onResume refreshes the node only once this is true.
     */
    public boolean pageLoaded;
    /**
     * Message codes 5 and 525 have no constant and are matched as bare literals in the handler.
     */
    protected final int MSG_AUTO_SCROLL = 1;
    protected final int MSG_PAUSE_SCROLL = 2;
    protected final int MSG_RESUME_SCROLL = 3;
    protected final int MSG_SET_INDEX = 4;
    protected final int MSG_LOAD_PAGE = 6;
    protected final int MSG_LOAD_GALLERY = 7;
    protected final int MSG_FREE_BUTTON = 8;
    protected final int MSG_LOAD_FRAGMENT = 89;
    /**
     * Delay between automatic slides in milliseconds, used by the timer, the resume message and
     * the idle pager state.
     */
    protected final long AUTO_SCROLL_DELAY = 5000;
    public GalleryImageAdapter galleryAdapter;
    /**
     * Direction of the auto-scroll bounce: false moves toward the last slide, true moves back
     * toward index 0.
     */
    public boolean reverseDirection;
    public GroupView groupView;
    public LinearLayout galleryHeightLayout;
    public LinearLayout coverLayout;
    /**
     * Built in onCreateView; its topMargin plus headLayoutParams.height gives the height of the
     * cover and gallery-height layouts.
     */
    FrameLayout.LayoutParams pageLayoutParams;
    LinearLayout.LayoutParams headLayoutParams;
    FrameLayout.LayoutParams coverLayoutParams;
    private String pageUrl;
    /**
     * Slide index shared by the timer, MSG_SET_INDEX, the 525 background refresh and
     * setGalleryImages, which restores it when the adapter is first attached.
     */
    private int currentIndex = 0;
    private AppcloudActivity activity;
    private Object lock = new Object();
    private boolean loading = false;
    private boolean refreshing = false;
    protected View rootView;

    /**
     * Builds the message handler, stores the activity, sets the start mode to "first" and creates
     * the gallery pager adapter and a layout manager for the page area.
     */
    public GalleryFragment(AppcloudActivity activity) {
        this.context = activity;
        // the activity field is still unset at this point
        handler = new FragmentHandler(this.activity) {
            @Override
            public final void handleMessage(Message msg) {
                switch (msg.what) {
                    // Example with four slides going forward from index 2: currentIndex becomes 3,
                    // which is at least count - 1 = 3, so reverseDirection flips and the next
                    // ticks go to 2, 1 and 0, where it flips back to forward.
                    case MSG_AUTO_SCROLL:
                        if (reverseDirection) {
                            // 正在从右向左bounce：currentIndex--
                            currentIndex = galleryView.getCurrentIndex() - 1;
                            if (currentIndex < 0) {
                                currentIndex = 0;
                            }
                            if (currentIndex == 0) {
                                reverseDirection = false;
                            }
                        } else {
                            currentIndex = galleryView.getCurrentIndex() + 1;
                            if (currentIndex >= galleryView.getAdapter().getCount() - 1) {
                                reverseDirection = true;
                            }
                        }
                        galleryView.scrollToIndex(currentIndex);
                        // Any queued tick is dropped before the next one is scheduled, so at most
                        // one tick is left queued after this case runs.
                        if (handler.hasMessages(MSG_AUTO_SCROLL)) {
                            handler.removeMessages(MSG_AUTO_SCROLL);
                        }
                        handler.sendEmptyMessageDelayed(MSG_AUTO_SCROLL, AUTO_SCROLL_DELAY);
                        break;
                    // Pausing only drops the queued tick; MSG_RESUME_SCROLL or the pager returning
                    // to idle schedules a new one.
                    case MSG_PAUSE_SCROLL:
                        if (handler.hasMessages(MSG_AUTO_SCROLL)) {
                            handler.removeMessages(MSG_AUTO_SCROLL);
                        }
                        break;
                    case MSG_RESUME_SCROLL:
                        // Unlike the timer case, this does not clear a queued tick first; the next
                        // timer case removes any extra one when it runs.
                        handler.sendEmptyMessageDelayed(MSG_AUTO_SCROLL,AUTO_SCROLL_DELAY);
                        break;
                    // Lets other code set the slide index that the timer continues from.
                    case MSG_SET_INDEX:
                        currentIndex = msg.arg1;
                        break;
                    // Attaches the layout manager to the foot area, forwards pull offsets from its
                    // web view to the handler as code 5, expands the header and, if the layout
                    // manager takes focus, makes it the activity's current layout manager.
                    case MSG_LOAD_PAGE:
                        pullRefreshWebView = layoutManager.pullRefreshWebView;
                        layoutManager.pageUrl = pageUrl;
                        // The child-count check keeps the layout manager from being added twice
                        // when this message repeats.
                        if (footLayout != null && footLayout.getChildCount() == 0) {
                            footLayout.addView(layoutManager);
                        }
                        pullRefreshWebView
                                .setOnPullListener(new PullToRefreshBase.OnPullListener() {
                                    @Override
                                    public final void onPull(float scrollY) {
                                        Message msg = new Message();
                                        msg.arg1 = (int) scrollY;
                                        msg.what = 5;
                                        handler.sendMessage(msg);
                                    }
                                });
                        pageLoaded = true;
                        groupView.expand();
                        if (layoutManager.requestFocus()) {
                            Log.v("Rowan", "------------------------------获得焦点");
                            GalleryFragment.this.activity.layoutManager = layoutManager;
                        }
                        // Clears the loading flag that MSG_LOAD_FRAGMENT sets.
                        Constants.pageLoading = false;
                        break;
                    case 5:
                        // pull offset from the page: expand or collapse the header
                        if (groupView.scrollState == 0 && msg.arg1 > 0) {
                            groupView.expand();
                            coverLayout.getBackground().setAlpha(80);
                        } else if (groupView.scrollState == groupView.maxScrollState && msg.arg1 < 0) {
                            groupView.collapse();
                            coverLayout.getBackground().setAlpha(100);
                        }
                        break;
                    // Creates the gallery view on first use, then rebuilds the URL and link arrays
                    // from the group receiver's gallery JSON and hands the URLs to the pager
                    // adapter.
                    case MSG_LOAD_GALLERY:
                        if (galleryView == null) {
                            headLayout.removeAllViews();
                            galleryView = new GalleryView(GalleryFragment.this.context);
                            headLayout.addView(galleryView);
                        }
                        JSONArray galleryInfos = GalleryFragment.this.activity.controller.groupReceiver.objGalleryArray;
                        imageUrls = new String[galleryInfos.length()];
                        imageHrefs = new String[galleryInfos.length()];
                        // Each entry needs a url string and an attachment string that itself
                        // parses as JSON with an href; a failure on one entry is printed and
                        // leaves that entry's unfilled slots null while the loop carries on.
                        for (int i = 0; i < galleryInfos.length(); i++) {
                            try {
                                JSONObject galleryInfo = galleryInfos.getJSONObject(i);
                                imageUrls[i] = galleryInfo.getString("url");
                                JSONObject attachInfo = new JSONObject(
                                        galleryInfo.getString("attachment"));
                                imageHrefs[i] = attachInfo
                                        .getString("href");
                            } catch (JSONException e) {
                                e.printStackTrace();
                            }
                        }
                        galleryPagerAdapter.setImages(imageUrls);
                        break;
                    // Scheduled 2500 ms after the view is first created; the image is shown only
                    // when the free_cache preference free_is_open is 1, lifted 50 pixels in 200
                    // ms, and the bounce is handed to ImageBounceListener.
                    case MSG_FREE_BUTTON:
                        SharedPreferences prefs = WacoApplication.getAppContext()
                                .getSharedPreferences(
                                        "free_cache", 0);
                        int freeIsOpen = prefs.getInt(
                                "free_is_open", 0);
                        if (freeIsOpen == 1) {

                            final ImageView imgView = (ImageView) rootView.findViewById(R.id.img_free);
                            imgView.setVisibility(View.VISIBLE);
                            TranslateAnimation translateAnimation = new TranslateAnimation(0f, 0f, 0f, -50f);
                            translateAnimation.setDuration(200);
                            translateAnimation.setFillAfter(true);
                            imgView.startAnimation(translateAnimation);

                            translateAnimation.setAnimationListener(new ImageBounceListener(GalleryFragment.this, imgView));

                            imgView.setOnClickListener(new View.OnClickListener() {
                                @Override
                                public final void onClick(View v) {
                                    Constants.freeOrderClicked = true;
                                    // A VIP user without a free order is sent to the unsubscribe
                                    // URL; everyone else goes to the free-order URL with
                                    // clienttype=keyboard. Both are built from the base URL, the
                                    // raw root path and the app id.
                                    if (AppSettings.isVip() && !AppSettings.isFreeOrdered()) {
                                        ((AppcloudActivity) GalleryFragment.this.context).appDataManager.loadUrl(Constants.BASE_URL + AppConfig.getInstance(getActivity()).getRawRootPath()
                                                + "unsubscribe?appid="
                                                + AppConfig.getInstance(getActivity()).getAppId());
                                    } else {
                                        ((AppcloudActivity) GalleryFragment.this.context).appDataManager.loadUrl(Constants.BASE_URL + AppConfig.getInstance(getActivity()).getRawRootPath()
                                                + "ctfreeorder?appid="
                                                + AppConfig.getInstance(getActivity()).getAppId() + "&clienttype=keyboard");
                                    }
                                }
                            });
                        }
                        break;
                    // Runs only while the foot area is empty: reloads the layout manager when it
                    // already has a web view, otherwise creates and loads a new one, then attaches
                    // it and raises the loading and node-ready flags.
                    case MSG_LOAD_FRAGMENT:
                        if (footLayout != null && footLayout.getChildCount() == 0) {
                            if (layoutManager != null && layoutManager.pullRefreshWebView != null) {
                                layoutManager.reload();
                            } else {
                                layoutManager = new LayoutManager(GalleryFragment.this.context);
                                layoutManager.loadPage(pageUrl);
                            }
                            footLayout.removeAllViews();
                            footLayout.addView(layoutManager);
                            Constants.pageLoading = true;
                            Constants.nodeReady = true;
                        }
                        break;
                    // Restarts the timer and sets the background from the adapter's Left, Middle
                    // or Right bitmap for index 0, 1 or anything higher.
                    case 525:
                        startAutoScroll();
                        if (currentIndex == 0) {
                            imageSwitcher
                                    .setBackgroundDrawable(toDrawable(galleryPagerAdapter.bitmaps
                                            .get(GalleryAdapter.GalleryPosition.Left)));
                        } else if (currentIndex == 1) {
                            imageSwitcher
                                    .setBackgroundDrawable(toDrawable(galleryPagerAdapter.bitmaps
                                            .get(GalleryAdapter.GalleryPosition.Middle)));
                        } else {
                            imageSwitcher
                                    .setBackgroundDrawable(toDrawable(galleryPagerAdapter.bitmaps
                                            .get(GalleryAdapter.GalleryPosition.Right)));
                        }
                        break;
                    default:
                        break;
                }
            }
        };
        this.activity = activity;
        startMode = "first";
        galleryPagerAdapter = new GalleryAdapter(this);
        layoutManager = new LayoutManager(context);
    }

    /**
     * Empty constructor, as Android requires for fragment recreation; it sets none of the fields
     * that the activity constructor sets.
     */
    public GalleryFragment() {
    }

    @Override
    public final void setUserVisibleHint(boolean isVisibleToUser) {
        super.setUserVisibleHint(isVisibleToUser);
        if (isVisibleToUser) {
            Constants.pageShown = true;
            Constants.galleryShown = true;
            Constants.tabRefresh = false;
            cacheManager.currentUrl = pageUrl;
            activity.controller.groupReceiver.setCurFragment(this);
            if (pageUrl != null) {
                if (layoutManager.getCachedPage(pageUrl) == null) {
                    layoutManager.loadPage(pageUrl);
                } else {
                    activity.layoutManager = layoutManager;
                    if (footLayout.getChildCount() == 0) {
                        handler.sendEmptyMessage(MSG_LOAD_FRAGMENT);
                    }
                    activity.networkHelper.loadNode(pageUrl, null);
                }
            }
            // With one page or none there is nothing to cycle, so no timer is started.
            if (galleryPagerAdapter.pages.size() > 1) {
                startAutoScroll();
            }
            AppcloudActivity.setStatusBarDarkMode(activity, false);
        } else {
            AppcloudActivity.setStatusBarDarkMode(activity, true);
            handler.sendEmptyMessage(MSG_PAUSE_SCROLL);
        }
    }

    @Override
    public final void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Bundle bundle = getArguments();
        pageUrl = bundle.getString("url_arg");
        scroller = bundle.getString("scroller");
        if (cacheManager != null) {
            cacheManager.handler = handler;
        }
        Log.v("Rowan", "------------------------first on create");
        if (scroller != null && activity.controller.groupReceiver != null) {
            activity.controller.groupReceiver.setNodeString(scroller, false);
        }
    }

    @Override
    public final View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        Log.v("Rowan", "---------------------------------creat first frag view:");
        // The root view is inflated once and reused on later onCreateView calls. onDestroyView() takes it off
        // its old parent so it can be added again.
        if (rootView == null) {
            rootView = inflater.inflate(R.layout.group_fragment, container, false);

            galleryHeightLayout = (LinearLayout) rootView
                    .findViewById(R.id.gallery_height);
            imageSwitcher = (ImageSwitcher) rootView
                    .findViewById(R.id.gallery_background);
            imageSwitcher.setFactory(this);
            coverLayout = (LinearLayout) rootView
                    .findViewById(R.id.gallery_cover);
            coverLayout.setBackgroundColor(Color.BLACK);
            coverLayout.getBackground().setAlpha(70);
            Log.v("Rowan","----------------------------->>>>>" + coverLayout.isShown());
            groupView = (GroupView) rootView.findViewById(R.id.vertu);

            pageLayoutParams = new FrameLayout.LayoutParams(
                    FrameLayout.LayoutParams.MATCH_PARENT,
                    FrameLayout.LayoutParams.MATCH_PARENT);
            headLayoutParams = new LinearLayout.LayoutParams(
                    LinearLayout.LayoutParams.MATCH_PARENT,
                    LinearLayout.LayoutParams.WRAP_CONTENT);
            Log.v("Rowan","-------------------------------UI style:" + Constants.uiStyle);
            // Page offset and header height depend on uiStyle: above 30 the page starts 85 dp down
            // with a 130 dp header for styles 31 and 32, or 145 dp for style 33. Below 10 it
            // starts 100 dp down with 145 dp for style 4, or 130 dp for styles 2 and 3. Other
            // styles leave both values at their defaults.
            if (Constants.uiStyle > 30) {
                pageLayoutParams.topMargin = BitmapUtils
                        .dip2px(85);
                if (Constants.uiStyle == 32 || Constants.uiStyle == 31) {
                    headLayoutParams.height = BitmapUtils
                            .dip2px(130);
                } else if (Constants.uiStyle == 33) {
                    headLayoutParams.height = BitmapUtils
                            .dip2px(145);
                }
            } else if (Constants.uiStyle < 10) {
                pageLayoutParams.topMargin = BitmapUtils
                        .dip2px(100);
                if (Constants.uiStyle == 4) {
                    headLayoutParams.height = BitmapUtils
                            .dip2px(145);
                } else if (Constants.uiStyle == 3 || Constants.uiStyle == 2) {
                    headLayoutParams.height = BitmapUtils
                            .dip2px(130);
                }
            }

            coverLayoutParams = new FrameLayout.LayoutParams(
                    FrameLayout.LayoutParams.MATCH_PARENT,
                    FrameLayout.LayoutParams.MATCH_PARENT);
            // Example: style 33 gives dip2px(85) + dip2px(145), about 230 dp in pixels, for the
            // cover and the gallery-height layout.
            coverLayoutParams.height = pageLayoutParams.topMargin + headLayoutParams.height;
            groupView.setLayoutParams(pageLayoutParams);
            coverLayout.setLayoutParams(coverLayoutParams);
            galleryHeightLayout.setLayoutParams(coverLayoutParams);
            headLayout = (LinearLayout) rootView
                    .findViewById(R.id.vertu_head);
            footLayout = (RelativeLayout) rootView
                    .findViewById(R.id.vertu_foot);
            headLayout.setLayoutParams(headLayoutParams);
            // Starts the page load once per inflation and schedules the free-order button 2500 ms
            // later.
            layoutManager.loadPage(pageUrl);
            handler.sendEmptyMessageDelayed(MSG_FREE_BUTTON, 2500);
        }
        return rootView;
    }

    @Override
    public final void onResume() {
        super.onResume();
        // Refreshes the group node only when the page has loaded and the cache manager's current
        // URL is the same String object as pageUrl, which setUserVisibleHint assigns.
        if (pageUrl != null && pageLoaded && cacheManager.currentUrl == pageUrl) {
            Constants.pageShown = true;
            Constants.galleryShown = true;
            Constants.tabRefresh = false;
            activity.controller.groupReceiver.refreshNode();
        }
    }

    @Override
    public final void onStart() {
        super.onStart();
    }

    @Override
    public final void onPause() {
        super.onPause();
        Log.v("Rowan", "________________fragment out");
    }


    @Override
    public final void onDestroyView() {
        super.onDestroyView();
        Log.v("Rowan", "________________fragment Des");
        if (rootView != null) {
            ((ViewGroup) rootView.getParent()).removeView(rootView);
        }
    }

    @Override
    public final void onDestroy() {
        super.onDestroy();
        handler.removeCallbacksAndMessages(null);
        Log.v("Rowan", "________________fragment all Des");
    }


    /**
     * Only queues one delayed tick; each tick then schedules the next, so the loop continues until
     * MSG_PAUSE_SCROLL or onDestroy removes it.
     */
    public final void startAutoScroll() {

        handler.sendEmptyMessageDelayed(MSG_AUTO_SCROLL, AUTO_SCROLL_DELAY);

    }

    private static Drawable toDrawable(Bitmap bitmap) {
        return new BitmapDrawable(bitmap);
    }

    @Override
    public final View makeView() {
        galleryImage = new ImageView(context);
        galleryImage.setScaleType(ImageView.ScaleType.CENTER);
        galleryImage.setBackgroundColor(0xFFCCCCCC);
        return galleryImage;
    }

    /**
     * Creates the adapter on the first call and restores currentIndex. Later calls give the
     * adapter the new image views.
     */
    public final void setGalleryImages(List<ZoomImageView> drawables) {
        // Does nothing until MSG_LOAD_GALLERY has created the gallery view.
        if (galleryView != null) {
            if (galleryView.getAdapter() == null) {
                galleryAdapter = new GalleryImageAdapter(drawables);
                galleryView.setAdapter(galleryAdapter);
                galleryView.setCurrentIndex(currentIndex);
            } else {
                galleryAdapter.setViews(drawables);
            }
            // A new page listener and click listener are attached on every call, built from the
            // current image switcher and pager adapter.
            galleryView.setPageListener(new GalleryPageListener(imageSwitcher,
                    galleryPagerAdapter));

            galleryView
                    .setItemClickListener(new GalleryView.GalleryItemClickListener() {
                        @Override
                        public final void onItemClick(int position) {
                            if (imageHrefs != null && imageHrefs[position] != null){
                                activity.appDataManager.openPage(imageHrefs[position], "window");
                            }
                        }
                    });

        }
    }

    @Override
    public final boolean isForceRefresh() {
        if (galleryPagerAdapter.pages.size() != 0) {
            Log.v("Rowan", "------------------------force refresh:");
            return true;
        }
        return false;
    }

    public final void refreshGalleryDelayed() {
        // Posts code 525 with no delay, so the background update runs on a later turn of the
        // handler rather than inside the caller.
        Message msg = new Message();
        msg.what = 525;
        handler.sendMessageDelayed(msg, 0);
    }

    @Override
    public final void loadPage() {
        handler.sendEmptyMessage(MSG_LOAD_PAGE);
    }

    @Override
    public final void loadFragment() {
        handler.sendEmptyMessage(MSG_LOAD_FRAGMENT);
    }

    /**
     * Links the pager to the timer and the background: dragging pauses auto-scroll, returning to
     * idle schedules the next tick, and each selected page sets the switcher background from the
     * adapter's bitmap for its position.
     */
    public final class GalleryPageListener implements ViewPager.OnPageChangeListener {

        private GalleryAdapter adapter;
        private ImageSwitcher imageSwitcher;
        boolean scrolling = false;
        private int currentPosition = 0;

        public GalleryPageListener(ImageSwitcher imageSwitcher,
                                   GalleryAdapter adapter) {
            this.imageSwitcher = imageSwitcher;
            this.adapter = adapter;
            this.currentPosition = galleryView.getCurrentIndex();
        }

        @Override
        public final void onPageScrollStateChanged(int state) {
            switch (state) {
                case ViewPager.SCROLL_STATE_IDLE:
                    // Schedules a tick without clearing a queued one; the timer case removes any
                    // extra when it runs.
                    handler.sendEmptyMessageDelayed(MSG_AUTO_SCROLL,
                            AUTO_SCROLL_DELAY);
                    break;
                case ViewPager.SCROLL_STATE_DRAGGING:
                    handler.sendEmptyMessage(MSG_PAUSE_SCROLL);
                    break;
                default:
                    break;
            }
        }

        @Override
        public final void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

        }

        @Override
        public final void onPageSelected(int position) {
            // Only positions 0, 1 and 2 map to the Left, Middle and Right bitmaps; higher
            // positions leave the background unchanged, unlike code 525, which uses Right for any
            // index above 1.
            currentPosition = position;
            // 背景使用adapter中的bitmap
            if (currentPosition == 0) {
                imageSwitcher
                        .setBackgroundDrawable(toDrawable(adapter.bitmaps
                                .get(GalleryAdapter.GalleryPosition.Left)));
            } else if (currentPosition == 1) {
                imageSwitcher
                        .setBackgroundDrawable(toDrawable(adapter.bitmaps
                                .get(GalleryAdapter.GalleryPosition.Middle)));
            } else if (currentPosition == 2) {
                imageSwitcher
                        .setBackgroundDrawable(toDrawable(adapter.bitmaps
                                .get(GalleryAdapter.GalleryPosition.Right)));
            }
        }
    }
}
