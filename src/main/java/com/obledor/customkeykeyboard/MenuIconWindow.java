/*
 * Builds and toggles the drop-down menu shown under the keyboard's candidate area, and turns taps
 * on its entries into actions. The popup is built lazily on the first toggle, then reused by later
 * toggles until release() drops it. A menu-only AdLoader is paused and resumed alongside the
 * popup's visibility. Entries either open a settings activity (closing the keyboard first), flip
 * sound on or off and update the speaker icon in place, launch an app store, or switch to the
 * emoji keyboard.
 */
package com.obledor.customkeykeyboard;

import android.content.Context;
import android.content.Intent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewStub;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.obledor.customkeykeyboard.manager.ContextHolder;
import com.obledor.customkeykeyboard.manager.KeyMaster;
import com.obledor.customkeykeyboard.manager.SoundManager;
import com.obledor.customkeykeyboard.manager.ThemeManager;
import com.obledor.customkeykeyboard.settings.SettingsCustomizeKeys;
import com.obledor.customkeykeyboard.settings.SettingsLanguage;
import com.obledor.customkeykeyboard.settings.SettingsMain;
import com.obledor.customkeykeyboard.settings.SettingsTheme;
import com.obledor.customkeykeyboard.settings.SettingsUtil;

public class MenuIconWindow implements View.OnClickListener {
    /**
     * Null until the first toggleMenuWindow call; release() sets it back to null so the next
     * toggle inflates and themes a fresh view.
     */
    private PopupWindow mCandidateViewPopupWindow;
    private SoftKeyboard mContext;
    /**
     * Starts as a no-argument loader so pause/resume/destroy can be called before any popup
     * exists; createAdView replaces it.
     */
    private AdLoader mAdLoader = new AdLoader();
    private boolean mIsPaidVersion = false;

    public MenuIconWindow(SoftKeyboard context, boolean isPaidVersion) {
        mContext = context;
        mIsPaidVersion = isPaidVersion;
    }

    /**
     * Shows the popup if hidden and hides it if shown, pausing the ad loader on hide and resuming
     * it on show.
     */
    public void toggleMenuWindow(ViewGroup candidateViewTop, int height) {
        if (mCandidateViewPopupWindow != null) {
            if (mCandidateViewPopupWindow.isShowing()) {
                mAdLoader.pause();
                mCandidateViewPopupWindow.dismiss();
            } else {
                mAdLoader.resume();
                mCandidateViewPopupWindow.showAsDropDown(candidateViewTop);
            }
        } else {
            // The height is used only here, so a different height passed to later toggles has no
            // effect until release() forces a rebuild.
            createPopupWindow(height);
            mCandidateViewPopupWindow.showAsDropDown(candidateViewTop);
        }
    }

    /**
     * Hides the popup but keeps it and its ad loader for reuse, unlike release().
     */
    public void close() {
        if (mCandidateViewPopupWindow != null) {
            mAdLoader.pause();
            mCandidateViewPopupWindow.dismiss();
        }
    }

    /**
     * Destroys the ad loader and drops the popup so that theme or paid-state changes take effect
     * the next time the menu opens.
     */
    public void release() {
        if (mCandidateViewPopupWindow != null) {
            mAdLoader.destroy();
            mCandidateViewPopupWindow.dismiss();
            mCandidateViewPopupWindow = null;
        }
    }

    private void createPopupWindow(final int height) {
        // Inflate the menu layout
        LayoutInflater layoutInflater
                = (LayoutInflater)ContextHolder.get().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // With a null root, any layout params on the layout's root are ignored; the popup's size
        // is set when the PopupWindow is created below.
        ViewGroup popupView = (ViewGroup)layoutInflater.inflate(R.layout.menu_icon_window_layout, null);
        popupView.setBackground(ThemeManager.get().getMenuIconWindowBkgndDrawable());
        // Theming and click listeners are applied to the view tree before it is wrapped in the
        // popup.
        setButtonDrawableAndTextColor(popupView);

        // Create the pop up window
        mCandidateViewPopupWindow = new PopupWindow(popupView, WindowManager.LayoutParams.MATCH_PARENT, height);

        createAdView(popupView);
    }

    private void createAdView(ViewGroup popupView) {
        ViewStub stub = popupView.findViewById(R.id.ad_view_banner_stub);
        if (stub != null) {
            // Paid builds remove the ad stub from the layout and keep a plain loader so the
            // pause/resume/destroy calls elsewhere still have a target.
            if (mIsPaidVersion) {
                popupView.removeView(stub);
                mAdLoader = new AdLoader();
            }
            else {
                stub.setLayoutResource(R.layout.main_icon_window_ad);
                View inflated = stub.inflate();
                // The previous loader is destroyed before it is replaced by one bound to the
                // inflated banner view.
                mAdLoader.destroy();
                mAdLoader = new AdLoader(inflated, 4);
                mAdLoader.show();
            }
        }
    }

    /**
     * Walks the view tree depth-first: groups tagged "view_group_button" become click targets with
     * the themed button background, image views get the speaker icon, and text views get the theme
     * text color.
     */
    private void setButtonDrawableAndTextColor(ViewGroup menuLayout) {
        for (int i = 0; i < menuLayout.getChildCount(); i++) {
            View view = menuLayout.getChildAt(i);
            if (view instanceof ViewGroup) {
                String key = (String) view.getTag();
                if (key != null && key.equals("view_group_button")) {
                    view.setOnClickListener(this);
                    view.setBackground(ThemeManager.get().getMenuIconBackgroundDrawable());
                }
                // Recursion runs for every group, tagged or not, so nested labels and icons inside
                // buttons are themed too.
                setButtonDrawableAndTextColor((ViewGroup) view);
            } else if (view instanceof ImageView) {
                ImageView imageView = (ImageView) view;
                // The sound icon reflects the audio setting at the time the popup is built; later
                // changes go through setSpeakerIcon.
                if (imageView.getId() == R.id.img_btn_sound) {
                    if (KeyMaster.getAudioEnable())
                        imageView.setImageResource(R.drawable.ic_speaker_on);
                    else
                        imageView.setImageResource(R.drawable.ic_speaker_off);
                }
            } else if (view instanceof TextView) {
                ((TextView) view).setTextColor(ThemeManager.get().getMenuIconWindowTextColor());
            }
        }
    }

    /**
     * Runs only from onClick, so the popup and its content view already exist.
     */
    private void setSpeakerIcon(boolean audioEnable) {
        View v = mCandidateViewPopupWindow.getContentView();
        ImageView imgView = v.findViewById(R.id.img_btn_sound);
        if (imgView != null) {
            if (audioEnable)
                imgView.setImageResource(R.drawable.ic_speaker_on);
            else
                imgView.setImageResource(R.drawable.ic_speaker_off);
        }
    }

    @Override
    public void onClick(View view) {
        Intent intent = null;
        int id = view.getId();
        // Dispatches on the id of the tagged container that was tapped; ids matching no branch
        // leave intent null and do nothing.
        if (id == R.id.themes_container)
            intent = new Intent(mContext, SettingsTheme.class);
        else if (id == R.id.sound_container) {
            // Flips the current setting, so a tap while audio is on turns it off.
            boolean audioEnable = false;
            if (KeyMaster.getAudioEnable())
                audioEnable = false;
            else
                audioEnable = true;
            SoundManager.get().setAudioEnable(audioEnable);
            // The icon is set from the new local value rather than by reading the setting back.
            setSpeakerIcon(audioEnable);
        } else if (id == R.id.keyboard_customization_container)
            intent = new Intent(mContext, SettingsCustomizeKeys.class);
        else if (id == R.id.language_container)
            intent = new Intent(mContext, SettingsLanguage.class);
        else if (id == R.id.app_store_container)
            SettingsUtil.launchAppStore(mContext, mIsPaidVersion);
        else if (id == R.id.emoji_keyboard_container)
            mContext.switchToEmojiKeyboard();
        else if (id == R.id.paid_app_store_container)
            SettingsUtil.launchAppStore(mContext, true);
        else if (id == R.id.settings_container)
            intent = new Intent(mContext, SettingsMain.class);
        // Only the settings branches set an intent; the keyboard is closed before the activity
        // starts.
        if (intent != null) {
            mContext.handleClose();
            // NEW_TASK is needed to start an activity from a context that is not an activity, and
            // CLEAR_TASK clears any existing task for that activity before it is launched.
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
            mContext.startActivity(intent);
        }
    }
}
