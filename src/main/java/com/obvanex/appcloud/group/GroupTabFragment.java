/*
 * Builds the tabbed group screen: one page fragment per tab from the group receiver, the first as
 * a GalleryFragment and the rest as DiscoverFragment instances, all handed to a pager adapter. The
 * constructor does this setup through the TabBarHost it is given and also gives the activity new
 * overlay, menu and popup layers. buildTabs recreates the row of radio buttons and then posts
 * MSG_SELECT_TAB. That handler clicks the chosen button, scrolls the tab strip and makes the tab's
 * layout manager the activity's current one.
 */
package com.obvanex.appcloud.group;

import android.content.Context;
import android.content.res.ColorStateList;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RadioButton;
import android.widget.RadioGroup;

import com.obvanex.appcloud.activity.AppcloudActivity;
import com.obvanex.appcloud.app_imusicapp4038.R;
import com.obvanex.appcloud.app_imusicapp4038.WacoApplication;
import com.obvanex.appcloud.core.layout.LayoutManager;
import com.obvanex.appcloud.node.AppConfig;
import com.obvanex.appcloud.node.BitmapUtils;
import com.obvanex.appcloud.node.Constants;
import com.obvanex.appcloud.search.SyncHorizontalScrollView;

import java.util.ArrayList;

public final class GroupTabFragment extends Fragment {
    public final int MSG_SELECT_TAB = 9;
    /**
     * Index last selected through MSG_SELECT_TAB; the handler compares it with the new index to
     * decide whether to rebuild the buttons.
     */
    public int currentTabIndex = 0;
    /**
     * After loadTabFragments these hold the discover scroller URL and the last tab's title.
     */
    public String currentUrl;
    public String currentTitle;
    public SyncHorizontalScrollView tabScrollView;
    public TabBarHost tabBarHost;
    public RadioGroup tabRadioGroup;
    public TabPagerAdapter pagerAdapter;
    public ArrayList<TabContent> tabs;
    protected FragmentManager fragmentManager;
    protected ArrayList<FragmentBase> fragments;
    public TabSwitchHelper tabSwitchHelper;
    public Handler handler;
    private LayoutInflater layoutInflater;
    private AppcloudActivity activity;

    public GroupTabFragment() {
    }

    public GroupTabFragment(TabBarHost tabBarHost) {
        this.tabBarHost = tabBarHost;
        tabScrollView = this.tabBarHost.tabScrollView;
        tabRadioGroup = new RadioGroup(this.tabBarHost.activity);
        layoutInflater = (LayoutInflater) this.tabBarHost.activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        activity = this.tabBarHost.activity;
        tabs = this.tabBarHost.activity.controller.groupReceiver.tabs;
        this.tabBarHost.activity.overlayLayer = new LayoutManager(this.tabBarHost.getContext());
        this.tabBarHost.activity.menuLayer = new LayoutManager(this.tabBarHost.getContext());
        this.tabBarHost.activity.popupLayer = new LayoutManager(this.tabBarHost.getContext());
        handler = new Handler() {
            @Override
            public final void handleMessage(Message msg) {
                switch (msg.what) {
                    // Buttons are rebuilt only when moving to tab 0 from another tab or away from
                    // tab 0, since buildTabs colours tab 0 white and the others blue. Example:
                    // from 0 to 3 the second branch rebuilds with index 3; from 2 to 3 nothing is
                    // rebuilt. The rebuild posts another MSG_SELECT_TAB for the same index, and by
                    // then currentTabIndex already equals it, so it does not rebuild again.
                    case MSG_SELECT_TAB:
                        Math.abs(currentTabIndex - msg.arg1);
                        if (msg.arg1 == 0 && currentTabIndex != msg.arg1) {
                            buildTabs(msg.arg1);
                        } else if (currentTabIndex == 0 && currentTabIndex != msg.arg1) {
                            buildTabs(msg.arg1);
                        }
                        if (tabRadioGroup != null && tabRadioGroup.getChildCount() > msg.arg1) {
                            ((RadioButton) tabRadioGroup.getChildAt(msg.arg1)).performClick();
                            if (tabRadioGroup.getChildCount() > 2) {
                                // With more than two buttons, scrolls to the selected button's
                                // left edge minus the third button's left edge. Example with
                                // buttons w wide: tab 4 starts at 4w and the third at 2w, so the
                                // strip scrolls to 2w; tabs 0 and 1 give minus the third button's
                                // left edge.
                                tabScrollView.smoothScrollTo(((msg.arg1 > 1 ? ((RadioButton) tabRadioGroup.getChildAt(msg.arg1)).getLeft() : 0) - ((RadioButton) tabRadioGroup.getChildAt(2)).getLeft()), 0);
                            }
                        }
                        currentTabIndex = msg.arg1;
                        // If fragments is null or shorter than the index, the exception is
                        // swallowed and the activity's layout manager is left unchanged.
                        try {
                            activity.layoutManager = fragments.get(msg.arg1).layoutManager;
                        }catch (Exception e) {
                        }
                        break;
                    default:
                        break;
                }
            }
        };
        // Fragments must be built before the adapter, which takes the list; with no tabs,
        // fragments stays null.
        loadTabFragments();
        fragmentManager = activity.getSupportFragmentManager();
        pagerAdapter = new TabPagerAdapter(fragmentManager, fragments);
        this.tabBarHost.viewPager.setAdapter(pagerAdapter);
        tabSwitchHelper = new TabSwitchHelper(this);

    }

    @Override
    public final void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public final View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return super.onCreateView(inflater, container, savedInstanceState);
    }

    @Override
    public final void setUserVisibleHint(boolean isVisibleToUser) {
        super.setUserVisibleHint(isVisibleToUser);
        if (!isVisibleToUser) {
            Log.v("Rowan", "-------------------------------main fragment visible");
        }
    }

    /**
     * Builds one fragment per tab, in order. Only the first also gets the discover scroller URL,
     * built from the root path, the node path, the app id and node=discover.
     */
    private void loadTabFragments() {
        if (tabs.size() != 0) {
            int tabCount = tabs.size();
            fragments = new ArrayList<>();
            String discoverUrl = AppConfig.getInstance(activity).getRawRootPath() + Constants.NODE_URL_PATH;
            String discoverScrollerUrl = discoverUrl + "&appid=" + AppConfig.getInstance(activity).getAppId() + "&node=discover";
            for (int i = 0; i < tabCount; i++) {
                currentTitle = tabs.get(i).getTitle();
                currentUrl = discoverScrollerUrl;
                if (i == 0) {
                    GalleryFragment gf = new GalleryFragment(activity);
                    gf.cacheManager = CacheManager.getInstance(WacoApplication.getAppContext());
                    Bundle bundlegf = new Bundle();
                    // "url_arg" is the tab's page URL; GalleryFragment uses it as pageUrl.
                    bundlegf.putString("url_arg", tabs.get(i).getUrl());
                    bundlegf.putString("scroller", currentUrl);
                    gf.setArguments(bundlegf);
                    fragments.add(gf);
                } else {
                    DiscoverFragment df = new DiscoverFragment(activity, "discover_" + i);
                    df.cacheManager = CacheManager.getInstance(activity);
                    Bundle bundledf = new Bundle();
                    bundledf.putString("url_arg", tabs.get(i).getUrl());
                    df.setArguments(bundledf);
                    fragments.add(df);
                }
            }
        }
    }

    /**
     * Clears and refills tabRadioGroup with one button per tab name, each using its index as view
     * id. Index 0 gives every button the white text colours and checks the first; any other index
     * gives blue and checks that button. The group replaces whatever the scroll strip held and is
     * bound to the switch helper, and the selection is posted rather than done inline.
     */
    public final void buildTabs(int tabIndex) {
        if (tabRadioGroup.getChildCount() != 0) {
            RadioGroup tabRadioGroupdetect = tabRadioGroup;
            for (int i = 0; i < tabRadioGroupdetect.getChildCount(); i++) {
                tabRadioGroupdetect.getChildAt(i);
            }
            tabRadioGroup.removeAllViews();

        }
        final ArrayList<String> tabRadios = activity.controller.groupReceiver.getTabList();
        int sWidth = BitmapUtils.screenWidth;
        ColorStateList cslBlue = activity.getResources().getColorStateList(R.drawable.rb_blue_bg);
        ColorStateList cslWhite = activity.getResources().getColorStateList(R.drawable.rb_blue_bg_w);
        for (int i = 0; i < tabRadios.size(); i++) {
            RadioButton button = (RadioButton) layoutInflater.inflate(R.layout.nav_radiogroup_item, null);
            button.setBackground(null);
            button.setId(i);
            button.setTextSize(14);
            button.setTextColor(cslBlue);
            button.setText(tabRadios.get(i));
            if (tabIndex == 0) {
                button.setTextColor(cslWhite);
                if (i == 0) {
                    button.setChecked(true);
                }
            } else {
                button.setTextColor(cslBlue);
                if (i == tabIndex) {
                    button.setChecked(true);
                }
            }
            // Example: on a 1080-pixel screen each button is 216 pixels wide, so five fit before
            // the strip has to scroll.
            button.setLayoutParams(new ViewGroup.LayoutParams(sWidth / 5,
                    ViewGroup.LayoutParams.WRAP_CONTENT));
            tabRadioGroup.setOrientation(RadioGroup.HORIZONTAL);
            tabRadioGroup.addView(button);
        }
        if (tabScrollView.getChildCount() != 0) {
            tabScrollView.removeAllViews();
        }
        tabScrollView.addView(tabRadioGroup);
        tabScrollView.setHorizontalScrollBarEnabled(false);
        tabSwitchHelper.bind(tabRadioGroup, tabScrollView);
        Message msg = new Message();
        msg.what = MSG_SELECT_TAB;
        msg.arg1 = tabIndex;
        handler.sendMessage(msg);
    }
}
