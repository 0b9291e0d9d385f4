/*
 * Builds a popup that shows "what's new" content in a pager, filling the width at a caller-given
 * height with the themed menu window background. The constructor inflates the layout, builds the
 * item list and attaches the adapter before any show call. After closePopupWindow runs, later show
 * requests are ignored.
 */
package com.obledor.customkeykeyboard;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.ViewGroup;
import android.widget.PopupWindow;

import androidx.viewpager.widget.ViewPager;

import com.obledor.customkeykeyboard.manager.ContextHolder;
import com.obledor.customkeykeyboard.manager.ThemeManager;
import com.obledor.customkeykeyboard.settings.tutorial.ContentItem;

import java.util.ArrayList;
import java.util.List;

public class WhatsNewWindow {

    private PopupWindow popupWindow;
    private ViewPager viewPager;
    /**
     * Set only by closePopupWindow and never reset, so once closed this instance cannot be shown
     * again.
     */
    private boolean isFinishing;
    private List<ContentItem> pagerAdapterItemList = new ArrayList<>();

    public WhatsNewWindow(int windowHeight){
        LayoutInflater layoutInflater = (LayoutInflater) ContextHolder.get()
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        ViewGroup whatsNewLayout = (ViewGroup) layoutInflater
                .inflate(R.layout.whats_new_layout, null);
        whatsNewLayout.setBackground(ThemeManager.get().getMenuIconWindowBkgndDrawable());
        popupWindow =
                new PopupWindow(whatsNewLayout, ViewGroup.LayoutParams.MATCH_PARENT,
                        windowHeight);

        setupItemList();
        viewPager = whatsNewLayout.findViewById(R.id.view_pager);
        // The adapter gets the popup and the pager as well as the items, so the list must be
        // filled before this line.
        viewPager.setAdapter(new WhatsNewPagerAdapter(popupWindow, viewPager, pagerAdapterItemList));
    }

    public void showPopupWindow(ViewGroup viewGroup, boolean allowedToShow) {
        // Both conditions must hold; a caller passing false, or a window already closed, gets no
        // popup.
        if(allowedToShow && !isFinishing) {
            // Resets to the first page so each show starts from the beginning.
            viewPager.setCurrentItem(0);
            popupWindow.showAsDropDown(viewGroup);
        }
    }

    public void closePopupWindow() {
        isFinishing = true;
        popupWindow.dismiss();
    }

    private void setupItemList() {
        // The list holds exactly one item: the what's new title and text.
        pagerAdapterItemList.add(
                new ContentItem(R.string.whats_new_title,
                        R.string.whats_new ,0, false));
    }
}
