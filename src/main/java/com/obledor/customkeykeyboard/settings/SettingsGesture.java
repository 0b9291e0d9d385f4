/*
 * Lets the user view and change gesture typing options kept in KeyMaster: the on/off switch, the
 * trail, gesture speed, cursor speed and number-row back keys. onCreate reads each stored value,
 * turns both speeds into list positions for the summary texts and ticks the matching checkboxes.
 * The public click handlers then flip a checkbox or pick a list entry and write the new value
 * straight back to KeyMaster. Text colors follow two flags, whether gesture typing is on and
 * whether the build is paid, so paid-only rows stay grey in a free build. One info dialog and one
 * option list dialog are held in fields at a time, and onPause dismisses both.
 */
package com.obledor.customkeykeyboard.settings;

import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.TextView;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.ContextCompat;

import com.obledor.customkeykeyboard.R;
import com.obledor.customkeykeyboard.manager.KeyMaster;
import com.obledor.customkeykeyboard.manager.gesture.GestureConstants;
import com.obledor.customkeykeyboard.util.CustomDialog;
import com.obledor.customkeykeyboard.util.DialogUtil;

import java.util.ArrayList;
import java.util.Arrays;

public class SettingsGesture extends AppCompatActivity {
    /**
     * Read once from a boolean resource in onCreate; when false, the paid-only rows open the
     * upgrade dialog and keep their grey text.
     */
    private boolean mIsPaidVersion;
    private TextView mGestureSpeedText, mCursorSpeedText;
    /**
     * Display labels from string arrays, indexed by the list positions 0 to 4 that the
     * get...SpeedTypeFromKeyMaster methods return.
     */
    private String[] mGestureSpeedTypes, mCursorSpeedTypes;
    /**
     * Each field holds only the latest dialog of its kind, so code that opens a new one dismisses
     * the old one first where it can.
     */
    private CustomDialog mInfoDialog, mOptionSelectionDialog;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.settings_gesture);
        
        // Show back (<-) button
        ActionBar bar = getSupportActionBar();
        if (bar != null) {
            bar.setDisplayHomeAsUpEnabled(true);
        }

        // Get flavor of the build (whether it is paid or free)
        mIsPaidVersion = getResources().getBoolean(R.bool.paid_version);

        // Set initial value for gesture speed
        int currGestureSpeedType = getGestureSpeedTypeFromKeyMaster(KeyMaster.getGestureSpeed());
        // Set textview for gesture speed text
        mGestureSpeedTypes = getResources().getStringArray(R.array.settings_gesture_speed_types);
        mGestureSpeedText = (TextView) findViewById(R.id.gesture_speed_summary);
        // The position is always 0 to 4, so the gesture speed string array must hold at least five
        // labels or this indexing throws.
        mGestureSpeedText.setText(mGestureSpeedTypes[currGestureSpeedType]);

        // Set initial value for cursor speed
        int currCursorSpeedType = getCursorSpeedTypeFromKeyMaster(KeyMaster.getCursorSpeed());
        // Set textview for cursor speed text
        mCursorSpeedTypes = getResources().getStringArray(R.array.settings_cursor_speed_types);
        mCursorSpeedText = (TextView) findViewById(R.id.cursor_speed_summary);
        // The same 0 to 4 rule applies to the cursor speed labels.
        mCursorSpeedText.setText(mCursorSpeedTypes[currCursorSpeedType]);

        // Put tick on specified checkbox, based on user previous setting
        setAllCheckBoxState();

        // Disable container view for gesture settings if gesture is disabled
        if (!KeyMaster.getGestureEnable())  changeContainerViewState(false);

        // Runs after the gesture check, so in a free build the paid-only rows end grey even when
        // gesture typing is on; when it is off they were already greyed through
        // changeContainerViewState.
        if (!mIsPaidVersion) {
            changeFullVersionContainerViewState(false);
        }
    }

    @Override
    protected void onPause() {
        // Dismiss any shown dialog
        if (mInfoDialog != null) {
            mInfoDialog.dismiss();
            // Clearing the field lets the later null checks skip a dialog that is already gone.
            mInfoDialog = null;
        }
        if (mOptionSelectionDialog != null) {
            mOptionSelectionDialog.dismiss();
            mOptionSelectionDialog = null;
        }

        super.onPause();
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

    /**
     * Only ever ticks boxes: a false stored value leaves the checkbox in the state the layout
     * gives it. The number-row back keys box is ticked only in a paid build, even when KeyMaster
     * holds true.
     */
    private void setAllCheckBoxState() {
        // Gesture typing
        if (KeyMaster.getGestureEnable()) {
            CheckBox gestureTypingBox = (CheckBox) findViewById(R.id.enable_gesture);
            if (gestureTypingBox != null) {
                gestureTypingBox.setChecked(true);
            }
        }
        // Gesture trail
        if (KeyMaster.getGestureTrail()) {
            CheckBox gestureTrailBox = (CheckBox) findViewById(R.id.gesture_trail);
            if (gestureTrailBox != null) {
                gestureTrailBox.setChecked(true);
            }
        }
        // Use number row back keys
        if (KeyMaster.getGestureUseNumberRowBackKeys() && mIsPaidVersion) {
            CheckBox useNumberRowBackKeysBox = (CheckBox) findViewById(R.id.use_number_row_back_keys);
            if (useNumberRowBackKeysBox != null) {
                useNumberRowBackKeysBox.setChecked(true);
            }
        }
    }

    /* Change each UI view state (title and summary text color)
    * based on the gesture typing checkbox state
    */
    private void changeContainerViewState(boolean enable) {
        // These are color resource ids, not color values; each one is resolved with
        // ContextCompat.getColor where it is used.
        int titleTextColor = R.color.settings_title_text_color;
        int summaryTextColor = R.color.settings_summary_text_color;

        // Change text color of disabled elements
        if (!enable) {
            titleTextColor = summaryTextColor = R.color.settings_disabled_text_color;
        }

        // Container view for gesture trail
        ViewGroup containerView = (ViewGroup) findViewById(R.id.gesture_trail_container);
        // Only the trail and speed containers are disabled; the delete-last-word row just changes
        // color.
        containerView.setEnabled(enable);

        // Gesture trail text and checkbox (text color)
        CheckBox gestureTrailBox = (CheckBox) findViewById(R.id.gesture_trail);
        gestureTrailBox.setEnabled(enable);
        gestureTrailBox.setTextColor(ContextCompat.getColor(this, titleTextColor));
        TextView gestureTrailSummaryText = (TextView) findViewById(R.id.gesture_trail_summary);
        gestureTrailSummaryText.setTextColor(ContextCompat.getColor(this, summaryTextColor));

        // Container view for gesture speed
        containerView = (ViewGroup) findViewById(R.id.gesture_speed_container);
        containerView.setEnabled(enable);

        // Gesture speed text (text color)
        TextView gestureText = (TextView) findViewById(R.id.gesture_speed);
        gestureText.setTextColor(ContextCompat.getColor(this, titleTextColor));
        TextView gestureSummaryText = (TextView) findViewById(R.id.gesture_speed_summary);
        gestureSummaryText.setTextColor(ContextCompat.getColor(this, summaryTextColor));

        // Delete last word text (text color)
        gestureText = (TextView) findViewById(R.id.delete_last_word);
        gestureText.setTextColor(ContextCompat.getColor(this, titleTextColor));
        gestureSummaryText = (TextView) findViewById(R.id.delete_last_word_summary);
        gestureSummaryText.setTextColor(ContextCompat.getColor(this, summaryTextColor));

        // Paid-only rows are enabled only when both flags hold, e.g. gesture typing on in a free
        // build gives false and they stay grey.
        changeFullVersionContainerViewState(enable && mIsPaidVersion);
    }

    /* Change full version only feature (title and summary text color)
    */
    private void changeFullVersionContainerViewState(boolean enable) {
        int titleTextColor = R.color.settings_title_text_color;
        int summaryTextColor = R.color.settings_summary_text_color;

        // Change text color of disabled elements
        if (!enable) {
            titleTextColor = summaryTextColor = R.color.settings_disabled_text_color;
        }

        // Forward delete text (text color)
        TextView gestureText = (TextView) findViewById(R.id.forward_delete);
        gestureText.setTextColor(ContextCompat.getColor(this, titleTextColor));
        TextView gestureSummaryText = (TextView) findViewById(R.id.forward_delete_summary);
        gestureSummaryText.setTextColor(ContextCompat.getColor(this, summaryTextColor));

        // Cursor speed text (text color)
        gestureText = (TextView) findViewById(R.id.cursor_speed);
        gestureText.setTextColor(ContextCompat.getColor(this, titleTextColor));
        gestureSummaryText = (TextView) findViewById(R.id.cursor_speed_summary);
        gestureSummaryText.setTextColor(ContextCompat.getColor(this, summaryTextColor));

        // Number row visibility text (text color)
        gestureText = (TextView) findViewById(R.id.number_row_visibility);
        gestureText.setTextColor(ContextCompat.getColor(this, titleTextColor));
        gestureSummaryText = (TextView) findViewById(R.id.number_row_visibility_summary);
        gestureSummaryText.setTextColor(ContextCompat.getColor(this, summaryTextColor));

        // Customize number row back keys container view
        // Enable/disable use number row back keys container view
        CheckBox useNumberRowBackKeysBox = (CheckBox) findViewById(R.id.use_number_row_back_keys);
        // This checkbox is the only view the method enables or disables; the other rows here
        // change only color.
        useNumberRowBackKeysBox.setEnabled(enable);
        useNumberRowBackKeysBox.setTextColor(ContextCompat.getColor(this, titleTextColor));
        TextView useNumberRowBackKeysSummaryText = (TextView) findViewById(R.id.use_number_row_back_keys_summary);
        useNumberRowBackKeysSummaryText.setTextColor(ContextCompat.getColor(this, summaryTextColor));
    }

    public void onCheckBoxContainerClicked(View v) {
        int v_id = v.getId();

        // Each branch flips the checkbox from its current state and stores that same new value in
        // KeyMaster, so the screen and the stored setting move together.
        if (v_id == R.id.enable_gesture_container) {
            CheckBox gestureTypingBox = (CheckBox) findViewById(R.id.enable_gesture);
            if (gestureTypingBox != null) {
                // Un-check the box
                if (gestureTypingBox.isChecked()) {
                    gestureTypingBox.setChecked(false);
                    // Greys or restores the dependent rows, which also re-applies the paid-only
                    // styling for the new state.
                    changeContainerViewState(false);
                    KeyMaster.setGestureEnable(false);
                    // Check the box
                } else {
                    gestureTypingBox.setChecked(true);
                    changeContainerViewState(true);
                    KeyMaster.setGestureEnable(true);
                }
            }
        } else if (v_id == R.id.gesture_trail_container) {
            CheckBox gestureTrailBox = (CheckBox) findViewById(R.id.gesture_trail);
            if (gestureTrailBox != null) {
                // Un-check the box
                if (gestureTrailBox.isChecked()) {
                    gestureTrailBox.setChecked(false);
                    KeyMaster.setGestureTrail(false);
                    // Check the box
                } else {
                    gestureTrailBox.setChecked(true);
                    KeyMaster.setGestureTrail(true);
                }
            }
        } else if (v_id == R.id.forward_delete_container || v_id == R.id.number_row_visibility_container) {
            // In a paid build these two rows do nothing in this handler; in a free build they only
            // open the upgrade dialog.
            if (!mIsPaidVersion) {
                showGetPaidVersionDialog();
            }
        } else if (v_id == R.id.use_number_row_back_keys_container) {
            // A free build never changes the stored value here; only a paid build toggles it.
            if (!mIsPaidVersion) {
                showGetPaidVersionDialog();
            } else {
                CheckBox useNumberRowBackKeysBox = (CheckBox) findViewById(R.id.use_number_row_back_keys);
                if (useNumberRowBackKeysBox != null) {
                    // Un-check the box
                    if (useNumberRowBackKeysBox.isChecked()) {
                        useNumberRowBackKeysBox.setChecked(false);
                        KeyMaster.setGestureUseNumberRowBackKeys(false);
                        // Check the box
                    } else {
                        useNumberRowBackKeysBox.setChecked(true);
                        KeyMaster.setGestureUseNumberRowBackKeys(true);
                    }
                }
            }
        }
    }

    public void onSettingsInfoButtonClicked(View v) {
        int v_id = v.getId();

        // The message resource is chosen by which info button was pressed.
        if (v_id == R.id.gesture_speed_info_btn) {
            mInfoDialog = DialogUtil.createInfoDialog(this, -1, R.string.settings_gesture_speed_info);

        } else if (v_id == R.id.cursor_speed_info_btn) {
            mInfoDialog = DialogUtil.createInfoDialog(this, -1, R.string.settings_gesture_cursor_speed_info);

        } else if (v_id == R.id.number_row_visibility_info_btn) {
            mInfoDialog = DialogUtil.createInfoDialog(this, -1, R.string.settings_gesture_number_row_visibility_info);

        } else if (v_id == R.id.use_number_row_back_keys_info_btn) {
            mInfoDialog = DialogUtil.createInfoDialog(this, -1, R.string.settings_gesture_use_number_row_back_keys_info);
        }

        // The null check covers the case where no info dialog has been made yet and the id matched
        // no branch.
        if (mInfoDialog != null) mInfoDialog.show();
    }

    public void onGestureSpeedContainerClicked(View v) {
        // Dismiss option selection dialog (if any) before showing a new one
        if (mOptionSelectionDialog != null) mOptionSelectionDialog.dismiss();

        // The old dialog is dismissed first because the show method overwrites
        // mOptionSelectionDialog, and the old one would otherwise stay on screen with no reference
        // left.
        showGestureSpeedSelectionDialog();
    }

    private void showGestureSpeedSelectionDialog() {
        // The current position is captured once here. The listener compares each pick against it,
        // so choosing the already selected entry writes nothing and leaves the dialog open.
        int currGestureSpeed = getGestureSpeedTypeFromKeyMaster(KeyMaster.getGestureSpeed());
        ArrayList<String> items = new ArrayList<>(Arrays.asList(getResources().getStringArray(R.array.settings_gesture_speed_types)));
        mOptionSelectionDialog = DialogUtil.createListViewDialog(this, R.string.settings_gesture_speed_dialog_title,
                items, currGestureSpeed, new CustomDialog.OnLvItemClickListener() {
            @Override
            public void onItemClick(int position) {
                // Some settings has changed
                if (position != currGestureSpeed) {
                    // The position goes back through the 0 to 4 table to a GestureSpeed value,
                    // e.g. position 3 gives GESTURE_SPEED_TYPE_SLOW.value().
                    int gestureSpeedType = getGestureSpeedTypeFromStringArray(position);

                    // Change gesture speed text
                    mGestureSpeedText.setText(mGestureSpeedTypes[position]);

                    //Put the value to keymaster
                    KeyMaster.setGestureSpeed(gestureSpeedType);

                    mOptionSelectionDialog.dismiss();
                }
            }
        });

        mOptionSelectionDialog.show();
    }

    public void onCursorSpeedContainerClicked(View v) {
        // Check whether device uses paid or free version
        if (!mIsPaidVersion) {
            // Dismiss info dialog (if any) before showing the upgrade dialog
            if (mInfoDialog != null) mInfoDialog.dismiss();

            // showGetPaidVersionDialog replaces mInfoDialog, so the earlier info dialog is
            // dismissed just before it.
            showGetPaidVersionDialog();

        } else {
            // Dismiss option selection dialog (if any) before showing the cursor speed selection dialog
            if (mOptionSelectionDialog != null) mOptionSelectionDialog.dismiss();

            showCursorSpeedSelectionDialog();
        }
    }

    private void showGetPaidVersionDialog() {
        // Overwrites mInfoDialog with the upgrade dialog and shows it at once.
        mInfoDialog = DialogUtil.createUpgradeToPaidVersionDialog(this);
        mInfoDialog.show();
    }

    private void showCursorSpeedSelectionDialog() {
        // KeyMaster hands back a CursorSpeed constant, which is mapped to a list position here.
        // The selection path maps back with getCursorSpeedTypeFromStringArray and stores the
        // constant itself.
        int currCursorSpeed = getCursorSpeedTypeFromKeyMaster(KeyMaster.getCursorSpeed());
        ArrayList<String> items = new ArrayList<>(Arrays.asList(getResources().getStringArray(R.array.settings_cursor_speed_types)));
        mOptionSelectionDialog = DialogUtil.createListViewDialog(this, R.string.settings_gesture_cursor_speed_title,
                items, currCursorSpeed, new CustomDialog.OnLvItemClickListener() {
            @Override
            public void onItemClick(int position) {
                // Some settings has changed
                if (position != currCursorSpeed) {
                    //Change cursor speed text
                    mCursorSpeedText.setText(mCursorSpeedTypes[position]);

                    //Put the value to keymaster
                    KeyMaster.setCursorSpeed(getCursorSpeedTypeFromStringArray(position));

                    mOptionSelectionDialog.dismiss();
                }
            }
        });

        mOptionSelectionDialog.show();
    }

    /**
     * List order is fastest, fast, default, slow, slowest at positions 0 to 4. Any other position,
     * negatives included, falls to the default speed. getGestureSpeedTypeFromKeyMaster is the
     * inverse, so the two tables must change together.
     */
    private int getGestureSpeedTypeFromStringArray(int position) {
        switch(position) {
            case 0:
                return GestureConstants.GestureSpeed.GESTURE_SPEED_TYPE_FASTEST.value();

            case 1:
                return GestureConstants.GestureSpeed.GESTURE_SPEED_TYPE_FAST.value();

            case 3:
                return GestureConstants.GestureSpeed.GESTURE_SPEED_TYPE_SLOW.value();

            case 4:
                return GestureConstants.GestureSpeed.GESTURE_SPEED_TYPE_SLOWEST.value();

            case 2: default:
                return GestureConstants.GestureSpeed.GESTURE_SPEED_TYPE_DEFAULT.value();
        }
    }

    /**
     * Turns the stored int into a GestureSpeed constant and then into its list position, e.g.
     * SLOWEST gives 4, the last label; DEFAULT and any constant not named give 2.
     */
    private int getGestureSpeedTypeFromKeyMaster(int gestureSpeed) {
        GestureConstants.GestureSpeed type = GestureConstants.GestureSpeed.valueOf(gestureSpeed);

        switch (type) {
            case GESTURE_SPEED_TYPE_FASTEST:
                return 0;

            case GESTURE_SPEED_TYPE_FAST:
                return 1;

            case GESTURE_SPEED_TYPE_SLOW:
                return 3;

            case GESTURE_SPEED_TYPE_SLOWEST:
                return 4;

            case GESTURE_SPEED_TYPE_DEFAULT: default:
                return 2;
        }
    }
    /**
     * Uses the same position table as the gesture speed but returns the CursorSpeed constant
     * itself instead of an int.
     */
    private GestureConstants.CursorSpeed getCursorSpeedTypeFromStringArray(int position) {
        switch (position) {
            case 0:
                return GestureConstants.CursorSpeed.CURSOR_SPEED_TYPE_FASTEST;
            case 1:
                return GestureConstants.CursorSpeed.CURSOR_SPEED_TYPE_FAST;
            case 3:
                return GestureConstants.CursorSpeed.CURSOR_SPEED_TYPE_SLOW;
            case 4:
                return GestureConstants.CursorSpeed.CURSOR_SPEED_TYPE_SLOWEST;
            case 2:
            default:
                return GestureConstants.CursorSpeed.CURSOR_SPEED_TYPE_DEFAULT;
        }
    }

    /**
     * Inverse of getCursorSpeedTypeFromStringArray; position 2, the middle of the list, covers
     * DEFAULT and any other constant.
     */
    private int getCursorSpeedTypeFromKeyMaster(GestureConstants.CursorSpeed value) {
        switch (value) {
            case CURSOR_SPEED_TYPE_FASTEST:
                return 0;
            case CURSOR_SPEED_TYPE_FAST:
                return 1;
            case CURSOR_SPEED_TYPE_SLOW:
                return 3;
            case CURSOR_SPEED_TYPE_SLOWEST:
                return 4;
            case CURSOR_SPEED_TYPE_DEFAULT:
            default:
                return 2;
        }
    }
}
