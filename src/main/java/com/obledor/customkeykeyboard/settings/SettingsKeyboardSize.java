/*
 * Lets the user set the keyboard size for portrait and landscape with two seek bars and toggle the
 * number row and suggestion bar, all stored in KeyMaster. Slider positions and stored sizes are
 * converted both ways through mMultiplier and mSizeOffset, and after each save the percentage
 * labels are worked out again from the stored values. After each stored change the hidden edit
 * text is passed to SettingsUtil.restartIme, and the floating button shows the keyboard on that
 * same view. A free build inflates an ad banner from a ViewStub; a paid build removes the stub and
 * makes an AdLoader without a view, so the lifecycle methods call mAdLoader in either build.
 */
package com.obledor.customkeykeyboard.settings;

import android.graphics.Color;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewStub;
import android.widget.CheckBox;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;

import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.obledor.customkeykeyboard.AdInterstitial;
import com.obledor.customkeykeyboard.AdLoader;
import com.obledor.customkeykeyboard.R;
import com.obledor.customkeykeyboard.manager.KeyMaster;

/**
 * Keyboard size settings activity
 */
public class SettingsKeyboardSize extends AppCompatActivity {
    private FloatingActionButton mFloatingKbButton;
    private TextView mPortSizeValue;
    private SeekBar mPortSizeController;
    private TextView mLandSizeValue;
    private SeekBar mLandSizeController;
    /**
     * The hidden edit text on which the keyboard is shown, hidden and restarted.
     */
    private View mHiddenView;
    /**
     * Slider offset in stored size units; stored = progress * mMultiplier - mSizeOffset.
     */
    private final int mSizeOffset = 24;
    /**
     * One seek bar step changes the stored size by 4 units.
     */
    public static final int mMultiplier = 4;
    /**
     * Assigned in both branches of onCreate, so onPause, onResume and onDestroy call it without a
     * null check.
     */
    private AdLoader mAdLoader;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.settings_kbd_size);

        // Show back (<-) button
        ActionBar bar = getSupportActionBar();
        if (bar != null) {
            bar.setDisplayHomeAsUpEnabled(true);
        }

        mFloatingKbButton = (FloatingActionButton) findViewById(R.id.floating_kb_button);
        mPortSizeValue = (TextView) findViewById(R.id.kbd_size_port_value);
        mPortSizeController = (SeekBar) findViewById(R.id.kbd_size_port_control);
        mLandSizeValue = (TextView) findViewById(R.id.kbd_size_land_value);
        mLandSizeController = (SeekBar) findViewById(R.id.kbd_size_land_control);
        mHiddenView = findViewById(R.id.hidden_edit_text);

        setInitialValue();

        setKeyboardSizeControlListener();

        SettingsUtil.addViewListener(this, mFloatingKbButton);

        mFloatingKbButton.setColorFilter(Color.WHITE);

        ViewStub adViewStub = (ViewStub) findViewById(R.id.ad_view_kbd_size_stub);
        boolean isPaid = getResources().getBoolean(R.bool.paid_version);

        if (isPaid) {
            ViewGroup container = (ViewGroup) findViewById(R.id.root_container);

            if (adViewStub != null) {
                container.removeView(adViewStub);
            }

            mAdLoader = new AdLoader();
        } else {
            // The layout must be set before inflate, which replaces the stub with the banner view
            // handed to AdLoader.
            adViewStub.setLayoutResource(R.layout.settings_kbd_size_ad);
            View inflatedAdView = adViewStub.inflate();
            mAdLoader = new AdLoader(inflatedAdView, 3);
            mAdLoader.show();
        }
    }

    @Override
    protected void onPause() {
        mAdLoader.pause();
        // An interstitial request is made on every pause, whatever the build flavor.
        AdInterstitial.requestAd(this);

        // Hides any keyboard opened through the floating button before the screen leaves the
        // foreground.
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
        // Back (<-) button on the action bar is clicked
        if (item.getItemId() == android.R.id.home) {
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    private void setInitialValue() {
        // Show number row checkbox
        if (KeyMaster.getShowNumberRow()) {
            CheckBox checkBox = (CheckBox) findViewById(R.id.show_number_row);
            // Only ticks: a false stored value leaves the check state the layout gives.
            if (checkBox != null) checkBox.setChecked(true);
        }

        // Show suggestion bar checkbox
        if (KeyMaster.getShowSuggestionBar()) {
            CheckBox checkBox = (CheckBox) findViewById(R.id.show_suggestion_bar);
            if (checkBox != null) checkBox.setChecked(true);
        }

        setKeyboardSizeText();
    }

    public void onCheckBoxContainerClicked(View v) {
        int v_id = v.getId();
        if (v_id == R.id.show_number_row_container) {
            CheckBox checkBox = (CheckBox) findViewById(R.id.show_number_row);
            if (checkBox != null) {
                //Un-check the box
                if (checkBox.isChecked()) {
                    checkBox.setChecked(false);
                    KeyMaster.setShowNumberRow(false);

                    //Check the box
                } else {
                    checkBox.setChecked(true);
                    KeyMaster.setShowNumberRow(true);
                }
                // Called only after KeyMaster holds the new value.
                SettingsUtil.restartIme(mHiddenView);
            }

        } else if (v_id == R.id.show_suggestion_bar_container) {
            CheckBox checkBox = (CheckBox) findViewById(R.id.show_suggestion_bar);
            if (checkBox != null) {
                //Un-check the box
                if (checkBox.isChecked()) {
                    checkBox.setChecked(false);
                    KeyMaster.setShowSuggestionBar(false);

                    //Check the box
                } else {
                    checkBox.setChecked(true);
                    KeyMaster.setShowSuggestionBar(true);
                }
                SettingsUtil.restartIme(mHiddenView);
            }
        }
    }

    private void setKeyboardSizeText() {
        //Show text view for percentage
        int value = KeyMaster.getKbdSizeValue(true) / mMultiplier;
        value *= 2;
        String percentage = value + "%";
        mPortSizeValue.setText(percentage);

        value = KeyMaster.getKbdSizeValue(false) / mMultiplier;
        value *= 2;
        percentage = value + "%";
        mLandSizeValue.setText(percentage);
    }

    /**
     * Slider position = (stored + mSizeOffset) / mMultiplier, e.g. stored 176 gives (176 + 24) / 4 =
     * 50; the listeners invert this.
     */
    private void setKeyboardSizeControlListener() {
        //Portrait mode size control
        int value = KeyMaster.getKbdSizeValue(true) + mSizeOffset;
        // Integer division, so a stored value that is not on a step of 4 rounds down to a slider
        // position.
        value /= mMultiplier;
        // Set before the listener is attached, so this starting position does not run
        // onProgressChanged.
        mPortSizeController.setProgress(value);
        mPortSizeController.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            // -500 is below any value progress can produce (progress 0 gives -24), so it marks
            // that the bar has not moved since setup.
            int progressChanged = -500;

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
            }

            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                // Inverts the position formula, e.g. progress 50 gives 50 * 4 - 24 = 176.
                progressChanged = (progress * mMultiplier) - mSizeOffset;
            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
                // A touch that never moved the bar leaves the marker in place and saves nothing.
                // Once the bar has moved, the field keeps the last value, so a later touch saves
                // that value again.
                if (progressChanged > -500) {
                    KeyMaster.setKbdSizeValue(progressChanged, true);
                    setKeyboardSizeText();
                    SettingsUtil.restartIme(mHiddenView);
                }
            }
        });

        //Landscape mode size control
        value = KeyMaster.getKbdSizeValue(false) + mSizeOffset;
        value /= mMultiplier;
        // The landscape bar uses the same conversion and -500 marker as the portrait one.
        mLandSizeController.setProgress(value);
        mLandSizeController.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            int progressChanged = -500;

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
            }

            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                progressChanged = (progress * mMultiplier) - mSizeOffset;
            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
                if (progressChanged > -500) {
                    KeyMaster.setKbdSizeValue(progressChanged, false);
                    setKeyboardSizeText();
                    SettingsUtil.restartIme(mHiddenView);
                }
            }
        });
    }

    /* Show the keyboard when the floating button is clicked */
    public void onFloatingButtonClick(View v) {
        SettingsUtil.showKeyboard(mHiddenView);
    }
}
