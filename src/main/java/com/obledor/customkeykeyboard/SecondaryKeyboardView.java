/*
 * Sets up the secondary (symbols) keyboard: a tab strip and a ViewPager that show the same five
 * pages and are kept in step. Tapping a tab selects its page, and swiping to a page selects its
 * tab. Either way onTabChanged stores the position in KeyMaster, scrolls the tab strip to center
 * the current tab, and restyles the tabs. init() must run after the layout is inflated and before
 * setKeyboardHeight or setNumericKeyboard, because those need mTabHost and mViewPager.
 */
package com.obledor.customkeykeyboard;

import android.content.Context;
import android.graphics.Typeface;
import android.graphics.drawable.ColorDrawable;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.HorizontalScrollView;
import android.widget.TabHost;
import android.widget.TextView;

import androidx.viewpager.widget.ViewPager;

import com.obledor.customkeykeyboard.keyboard.LatinKeyboardView;
import com.obledor.customkeykeyboard.manager.KeyMaster;
import com.obledor.customkeykeyboard.manager.ThemeManager;

import java.util.ArrayList;

public class SecondaryKeyboardView extends FrameLayout implements TabHost.OnTabChangeListener, ViewPager.OnPageChangeListener {
    private TabHost mTabHost;
    private ViewPager mViewPager;
    /**
     * Zero means no height has been applied yet.
     */
    private int mKeyboardHeight = 0;

    public SecondaryKeyboardView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * Besides building the pages, this sets the static main-keyboard reference that the pager's
     * buttons use to send keys.
     */
    public void init(Context context, LatinKeyboardView mainKeyboard) {
        View containerLayout = findViewById(R.id.container_layout);
        containerLayout.setBackground(new ColorDrawable(ThemeManager.get().getKeyboardBackgroundColor()));

        // Initialised variables
        SecondaryPagerAdapter viewPagerAdapter;
        // Row stub ids shared by the four stub-based pages; the adapter inflates these rows one at
        // a time after a page is created.
        ArrayList<Integer> subLayouts = new ArrayList<>();

        subLayouts.add(R.id.row1_stub);
        subLayouts.add(R.id.row2_stub);
        subLayouts.add(R.id.row3_stub);
        subLayouts.add(R.id.row4_stub);

        viewPagerAdapter = new SecondaryPagerAdapter(context);
        // The first page is a full layout with no stubs, so the adapter styles it at once.
        viewPagerAdapter.addPage("!?#", R.layout.sec_keyboard_punc1_page);
        viewPagerAdapter.addPage("€£¥", R.layout.sec_keyboard_punc2_page_stub, subLayouts);
        viewPagerAdapter.addPage("123", R.layout.sec_keyboard_number_page_stub, subLayouts);
        viewPagerAdapter.addPage("√±π", R.layout.sec_keyboard_math_page_stub, subLayouts);
        viewPagerAdapter.addPage("✔★☏", R.layout.sec_keyboard_wingding_page_stub, subLayouts);
        // A limit of 5 with five pages keeps every page alive once it is created, so pages are not
        // rebuilt during swiping.
        initViewPager(viewPagerAdapter, 5);
        initTabHost(viewPagerAdapter);
        // Runs after initTabHost because a change of page calls onPageSelected, which uses
        // mTabHost. If the saved position is 0, nothing changes, and tab 0 keeps the bold style
        // set in getTabIndicator.
        mViewPager.setCurrentItem(KeyMaster.getLastSecKbTabPos());
        CommonKeyboardView.mMainKeyboard = mainKeyboard;
    }

    private void initViewPager(SecondaryPagerAdapter viewPagerAdapter, int offscreenPageLimit) {
        mViewPager = findViewById(R.id.secondary_keyboard_view_pager);
        mViewPager.setAdapter(viewPagerAdapter);
        mViewPager.setOffscreenPageLimit(offscreenPageLimit);
        mViewPager.addOnPageChangeListener(this);
    }

    private void initTabHost(SecondaryPagerAdapter viewPagerAdapter) {
        mTabHost = findViewById(android.R.id.tabhost);
        // setup() is required before tabs are added when the TabHost is not inside a TabActivity.
        mTabHost.setup();
        for (int i = 0; i < viewPagerAdapter.getCount(); i++) {
            TabHost.TabSpec spec = mTabHost.newTabSpec(viewPagerAdapter.getPageTitle(i));
            spec.setIndicator(getTabIndicator(mTabHost.getContext(), viewPagerAdapter.getPageTitle(i), i));
            // Tabs carry no content of their own; the ViewPager supplies the visible page.
            spec.setContent(new CommonKeyboardView.EmptyContent());
            mTabHost.addTab(spec);
        }
        mTabHost.setOnTabChangedListener(this);
    }

    private View getTabIndicator(Context context, String title, int position) {
        View view = LayoutInflater.from(context).inflate(R.layout.sec_keyboard_tab_layout, null);
        TextView tv = view.findViewById(R.id.tabTextView);
        tv.setBackground(ThemeManager.get().getSecKeyboardTabDrawable());
        tv.setText(title);
        // Only tab 0 is styled as selected at creation, matching TabHost's default current tab.
        if (position == 0) {
            tv.setTextColor(ThemeManager.get().getSecKeyboardSelTabTextColor());
            tv.setTypeface(null, Typeface.BOLD);
        } else {
            tv.setTextColor(ThemeManager.get().getSecKeyboardUnselTabTextColor());
            tv.setTypeface(null, Typeface.NORMAL);
        }
        return view;
    }

    // Only the first height given is applied
    public void setKeyboardHeight(int height) {
        // A height of 0 leaves the field unset, so a later nonzero call can still apply.
        if (mKeyboardHeight == 0) {
            mKeyboardHeight = height;
            mTabHost.setLayoutParams(new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, height));
        }
    }

    public void setNumericKeyboard() {
        // Index 2 is the "123" page added in init; it is also saved as the page to restore next
        // time.
        mViewPager.setCurrentItem(2);
        KeyMaster.setLastSecKbTabPos(2);
    }

    @Override
    public void onTabChanged(String tabId) {
        // Reached both from tab taps and from onPageSelected, so page, tab and saved position end
        // up the same.
        int pos = mTabHost.getCurrentTab();
        mViewPager.setCurrentItem(pos);
        KeyMaster.setLastSecKbTabPos(pos);

        HorizontalScrollView hScrollView = findViewById(R.id.secondary_keyboard_hor_scroll_view);
        View tabView = mTabHost.getCurrentTabView();
        // Centers the current tab in the scroll view: a tab at left 300 and 100 wide in a 400-wide
        // scroller gives 300 - (400 - 100) / 2 = 150.
        int scrollPos = tabView.getLeft() - (hScrollView.getWidth() - tabView.getWidth()) / 2;
        hScrollView.smoothScrollTo(scrollPos, 0);
        // Resets every tab to the unselected style, then bolds the current one, so only one tab
        // looks selected.
        for (int i = 0; i < mTabHost.getTabWidget().getChildCount(); i++) {
            TextView tv = mTabHost.getTabWidget().getChildAt(i).findViewById(R.id.tabTextView);
            if (tv != null) {
                tv.setTextColor(ThemeManager.get().getSecKeyboardUnselTabTextColor());
                tv.setTypeface(null, Typeface.NORMAL);
            }
        }
        TextView tv = mTabHost.getCurrentTabView().findViewById(R.id.tabTextView);
        if (tv != null) {
            tv.setTextColor(ThemeManager.get().getSecKeyboardSelTabTextColor());
            tv.setTypeface(null, Typeface.BOLD);
        }
    }

    @Override
    public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
    }

    @Override
    public void onPageSelected(int position) {
        // Setting the tab triggers onTabChanged, which does the saving, scrolling and styling for
        // swipes too.
        mTabHost.setCurrentTab(position);
    }

    @Override
    public void onPageScrollStateChanged(int state) {
    }
}
