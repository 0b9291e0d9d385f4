/*
 * Hosts the tutorial. It builds a fixed list of seven pages and hands it to a
 * FragmentStateAdapter, which creates a ContentFragment for each position. The ViewPager2 is
 * linked to a TabLayout so there is one tab per page. Each fragment receives its item and a
 * last-page flag in its arguments, plus a reference to the same pager so its button can advance
 * it.
 */
package com.obledor.customkeykeyboard.settings.tutorial;

import android.os.Bundle;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.viewpager2.adapter.FragmentStateAdapter;
import androidx.viewpager2.widget.ViewPager2;

import com.google.android.material.tabs.TabLayout;
import com.google.android.material.tabs.TabLayoutMediator;
import com.obledor.customkeykeyboard.R;

import java.util.ArrayList;
import java.util.List;

public class SettingsTutorial extends FragmentActivity {

	private ContentPagerAdapter pagerAdapter;
	/**
	 * List order is page order, and both getItemCount and createFragment read it.
	 */
	private List<ContentItem> pagerAdapterItemList = new ArrayList<>();

	/**
	 * Kept so createFragment can hand it to each page.
	 */
	private ViewPager2 viewPager;

    @Override
    protected void onCreate(Bundle bundle) {
        super.onCreate(bundle);
        setContentView(R.layout.settings_tutorial);

        // Filled before the adapter is set, so the pager never sees an empty list.
        setupItemList();

        pagerAdapter = new ContentPagerAdapter(this);
        viewPager = findViewById(R.id.view_pager);
        viewPager.setAdapter(pagerAdapter);

        TabLayout tabLayout = findViewById(R.id.tab_dots);

        // The strategy leaves every tab unconfigured, so the tab row only gives one plain
        // indicator per page.
        new TabLayoutMediator(tabLayout, viewPager,
                new TabLayoutMediator.TabConfigurationStrategy() {
                    @Override
                    public void onConfigureTab(TabLayout.Tab tab, int position) {}
                }).attach();
    }

	/**
	 * Items 5 and 7 are flagged true as paid-version features; the other five are free.
	 */
	private void setupItemList() {
		pagerAdapterItemList.add(new ContentItem(
		        R.string.settings_typing_word_expansion_title,
                R.string.settings_typing_word_expansion_summary,
                R.drawable.gif_short_cut_words,
                false));

		pagerAdapterItemList.add(new ContentItem(
				R.string.tutorial_title_add_new_word,
				R.string.tutorial_desc_add_new_word,
				R.drawable.gif_add_new_word,
				false));

        pagerAdapterItemList.add(new ContentItem(
                R.string.tutorial_title_word_replacement,
                R.string.tutorial_desc_word_replacement,
                R.drawable.gif_word_replacement,
                false));

		pagerAdapterItemList.add(new ContentItem(
				R.string.tutorial_title_language_switch,
				R.string.tutorial_desc_language_switch,
				R.drawable.gif_language_switch,
				false));

		pagerAdapterItemList.add(new ContentItem(
				R.string.settings_typing_case_change_title,
				R.string.tutorial_desc_case_change,
				R.drawable.gif_case_change,
				true));

		pagerAdapterItemList.add(new ContentItem(
				R.string.settings_gesture_delete_last_word_title,
				R.string.settings_gesture_delete_last_word_summary,
				R.drawable.gif_delete_last_word,
				false));

		pagerAdapterItemList.add(new ContentItem(
				R.string.settings_gesture_forward_delete_title,
				R.string.settings_gesture_forward_delete_summary,
				R.drawable.gif_forward_delete,
				true));
	}

	/**
	 * An inner, non-static class, so it reads the activity's item list and pager directly.
	 */
	private class ContentPagerAdapter extends FragmentStateAdapter {

		public ContentPagerAdapter(FragmentActivity activity) {
			super(activity);
		}

		@Override
		public Fragment createFragment(int position) {
			// With seven items, position 6 gives 6 + 1 == 7, so only the final page gets isLast
			// true.
			boolean isLast = position + 1 == pagerAdapterItemList.size();

			ContentFragment fragment = new ContentFragment(viewPager);
			Bundle args = new Bundle();

			if (position < pagerAdapterItemList.size()) {
				args.putParcelable("content", pagerAdapterItemList.get(position));
				args.putBoolean("is_last", isLast);
				fragment.setArguments(args);
			}

			return fragment;
		}

		@Override
		public int getItemCount() {
			return pagerAdapterItemList.size();
		}
	}
}
