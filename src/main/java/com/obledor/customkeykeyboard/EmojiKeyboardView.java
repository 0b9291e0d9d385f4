/*
 * Builds an emoji keyboard panel: a ViewPager of category pages kept in step with a TabHost row of
 * icons, plus a bottom row with abc, space, return and backspace keys. init must run after the
 * layout is inflated, because every step finds child views by id. It themes the bottom row,
 * registers eight pages on the adapter, then wires the pager, the tabs and the click listeners. A
 * swipe reaches onPageSelected, which selects the matching tab; a tab change reaches onTabChanged,
 * which moves the pager, centres the tab in its scroll view and recolours the icons. Key presses
 * go to the main keyboard through the static field it stores on CommonKeyboardView.
 */
package com.obledor.customkeykeyboard;

import android.content.Context;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.HorizontalScrollView;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TabHost;

import androidx.appcompat.view.ContextThemeWrapper;
import androidx.viewpager.widget.ViewPager;

import com.obledor.customkeykeyboard.keyboard.LatinKeyboardView;
import com.obledor.customkeykeyboard.manager.KeyMaster;
import com.obledor.customkeykeyboard.manager.ThemeManager;
import com.obledor.customkeykeyboard.util.Constants;
import com.obledor.customkeykeyboard.util.DisplayUtil;

public class EmojiKeyboardView extends LinearLayout implements
		TabHost.OnTabChangeListener, ViewPager.OnPageChangeListener, View.OnClickListener {

	private TabHost mTabHost;
	private ViewPager mViewPager;
	private int mSelectedTitleColor;
	private int mUnSelectedTitleColor;
	private EmojiPagerAdapter pagerAdapter;
	/**
	 * Zero means no height has been applied yet; setKeyboardHeight acts only while it is zero.
	 */
	private int mKeyboardHeight = 0;
	private final int INITIAL_PAGE = 0;

	/**
	 * Order matters: index i gives the icon of tab i and the title of page i, and onTabChanged
	 * searches these titles to turn a tab id back into an index.
	 */
	private final TabTitle mTabTitles[] = {
			new TabTitle("similes", R.drawable.svg_ic_tag_faces),
			new TabTitle("food", R.drawable.svg_ic_restaurant),
			new TabTitle("sports", R.drawable.svg_tennis),
			new TabTitle("animals", R.drawable.svg_panda),
			new TabTitle("objects", R.drawable.svg_tie),
			new TabTitle("heart", R.drawable.svg_ic_favorite_border),
			new TabTitle("transport", R.drawable.svg_ic_train),
			new TabTitle("alphabets", R.drawable.svg_ic_format_bold)
	};

	private final boolean mIsPortraitOrientation;

	public EmojiKeyboardView(Context context, AttributeSet attrs) {
		super(context, attrs);
		mIsPortraitOrientation = DisplayUtil.isPortraitOrientation();
	}

	/**
	 * The theme wrapper goes only to the adapter, so page and button views are inflated with the
	 * app theme. The tab colours must be read before initTabHost, since getTabIndicator applies
	 * them.
	 */
	public void init(Context context, LatinKeyboardView mainKeyboard) {
		ContextThemeWrapper contextThemeWrapper = new ContextThemeWrapper(context, R.style.AppTheme);
		setThemeColor();
		mSelectedTitleColor = ThemeManager.get().getEmojiKeyboardSelTabColor();
		mUnSelectedTitleColor = ThemeManager.get().getEmojiKeyboardUnselTabColor();
		pagerAdapter = new EmojiPagerAdapter(contextThemeWrapper, mainKeyboard);
		pagerAdapter.addPage(mTabTitles[0].title,
				R.layout.emoji_keyboard_stub_page);
		pagerAdapter.addPage(mTabTitles[1].title,
				R.layout.emoji_keyboard_stub_page);
		pagerAdapter.addPage(mTabTitles[2].title,
				R.layout.emoji_keyboard_stub_page);
		pagerAdapter.addPage(mTabTitles[3].title,
				R.layout.emoji_keyboard_stub_page);
		pagerAdapter.addPage(mTabTitles[4].title,
				R.layout.emoji_keyboard_stub_page);
		pagerAdapter.addPage(mTabTitles[5].title,
				R.layout.emoji_keyboard_stub_page);
		pagerAdapter.addPage(mTabTitles[6].title,
				R.layout.emoji_keyboard_stub_page);
		pagerAdapter.addPage(mTabTitles[7].title,
				R.layout.emoji_keyboard_stub_page);

		// An offscreen limit of 1 keeps one page on each side of the current one; pages further
		// away are destroyed and rebuilt by the adapter.
		initViewPager(pagerAdapter, 1);
		// Runs after all pages are added, because the tab count and tab ids come from the adapter.
		initTabHost(pagerAdapter);
		// onClick sends keys through this static field, so it must be set before any key can be
		// pressed.
		CommonKeyboardView.mMainKeyboard = mainKeyboard;
		setupOnClickListeners();
	}

	/**
	 * Each bottom-row key copies the colours and background of a main-keyboard key code, so the
	 * panel follows the current theme.
	 */
	private void setThemeColor() {
		View keyboardLayout = findViewById(R.id.emoji_keyboard_layout);
		Drawable kbBackground = new ColorDrawable(ThemeManager.get().getKeyboardBackgroundColor());
		keyboardLayout.setBackground(kbBackground);

		Button abcBtn = (Button) findViewById(R.id.emoji_keyboard_abc);
		// The argument is the key code whose styling is borrowed.
		abcBtn.setTextColor(ThemeManager.get().getFrontKeyTextColor(Constants.MODE_CHANGE_KEYCODE));
		abcBtn.setBackground(ThemeManager.get().getButtonDrawable(Constants.MODE_CHANGE_KEYCODE));

		Button spaceBtn = (Button) findViewById(R.id.emoji_keyboard_space);
		spaceBtn.setTextColor(ThemeManager.get().getFrontKeyTextColor(Constants.SPACE_KEYCODE));
		spaceBtn.setBackground(ThemeManager.get().getButtonDrawable(Constants.SPACE_KEYCODE));

		ImageButton backspaceBtn = (ImageButton) findViewById(R.id.emoji_keyboard_backspace);
		backspaceBtn.setColorFilter(ThemeManager.get().getFrontKeyTextColor(Constants.DELETE_KEYCODE));
		backspaceBtn.setBackground(ThemeManager.get().getButtonDrawable(Constants.DELETE_KEYCODE));

		ImageButton returnImageBtn = (ImageButton) findViewById(R.id.emoji_keyboard_return);
		returnImageBtn.setColorFilter(ThemeManager.get().getFrontKeyTextColor(Constants.ENTER_KEYCODE));
		returnImageBtn.setBackground(ThemeManager.get().getButtonDrawable(Constants.ENTER_KEYCODE));
	}

	protected void initViewPager(EmojiPagerAdapter pagerAdapter, int offscreenPageLimit) {
		mViewPager = (ViewPager) findViewById(R.id.emoji_keyboard_view_pager);
		mViewPager.setAdapter(pagerAdapter);
		mViewPager.setOffscreenPageLimit(offscreenPageLimit);
		mViewPager.setCurrentItem(INITIAL_PAGE);
		mViewPager.addOnPageChangeListener(this);
	}

	protected void initTabHost(EmojiPagerAdapter adapter) {
		TabHost.TabSpec spec;
		mTabHost = (TabHost) findViewById(android.R.id.tabhost);
		mTabHost.setup();

		for (int i = 0; i < adapter.getCount(); i++) {
			// The page title is used as the tab id, and onTabChanged maps that id back to an index
			// through mTabTitles.
			spec = mTabHost.newTabSpec(adapter.getPageTitle(i));
			spec.setIndicator(getTabIndicator(mTabHost.getContext(), i));
			// TabHost needs content for each tab; the pages themselves are shown by the ViewPager,
			// so the tab content stays empty.
			spec.setContent(new CommonKeyboardView.EmptyContent());
			mTabHost.addTab(spec);
		}
		// The tab is selected before the listener is registered, so setup does not trigger
		// onTabChanged.
		mTabHost.setCurrentTab(INITIAL_PAGE);
		mTabHost.setOnTabChangedListener(this);
	}

	private View getTabIndicator(Context context, int pos) {
		LayoutInflater inflater = LayoutInflater.from(context);
		RelativeLayout tabIndicator = (RelativeLayout) inflater.inflate(
				R.layout.emoji_keyboard_tab_layout, null);
		ImageView imageView = (ImageView) tabIndicator.getChildAt(0);

		tabIndicator.setBackground(ThemeManager.get().getEmojiKeyboardTabDrawable());
		imageView.setImageResource(mTabTitles[pos].drawableId);

		// Tab 0 is drawn selected to match INITIAL_PAGE; later changes are recoloured in
		// onTabChanged.
		if (pos == 0) {
			imageView.setColorFilter(mSelectedTitleColor);
		} else {
			imageView.setColorFilter(mUnSelectedTitleColor);
		}

		return tabIndicator;
	}

	private void setupOnClickListeners() {
		View abcBtn = findViewById(R.id.emoji_keyboard_abc);
		View spaceBtn = findViewById(R.id.emoji_keyboard_space);
		View returnBtn = findViewById(R.id.emoji_keyboard_return);
		View backspaceBtn = findViewById(R.id.emoji_keyboard_backspace);

		abcBtn.setOnClickListener(this);
		spaceBtn.setOnClickListener(this);
		returnBtn.setOnClickListener(this);
		// Backspace gets a touch listener instead of a click listener, so onClick never receives
		// it and it falls to the default branch.
		backspaceBtn.setOnTouchListener(CommonKeyboardView.createOnTouchListener());
	}

	@Override
	public void onClick(View v) {
		int keyCode = 0;
		switch (v.getId()){
			case (R.id.emoji_keyboard_abc):
				keyCode = Constants.MAIN_KEYBOARD_KEYCODE;
				break;
			case (R.id.emoji_keyboard_space):
				keyCode = Constants.SPACE_KEYCODE;
				break;
			case (R.id.emoji_keyboard_return):
				keyCode = Constants.ENTER_KEYCODE;
				break;
			// Views other than the three keys send nothing.
			default:
				return;
		}
		CommonKeyboardView.mMainKeyboard.sendKey(keyCode);
	}

	/**
	 * The adapter reads this width when it builds a page, so it must be set before pages are
	 * created; pages already built keep their old row width.
	 */
	public void setKeyboardWidth(int width) {
		pagerAdapter.setKeyboardWidth(width);
	}

	/**
	 * Only calls made while no height is stored take effect. A call with zero applies a zero
	 * height but leaves the field open, so a later nonzero height is still used.
	 */
	public void setKeyboardHeight(int keyboardHeight){
		if (mKeyboardHeight == 0) {
			mKeyboardHeight = keyboardHeight;
			LinearLayout ll = (LinearLayout) findViewById(R.id.emoji_keyboard_layout);
			LinearLayout.LayoutParams llp = new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, keyboardHeight);
			ll.setLayoutParams(llp);

			resizeBottomRow();
		}
	}

	/**
	 * measure(0, 0) asks the first key for its natural size with no limits. Every key then gets a
	 * minimum height of that size plus half the keyboard size value, e.g. natural 100 px and size
	 * value 40 gives 100 + 20 = 120 px.
	 */
	private void resizeBottomRow(){
		ViewGroup bottomRow = (ViewGroup) findViewById(R.id.emoji_keyboard_bottom_row);

		if (bottomRow == null) {
			return;
		}
		if (bottomRow.getChildAt(0) != null) {
			View referenceKey = bottomRow.getChildAt(0);
			referenceKey.measure(0, 0);
			int minHeight = referenceKey.getMeasuredHeight() + KeyMaster.getKbdSizeValue(mIsPortraitOrientation) / 2;

			for (int j = 0; j < bottomRow.getChildCount(); j++) {
				View v = bottomRow.getChildAt(j);

				// A Button needs both setters, since TextView keeps its own minimum apart from
				// View's; ImageButton is not a TextView, so only the View minimum applies.
				if (v instanceof Button) {
					Button b = (Button) v;
					b.setMinimumHeight(minHeight);
					b.setMinHeight(minHeight);
				} else if (v instanceof ImageButton) {
					ImageButton imageButton = (ImageButton) v;
					imageButton.setMinimumHeight(minHeight);
				}
			}
		}
	}

	@Override
	public void onTabChanged(String tabId) {
		// The position comes from the TabHost, not from tabId, so the pager follows the selected
		// tab index.
		int pos = mTabHost.getCurrentTab();
		mViewPager.setCurrentItem(pos);

		HorizontalScrollView hScrollView = (HorizontalScrollView) findViewById(R.id.emoji_keyboard_hor_scroll_view);
		View tabView = mTabHost.getCurrentTabView();
		// Centres the tab in the scroll view: a tab at left 300 and 100 wide in a 600-wide view
		// gives 300 - (600 - 100) / 2 = 50. Early tabs give negative values, which
		// HorizontalScrollView clamps to 0.
		int scrollPos = tabView.getLeft() - (hScrollView.getWidth() - tabView.getWidth()) / 2;
		hScrollView.smoothScrollTo(scrollPos, 0);

		// If no title matches tabId, the first tab is coloured as selected.
		int tabNumber = 0;
		for (int i = 0; i < mTabTitles.length; i++) {
			if (mTabTitles[i].title.equals(tabId)) {
				tabNumber = i;
				break;
			}
		}

		for (int i = 0; i < mTabHost.getTabWidget().getChildCount(); i++) {
			ImageView icon = (ImageView) mTabHost.getTabWidget().getChildAt(i)
					.findViewById(R.id.tabImageView);
			// Tab views without this icon are left untouched.
			if (icon == null) {
				continue;
			}
			if (i == tabNumber) {
				icon.setColorFilter(mSelectedTitleColor);
			} else {
				icon.setColorFilter(mUnSelectedTitleColor);
			}
		}
	}

	@Override
	public void onPageScrollStateChanged(int state) {
		// nothing to do
	}

	@Override
	public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
		// nothing to do
	}

	@Override
	public void onPageSelected(int position) {
		// Keeps the tab row in step with swipes; this in turn fires onTabChanged, which recolours
		// and scrolls the tabs.
		mTabHost.setCurrentTab(position);
	}

	/**
	 * Pairs the title used as tab id and page title with the icon resource shown on the tab.
	 */
	private class TabTitle {
		public TabTitle(String title, int drawableId) {
			this.title = title;
			this.drawableId = drawableId;
		}

		String title;
		int drawableId;
	}
}
