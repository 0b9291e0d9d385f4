/*
 * Runs the keyboard's theme settings screen: the user taps a theme, which is saved through
 * KeyMaster, applied through ThemeManager and made live by restarting the input method. Check
 * marks are ImageButtons shown or hidden by comparing their tags with the chosen theme. If the
 * theme has a style list, a dialog offers each style as a preview container, and a tap on a
 * container saves that style and reapplies the theme. The dialog is held in a field so onPause can
 * dismiss it, and the ad loader is created in both onCreate branches so every lifecycle method can
 * call it.
 */
package com.obledor.customkeykeyboard.settings;

import android.app.AlertDialog;
import android.graphics.Color;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewStub;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.TextView;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;

import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.obledor.customkeykeyboard.AdInterstitial;
import com.obledor.customkeykeyboard.AdLoader;
import com.obledor.customkeykeyboard.R;
import com.obledor.customkeykeyboard.manager.KeyMaster;
import com.obledor.customkeykeyboard.manager.ThemeManager;
import com.obledor.customkeykeyboard.manager.ThemeManager.ThemeButtonStyle;
import com.obledor.customkeykeyboard.manager.ThemeManager.ThemeStyle;
import com.obledor.customkeykeyboard.util.DialogUtil;

import java.util.List;

public class SettingsTheme extends AppCompatActivity {
	private static final String TAG = "SettingsTheme";

	private AdLoader mAdLoader;
	private View mHiddenView;
	private AlertDialog mStyleSelectionDialog;

	/**
	 * Style i of a theme is shown in container i, so a theme can offer at most six styles here.
	 */
	private final int[] mThemeContainerResId = {
			R.id.theme_style_container_1,
			R.id.theme_style_container_2,
			R.id.theme_style_container_3,
			R.id.theme_style_container_4,
			R.id.theme_style_container_5,
			R.id.theme_style_container_6
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.settings_theme);

		ActionBar actionBar = getSupportActionBar();
		if (actionBar != null) {
			actionBar.setDisplayHomeAsUpEnabled(true);
		}

		mHiddenView = findViewById(R.id.hidden_edit_text);

		FloatingActionButton floatingButton = findViewById(R.id.floating_kb_button);
		floatingButton.setColorFilter(Color.WHITE);
		SettingsUtil.addViewListener(this, floatingButton);

		// Marks the currently saved theme before any user action.
		setCheckMarks(KeyMaster.getTheme());

		ViewStub adViewStub = findViewById(R.id.ad_view_theme_stub);
		// The paid build drops the ad stub but still builds an AdLoader without a view, so
		// onPause, onResume and onDestroy need no null check.
		if (getResources().getBoolean(R.bool.paid_version)) {
			ViewGroup adContainer = findViewById(R.id.theme_container);
			if (adViewStub != null) {
				adContainer.removeView(adViewStub);
			}
			mAdLoader = new AdLoader();

		} else {
			adViewStub.setLayoutResource(R.layout.settings_theme_ad);
			View inflated = adViewStub.inflate();
			mAdLoader = new AdLoader(inflated, 3);
			mAdLoader.show();
		}
	}

	@Override
	protected void onPause() {
		// Dismissing and clearing the dialog here keeps it from outliving the window, and clearing
		// the field makes a later pause skip the dismiss.
		mAdLoader.pause();
		AdInterstitial.requestAd(this);
		if (mStyleSelectionDialog != null) {
			mStyleSelectionDialog.dismiss();
			mStyleSelectionDialog = null;
		}
		SettingsUtil.hideKeyboard(mHiddenView);
		super.onPause();
	}

	@Override
	protected void onResume() {
		super.onResume();
		mAdLoader.resume();
	}

	@Override
	protected void onDestroy() {
		mAdLoader.destroy();
		super.onDestroy();
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		if (item.getItemId() == android.R.id.home) {
			finish();
			return true;
		}
		return super.onOptionsItemSelected(item);
	}

	public void onThemeSelected(View clickedView) {
		String tag = (String) clickedView.getTag();
		// The tag, upper-cased, must equal a KeyboardTheme constant name, otherwise valueOf
		// throws; the returned string is the value that is saved and matched against check mark
		// tags.
		String themeName = ThemeManager.KeyboardTheme.valueOf(tag.toUpperCase()).toString();
		// Reset theme style button to DEFAULT every time the theme changes
		KeyMaster.setThemeButtonStyle(ThemeButtonStyle.DEFAULT);

		setCheckMarks(themeName);

		KeyMaster.setTheme(themeName);
		ThemeManager.get().setTheme(themeName);
		// The input method is restarted so the running keyboard picks up the new theme.
		SettingsUtil.restartIme(mHiddenView);

		// A null style list means the theme has no styles, so no dialog is shown.
		if (ThemeManager.get().getThemeStyleList(themeName) != null) {
			// The chosen theme has selectable styles -> show selection dialog
			showStyleSelectionDialog(themeName);
		}
	}

	public void onFloatingButtonClick(View clickedView) {
		SettingsUtil.showKeyboard(mHiddenView);
	}

	private void setCheckMarks(String tag) {
		ViewGroup container = findViewById(R.id.theme_container);
		setCheckMarks(container, tag);
	}

	/**
	 * Walks the view tree recursively; only ImageButtons whose tag starts with "theme_" are
	 * treated as check marks, so exactly those equal to the given tag turn visible while the rest
	 * become INVISIBLE and keep their layout space.
	 */
	private void setCheckMarks(ViewGroup container, String tag) {
		for (int i = 0; i < container.getChildCount(); i++) {
			View child = container.getChildAt(i);
			if (child instanceof ViewGroup) {
				setCheckMarks((ViewGroup) child, tag);
			} else if (child instanceof ImageButton) {
				String viewTag = (String) ((ImageButton) child).getTag();
				if (TextUtils.isEmpty(viewTag) || !viewTag.startsWith("theme_")) {
					continue;
				}

				if (viewTag.equals(tag)) {
					child.setVisibility(View.VISIBLE);
				} else {
					child.setVisibility(View.INVISIBLE);
				}
			}
		}
	}

	private void showStyleSelectionDialog(final String theme) {
		LayoutInflater inflater = LayoutInflater.from(this);
		// Inflating with a null parent means the layout's size comes from the dialog it is placed
		// in.
		View layout = inflater.inflate(R.layout.settings_theme_dialog, null, false);

		// Create dialog
		mStyleSelectionDialog = DialogUtil.createBasicDialog(this, layout);

		// Setup layout
		setupDialogLayout(layout, theme);

		// Load close buttons
		View closeButton = layout.findViewById(R.id.close_icon);
		Button okButton = layout.findViewById(R.id.ok_button);
		// Both buttons only close the dialog, because a style is already saved when its container
		// is tapped.
		View.OnClickListener buttonListener = new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				mStyleSelectionDialog.dismiss();
			}
		};
		closeButton.setOnClickListener(buttonListener);
		okButton.setOnClickListener(buttonListener);

		mStyleSelectionDialog.show();
	}

	private void setupDialogLayout(final View parent, final String theme) {
		List<ThemeStyle> styleList = ThemeManager.get().getThemeStyleList(theme);
		ThemeButtonStyle savedStyle = KeyMaster.getThemeButtonStyle();
		// DEFAULT means no style has been picked since the last theme change, since
		// onThemeSelected resets it; the first style is then pre-checked for display only, which
		// requires a non-empty list.
		if (savedStyle == ThemeButtonStyle.DEFAULT) {
			// If there is no saved value, use the first available style
			savedStyle = styleList.get(0).getStyle();
		}

		for (int i = 0; i < styleList.size(); i++) {
			// Containers past the list's size are left as the layout defines them.
			ViewGroup container = parent.findViewById(mThemeContainerResId[i]);
			container.setVisibility(View.VISIBLE);
			setupContainerLayout(container, styleList.get(i), savedStyle);
			final ThemeButtonStyle thisStyle = styleList.get(i).getStyle();
			final int position = i;
			container.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					// Show the check mark only on the selected style
					setDialogCheckMarks(parent, theme, position);
					// Set this style as the new theme style
					KeyMaster.setThemeButtonStyle(thisStyle);
					// The theme is set again after the new style is stored, so the change is
					// applied together with the restart below.
					ThemeManager.get().setTheme(theme);
					// Force keyboard to restart
					SettingsUtil.restartIme(mHiddenView);
				}
			});
		}
	}

	/**
	 * Nested groups get the keyboard background and are walked recursively. The Button branch must
	 * come before the TextView branch, because a Button is also a TextView and would otherwise get
	 * the style title instead of the preview look. A check mark is only ever made visible here, so
	 * the layout must start with it hidden.
	 */
	private void setupContainerLayout(ViewGroup container,
									  ThemeStyle themeStyle,
									  ThemeButtonStyle currentStyle) {
		// Recursively run through all child views of container
		for (int i = 0; i < container.getChildCount(); i++) {
			View child = container.getChildAt(i);
			if (child instanceof ViewGroup) {
				child.setBackgroundColor(ThemeManager.get().getKeyboardBackgroundColor());
				// Step into sub sub views
				setupContainerLayout(((ViewGroup) child), themeStyle, currentStyle);
			} else if (child instanceof Button) {
				// Set theme button and assign appropriate color
				Button button = (Button) child;
				button.setTextColor(ThemeManager.get().getFrontKeyTextColor());
				button.setBackground(getDrawable(themeStyle.getButtonResId()));
			} else if (child instanceof ImageButton) {
				if (themeStyle.getStyle() == currentStyle) {
					// Only this is set, all others remain hidden
					child.setVisibility(View.VISIBLE);
				}
			} else if (child instanceof TextView) {
				((TextView) child).setText(themeStyle.getStyle().getTitle());
			}
		}
	}

	/**
	 * Unlike setupContainerLayout, this looks only at direct children, so a check mark must sit
	 * directly inside its container to be toggled; for example, tapping style 2 shows container
	 * 2's mark and hides the marks in containers 0, 1 and 3 onward.
	 */
	private void setDialogCheckMarks(View parent, String theme, int active) {
		List<ThemeStyle> styleList = ThemeManager.get().getThemeStyleList(theme);
		for (int i = 0; i < styleList.size(); i++) {
			ViewGroup container = parent.findViewById(mThemeContainerResId[i]);
			int visibility = i == active ? View.VISIBLE : View.INVISIBLE;
			for (int j = 0; j < container.getChildCount(); j++) {
				View child = container.getChildAt(j);
				if (child instanceof ImageButton) {
					child.setVisibility(visibility);
				}
			}
		}
	}
}
