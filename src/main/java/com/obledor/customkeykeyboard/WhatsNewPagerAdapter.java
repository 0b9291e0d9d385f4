/*
 * Supplies the pages of a popup that shows new-feature content in a ViewPager, one page per
 * ContentItem. Each page is inflated with theme colors and its item's description, and its button
 * advances the pager, except on the last page, where it dismisses the popup.
 */
package com.obledor.customkeykeyboard;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.PopupWindow;
import android.widget.TextView;

import androidx.viewpager.widget.PagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.obledor.customkeykeyboard.manager.ContextHolder;
import com.obledor.customkeykeyboard.manager.ThemeManager;
import com.obledor.customkeykeyboard.settings.tutorial.ContentItem;

import java.util.List;

public class WhatsNewPagerAdapter extends PagerAdapter {

	private final PopupWindow popupWindow;
	private final ViewPager viewPager;
	private final List<ContentItem> pagerAdapterItemList;

	public WhatsNewPagerAdapter(
			PopupWindow popupWindow,
			ViewPager viewPager,
			List<ContentItem> pagerAdapterItemList
	) {
		this.popupWindow = popupWindow;
		this.viewPager = viewPager;
		this.pagerAdapterItemList = pagerAdapterItemList;
	}

	@Override
	public Object instantiateItem(ViewGroup container, int position) {
		// Inflated without attaching, then added to the container below; the returned layout is
		// the key that isViewFromObject compares.
		ViewGroup layout = (ViewGroup) LayoutInflater.from(ContextHolder.get())
				.inflate(R.layout.whats_new_content_layout, container, false);

		TextView title = (TextView) layout.findViewById(R.id.whats_new_title);
		title.setTextColor(ThemeManager.get().getMenuIconWindowTextColor());

		TextView description = (TextView) layout.findViewById(R.id.whats_new_description);
		description.setTextColor(ThemeManager.get().getMenuIconWindowTextColor());

		description.setText(pagerAdapterItemList.get(position).getDescriptionResId());

		Button finishButton = (Button) layout.findViewById(R.id.finish_button);
		finishButton.setTextColor(ThemeManager.get().getCandidateViewRecommendTextColor());

		// E.g., with three items only position 2 is last; its button keeps the layout's text and
		// closes the popup.
		boolean lastPage = pagerAdapterItemList.size() == position + 1;
		if (lastPage) {
			finishButton.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					popupWindow.dismiss();
				}
			});
		} else {
			finishButton.setText(R.string.next);
			finishButton.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					// Reads the pager's current item at click time rather than this page's
					// position.
					int nextItem = viewPager.getCurrentItem() + 1;
					viewPager.setCurrentItem(nextItem);
				}
			});
		}

		container.addView(layout);

		return layout;
	}

	@Override
	public boolean isViewFromObject(View view, Object object) {
		return view == object;
	}

	@Override
	public int getCount() {
		return pagerAdapterItemList.size();
	}

	@Override
	public String getPageTitle(int page) {
		return "";
	}
}
