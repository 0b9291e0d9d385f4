/*
 * Settings screen for the keyboard's typing options. Each option is a boolean held by KeyMaster:
 * onCreate copies them into the checkboxes, and taps on a checkbox's container flip both the box
 * and the stored value. A seek bar maps the stored long-press delay to 10 ms steps. Dialogs cover
 * the user dictionary, email providers, per-option info and the contacts permission. The
 * paid_version resource gates the long-press delay and case change rows. Every dialog is kept in a
 * field so onPause can dismiss it.
 */
package com.obledor.customkeykeyboard.settings;

import android.Manifest;
import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.os.Bundle;
import android.provider.Settings;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.activity.result.ActivityResultCallback;
import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.ContextCompat;

import com.obledor.customkeykeyboard.R;
import com.obledor.customkeykeyboard.manager.KeyMaster;
import com.obledor.customkeykeyboard.manager.PermissionManager;
import com.obledor.customkeykeyboard.util.CustomDialog;
import com.obledor.customkeykeyboard.util.DialogUtil;
import com.obledor.customkeykeyboard.util.DictionaryUtil;

import java.util.ArrayList;
import java.util.List;

/**
 * The layout reaches the public methods that take a View from its click attributes, so their names
 * and signatures must match what the layout declares.
 */
public class SettingsTyping extends AppCompatActivity {
    private static final String TAG = "SettingsTyping";

    /**
     * Built in onCreate by setupPermissionManager. onPause calls dismiss on it without a null
     * check, so it must be assigned before the activity can pause.
     */
    private PermissionManager mPermissionManager;
    /**
     * Field order defines the mapping to the saved provider list: index i of the list loads into
     * and saves from the i-th id. The array length caps both at five entries.
     */
    private final int[] mEmailProviderFieldIds = { R.id.provider1, R.id.provider2, R.id.provider3,
            R.id.provider4, R.id.provider5 };
    /**
     * Read once in onCreate. It decides both the disabled styling and whether the long-press and
     * case-change containers show the upgrade dialog.
     */
    private boolean mIsPaidVersion;

    // Dialogs
    private CustomDialog mInfoDialog;
    /**
     * Rebuilt on every dictionary button tap, so only the latest instance is tracked and
     * dismissed.
     */
    private CustomDialog mUserDictionaryDialog;
    /**
     * Assigned before the dialog's button listeners are set so they can dismiss it. It is cleared
     * in onPause.
     */
    private AlertDialog mEmailConfigDialog;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The layout must be set before any of the findViewById calls below, or they return null.
        setContentView(R.layout.settings_typing);

        // Enable back button on action bar
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setDisplayHomeAsUpEnabled(true);
        }

        mIsPaidVersion = getResources().getBoolean(R.bool.paid_version);
        // Registers the permission callback during creation, so the manager exists before onPause
        // and before any read-contacts tap can call requestReadContactsPermission.
        setupPermissionManager();
        // Only stored true values are applied; false settings keep whatever checked state the
        // layout gives the box.
        setAllCheckBoxState();
        setLongPressValue();
        // Must run after setLongPressValue, since the listener's release handler refreshes the
        // same text view.
        setLongPressControlListener();

        // As this is a paid-only feature we need to indicate it's not available in free version
        if (!mIsPaidVersion) {
            disablePaidFeatures();
        } else {
            // Enable long press delay setting
            ViewGroup longPressDelayContainer = findViewById(R.id.long_press_delay_container);
            // Dropping the container's click handler stops paid users' taps from reaching
            // onCheckBoxContainerClicked, which would only return for this id anyway.
            longPressDelayContainer.setOnClickListener(null);
            // Removing the background also removes the container's touch feedback, so the row no
            // longer looks tappable while the seek bar inside stays usable.
            longPressDelayContainer.setBackground(null);
        }
    }

    @Override
    protected void onPause() {
        // Dismiss an info dialog so it won't leak window
        if (mInfoDialog != null) {
            // The info dialog is dismissed but the reference is kept, unlike the two dialogs
            // below, which are nulled.
            mInfoDialog.dismiss();
        }

        // Dismiss a user dictionary dialog so it won't leak window
        if (mUserDictionaryDialog != null) {
            mUserDictionaryDialog.dismiss();
            mUserDictionaryDialog = null;
        }

        // Dismiss an email config dialog so it won't leak window
        if (mEmailConfigDialog != null) {
            mEmailConfigDialog.dismiss();
            mEmailConfigDialog = null;
        }

        // Dismiss a permission dialog so it won't leak window
        mPermissionManager.dismiss();

        // super.onPause runs last, after all windows are dismissed.
        super.onPause();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            // The action bar up arrow simply finishes this activity rather than navigating to a
            // parent.
            finish();
            return true;
        }

        return super.onOptionsItemSelected(item);
    }

    /**
     * Only styles the rows. The containers keep their click handling, so taps still reach
     * onCheckBoxContainerClicked, which shows the upgrade dialog in the free version.
     */
    private void disablePaidFeatures() {
        // Visually disable long press delay setting
        TextView longPressDelayTitle = findViewById(R.id.long_press_delay_title);
        TextView longPressDelayValue = findViewById(R.id.long_press_delay_value);
        SeekBar longPressDelayControl = findViewById(R.id.long_press_delay_control);

        longPressDelayTitle.setAlpha(0.5f);
        longPressDelayValue.setAlpha(0.5f);
        // The seek bar is disabled outright, so the stored delay cannot change in the free
        // version.
        longPressDelayControl.setEnabled(false);

        // Visually disable case change setting
        TextView caseChangeTitle = findViewById(R.id.case_change);
        TextView caseChangeSummary = findViewById(R.id.case_change_summary);

        // Case change has no checkbox here, so only its text color marks it unavailable.
        caseChangeTitle.setTextColor(ContextCompat.getColor(this,R.color.settings_disabled_text_color));
        caseChangeSummary.setTextColor(ContextCompat.getColor(this,R.color.settings_disabled_text_color));
    }

    private void setLongPressValue() {
        // Shows the stored value with a " ms" suffix; for example, 250 is displayed as "250 ms".
        // It is called again after every seek bar release.
        int longPressDelay = KeyMaster.getLongPressDelay();
        String longPressValue = longPressDelay + " ms";
        TextView longPressValueTextView = findViewById(R.id.long_press_delay_value);
        longPressValueTextView.setText(longPressValue);
    }

    private void setLongPressControlListener() {
        // The system long-press timeout is the upper end of the range; the lower end is a fixed
        // 100 ms.
        final int defaultDelay = ViewConfiguration.getLongPressTimeout();
        SeekBar longPressControl = findViewById(R.id.long_press_delay_control);
        // Each progress step is 10 ms above 100 ms. For example, a 400 ms timeout gives max (400 -
        // 100) / 10 = 30 steps, covering 100 to 400 ms.
        longPressControl.setMax((defaultDelay - 100) / 10);
        // Runs before the listener is attached, so it does not set progressChanged. Integer
        // division truncates: a stored 255 ms shows as progress 15 and would be saved as 250 ms
        // after the next drag.
        longPressControl.setProgress((KeyMaster.getLongPressDelay() - 100) / 10);
        longPressControl.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            // -1 means no change yet. If the user touches and releases without moving the thumb,
            // onStopTrackingTouch saves nothing.
            int progressChanged = -1;

            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                // Only records the value; persisting waits for release, so dragging does not write
                // every intermediate step.
                progressChanged = progress;
            }

            @Override public void onStartTrackingTouch(SeekBar seekBar) { }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
                // Inverse of the mapping above: progress 15 becomes 15 * 10 + 100 = 250 ms.
                if (progressChanged >= 0) {
                    // Change saved value according to progress * 10ms increments
                    KeyMaster.setLongPressDelay((progressChanged * 10) + 100);

                    // Refresh the text view
                    setLongPressValue();
                }
            }
        });
    }

    /**
     * Each stored flag is applied to its own checkbox. The null checks let a layout without one of
     * these boxes load without crashing.
     */
    private void setAllCheckBoxState() {
        // Different settings relies on different checkboxes
        if (KeyMaster.getAutoSpace()) {
            CheckBox ch = findViewById(R.id.auto_space);
            if (ch != null) {
                ch.setChecked(true);
            }
        }

        if (KeyMaster.getAutoCapitalization()) {
            CheckBox ch = findViewById(R.id.auto_capitalization);
            if (ch != null) {
                ch.setChecked(true);
            }
        }

        if (KeyMaster.getAutoPeriod()) {
            CheckBox ch = findViewById(R.id.auto_period);
            if (ch != null) {
                ch.setChecked(true);
            }
        }

        if (KeyMaster.getAutoCorrection()) {
            CheckBox ch = findViewById(R.id.auto_correction);
            if (ch != null) {
                ch.setChecked(true);
            }
        }

        if (KeyMaster.getNextWordPrediction()) {
            CheckBox ch = findViewById(R.id.next_word_prediction);
            if (ch != null) {
                ch.setChecked(true);
            }
        }

        if (KeyMaster.getWordExpansion()) {
            CheckBox ch = findViewById(R.id.word_expansion);
            if (ch != null) {
                ch.setChecked(true);
            }
        }

        if (KeyMaster.getReadContacts()) {
            CheckBox ch = findViewById(R.id.read_contacts);
            if (ch != null) {
                ch.setChecked(true);
            }
        }

        if (KeyMaster.getShowPopupKey()) {
            CheckBox ch = findViewById(R.id.pop_up_key);
            if (ch != null) {
                ch.setChecked(true);
            }
        }

        if (KeyMaster.getUndoEnable()) {
            CheckBox ch = findViewById(R.id.enable_undo);
            if (ch != null) {
                ch.setChecked(true);
            }
        }
    }

    // TODO: Maybe this should be a giant switch statement...
    public void onCheckBoxContainerClicked(View container) {
        // The checkbox's current checked state drives each toggle, not the stored value. The box
        // and KeyMaster therefore stay in step only as long as they were synced in onCreate. An id
        // that matches no branch does nothing.
        int containerId = container.getId();

        // Now we wrap the whole container of the checkbox to provide larger touch area
        // but these also performs different actions according to their id. If the container
        // has onClick property set like in email setting it won't call this method
        if (containerId == R.id.long_press_delay_container
                || containerId == R.id.case_change_container) {
            // If free version show dialog
            if (!mIsPaidVersion) {
                // Kept in mInfoDialog so onPause dismisses it. In the paid version this branch
                // just returns, because these rows have their own controls.
                mInfoDialog = DialogUtil.createUpgradeToPaidVersionDialog(this);
                mInfoDialog.show();
            }
            return;
        }

        if (containerId == R.id.auto_space_container) {
            CheckBox ch = findViewById(R.id.auto_space);
            if (ch != null) {
                if (ch.isChecked()) {
                    ch.setChecked(false);
                    KeyMaster.setAutoSpace(false);
                } else {
                    ch.setChecked(true);
                    KeyMaster.setAutoSpace(true);
                }
            }
        } else if (containerId == R.id.auto_capitalization_container) {
            CheckBox ch = findViewById(R.id.auto_capitalization);
            if (ch != null) {
                if (ch.isChecked()) {
                    ch.setChecked(false);
                    KeyMaster.setAutoCapitalization(false);
                } else {
                    ch.setChecked(true);
                    KeyMaster.setAutoCapitalization(true);
                }
            }
        } else if (containerId == R.id.auto_period_container) {
            CheckBox ch = findViewById(R.id.auto_period);
            if (ch != null) {
                if (ch.isChecked()) {
                    ch.setChecked(false);
                    KeyMaster.setAutoPeriod(false);
                } else {
                    ch.setChecked(true);
                    KeyMaster.setAutoPeriod(true);
                }
            }
        } else if (containerId == R.id.auto_correction_container) {
            CheckBox ch = findViewById(R.id.auto_correction);
            if (ch != null) {
                if (ch.isChecked()) {
                    ch.setChecked(false);
                    KeyMaster.setAutoCorrection(false);
                } else {
                    ch.setChecked(true);
                    KeyMaster.setAutoCorrection(true);
                }
            }
        } else if (containerId == R.id.next_word_prediction_container) {
            CheckBox ch = findViewById(R.id.next_word_prediction);
            if (ch != null) {
                if (ch.isChecked()) {
                    ch.setChecked(false);
                    KeyMaster.setNextWordPrediction(false);
                } else {
                    ch.setChecked(true);
                    KeyMaster.setNextWordPrediction(true);
                }
            }
        } else if (containerId == R.id.word_expansion_container) {
            CheckBox ch = findViewById(R.id.word_expansion);
            if (ch != null) {
                if (ch.isChecked()) {
                    ch.setChecked(false);
                    KeyMaster.setWordExpansion(false);
                } else {
                    ch.setChecked(true);
                    KeyMaster.setWordExpansion(true);
                }
            }
        } else if (containerId == R.id.read_contacts_container) {
            // Toggling is allowed only while the contacts permission is held. Otherwise the
            // request is made and the box is left alone; the result arrives in the callback from
            // setupPermissionManager, which sets both box and setting.
            if (checkReadContactsPermission()) {
                CheckBox ch = findViewById(R.id.read_contacts);
                if (ch != null) {
                    if (ch.isChecked()) {
                        ch.setChecked(false);
                        KeyMaster.setReadContacts(false);
                    } else {
                        ch.setChecked(true);
                        KeyMaster.setReadContacts(true);
                    }
                }
            } else {
                // No toggle happens on this tap even if the permission is later granted, because
                // the callback sets the box itself.
                requestReadContactsPermission();
            }
        } else if(containerId == R.id.pop_up_key_container) {
            CheckBox ch = findViewById(R.id.pop_up_key);
            if (ch != null) {
                if (ch.isChecked()) {
                    ch.setChecked(false);
                    KeyMaster.setShowPopupKey(false);
                } else {
                    ch.setChecked(true);
                    KeyMaster.setShowPopupKey(true);
                }
            }
        } else if(containerId == R.id.enable_undo_container) {
            CheckBox ch = findViewById(R.id.enable_undo);
            if (ch != null) {
                if (ch.isChecked()) {
                    ch.setChecked(false);
                    KeyMaster.setUndoEnable(false);
                } else {
                    ch.setChecked(true);
                    KeyMaster.setUndoEnable(true);
                }
            }
        }
    }

    public void onUserDictionaryButtonClick(View view) {
        // Captured because, inside the anonymous listeners below, this refers to the listener, not
        // the activity.
        AppCompatActivity context = this;

        View.OnClickListener addListener = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Opens the system's user dictionary editor; words are added there rather than in
                // this app.
                Intent intent = new Intent(Settings.ACTION_USER_DICTIONARY_SETTINGS);
                try {
                    startActivity(intent);
                } catch (ActivityNotFoundException exception) {
                    // show a toast
                    String message = getResources().getString(
                            R.string.settings_typing_user_dictionary_unavailable);
                    // Devices without that settings screen throw ActivityNotFoundException, so a
                    // short toast is shown instead.
                    Toast.makeText(context, message, Toast.LENGTH_SHORT).show();
                }
            }
        };

        View.OnClickListener importListener = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // DictionaryUtil receives the activity's result registry and returns a dialog.
                // Storing it in mInfoDialog lets onPause dismiss it.
                mInfoDialog = DictionaryUtil.importUserDictionary(context,
                        context.getActivityResultRegistry());
            }
        };

        View.OnClickListener exportListener = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mInfoDialog = DictionaryUtil.exportUserDictionary(context,
                        context.getActivityResultRegistry());
            }
        };

        // The three buttons map to add (confirm), import (deny) and export (third).
        mUserDictionaryDialog = new CustomDialog.Builder(this)
                .titleText(R.string.settings_typing_user_dictionary_title)
                .messageText(R.string.settings_typing_user_dictionary_dialog_summary)
                .confirmText(R.string.settings_typing_user_dictionary_add)
                .denyText(R.string.settings_typing_user_dictionary_import)
                .thirdText(R.string.settings_typing_user_dictionary_export)
                .confirmListener(addListener)
                .denyListener(importListener)
                .thirdListener(exportListener)
                .build();

        mUserDictionaryDialog.show();
    }

    /**
     * Layout click entry point; all the work is in showEmailProviderDialog.
     */
    public void onEmailProvidersButtonClick(View v) {
        showEmailProviderDialog();
    }

    public void onSettingsInfoButtonClicked(View view) {
        // The button id selects which explanation string the shared info dialog shows. Each match
        // replaces mInfoDialog, so onPause dismisses the latest one.
        int viewId = view.getId();

        if (viewId == R.id.user_dictionary_info_btn) {
            mInfoDialog = DialogUtil.createInfoDialog(this,
                    -1,
                    R.string.settings_typing_personal_dictionary_info);

        } else if (viewId == R.id.word_expansion_info_btn) {
            mInfoDialog = DialogUtil.createInfoDialog(this,
                    -1,
                    R.string.settings_typing_word_expansion_info);

        } else if (viewId == R.id.auto_space_info_btn) {
            mInfoDialog = DialogUtil.createInfoDialog(this,
                    -1,
                    R.string.settings_typing_auto_space_info);

        } else if (viewId == R.id.auto_correction_info_btn) {
            mInfoDialog = DialogUtil.createInfoDialog(this,
                    -1,
                    R.string.settings_typing_auto_correction_info);

        } else if (viewId == R.id.next_word_prediction_info_btn) {
            mInfoDialog = DialogUtil.createInfoDialog(this,
                    -1,
                    R.string.settings_typing_next_word_prediction_info);

        } else if (viewId == R.id.read_contacts_info_btn) {
            mInfoDialog = DialogUtil.createInfoDialog(this,
                    -1,
                    R.string.settings_typing_contact_names_info);

        } else if (viewId == R.id.case_change_info_btn) {
            mInfoDialog = DialogUtil.createInfoDialog(this,
                    -1,
                    R.string.settings_typing_case_change_info);
        }

        // The null check covers a tap before any info dialog has ever been created.
        if (mInfoDialog != null) {
            mInfoDialog.show();
        }
    }

    private void showEmailProviderDialog() {
        // Inflate the AlertDialog view
        View rootView = LayoutInflater.from(this).
                inflate(R.layout.settings_email_providers_dialog, null);
        // The dialog is created and stored before the listeners are attached, because each
        // listener dismisses it through this field.
        mEmailConfigDialog = DialogUtil.createBasicDialog(this, rootView);

        // Refresh the views to correct values
        setEmailProviderEditText(rootView);

        // Find the buttons
        View closeIcon = rootView.findViewById(R.id.close_icon);
        Button btnSave = rootView.findViewById(R.id.save_button);
        Button btnReset = rootView.findViewById(R.id.reset_button);

        closeIcon.setOnClickListener(new View.OnClickListener() {
            @Override public void onClick(View view) {
                // The keyboard is hidden first, while the view still belongs to a live window, and
                // then the dialog is dismissed.
                SettingsUtil.hideKeyboard(view);
                mEmailConfigDialog.dismiss();
            }
        });

        btnSave.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View view) {
                ArrayList<String> list = new ArrayList<>();

                // Blank fields are skipped, so the saved list has between zero and
                // mEmailProviderFieldIds.length entries, in field order with gaps closed up.
                for (int fieldId : mEmailProviderFieldIds) {
                    EditText editText = rootView.findViewById(fieldId);

                    if (editText != null && editText.getText().length() > 0) {
                        list.add(editText.getText().toString());
                    }
                }

                // The saved list fully replaces the previous one. If every field was blank, an
                // empty list is saved, the same state that Reset writes.
                KeyMaster.saveEmailProviders(list);
                SettingsUtil.hideKeyboard(view);
                // Saving closes the dialog; Reset below leaves it open so the refreshed values can
                // be seen.
                mEmailConfigDialog.dismiss();
            }
        });

        btnReset.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View view) {
                // Reset saves an empty list and then refreshes the fields, which the five default
                // providers then fill.
                KeyMaster.saveEmailProviders(new ArrayList<>());
                // Refilling in place updates the open dialog without rebuilding it.
                setEmailProviderEditText(rootView);
                SettingsUtil.hideKeyboard(view);
            }
        });

        mEmailConfigDialog.show();
    }

    private void setEmailProviderEditText(View root) {
        // The loaded list may hold fewer or more entries than there are fields.
        List<String> list = KeyMaster.loadEmailProviders();

        // Fills min(5, list size) fields. For example, a list of three sets the first three fields
        // and leaves the last two holding whatever text they had.
        for (int i = 0; i < mEmailProviderFieldIds.length && i < list.size(); i++) {
            EditText editText = root.findViewById(mEmailProviderFieldIds[i]);
            // Unlike the save path, this does not null-check the field, so every id in
            // mEmailProviderFieldIds must exist in the dialog layout.
            editText.setText(list.get(i));
        }
    }

    /**
     * Set up the permission manager to handle the permission request callbacks.
     */
    private void setupPermissionManager() {
        // Permission results callback
        ActivityResultCallback<Boolean> callback = new ActivityResultCallback<Boolean>() {
            @Override public void onActivityResult(Boolean isGranted) {
                // Applies the permission result directly: a grant checks the box and stores true,
                // and a denial unchecks it and stores false.
                CheckBox ch = findViewById(R.id.read_contacts);
                if (ch != null) {
                    ch.setChecked(isGranted);
                    KeyMaster.setReadContacts(isGranted);
                }
            }
        };

        // Create the permission manager and register our callback
        mPermissionManager = new PermissionManager(this);
        // The callback must be registered here for the grant or denial to reach the checkbox.
        mPermissionManager.register(callback);
    }

    private boolean checkReadContactsPermission() {
        // Uses the static check, so it does not depend on the instance manager.
        return PermissionManager.checkPermission(Manifest.permission.READ_CONTACTS);
    }

    private void requestReadContactsPermission() {
        // The boolean returned here picks the path: false leads to the post-denial rationale, true
        // to a direct system request through ask.
        if (!mPermissionManager.showPermissionRationale(Manifest.permission.READ_CONTACTS)) {
            mPermissionManager.showPostDenialRationale(Manifest.permission.READ_CONTACTS);
        } else {
            mPermissionManager.ask(Manifest.permission.READ_CONTACTS);
        }
    }
}
