/*
 * Activity screen where the user edits keyboard keys for locale slot 1 or 2, showing the layout as
 * rows of buttons: rows above the bottom row come from LanguageManager's back keys and the bottom
 * row comes from KeyMaster's front keys with per-key width percentages. Tapping a key opens either
 * a label/code dialog or a bottom-row dialog with a key spinner and a width stepper. Each edit is
 * written through KeyMaster and then redrawAllButtons clears and rebuilds every row. mLocaleIndex
 * chooses which locale's key files every read and write uses. The paid-version resource flag
 * decides whether bottom-row edits and key-count changes are saved or lead to an upgrade dialog.
 * mSelectButtonClicked keeps onPause from requesting an interstitial ad when the user moves on to
 * the key list screen.
 */
package com.obledor.customkeykeyboard.settings;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.content.res.ColorStateList;
import android.content.res.Resources;
import android.graphics.Point;
import android.os.Bundle;
import android.text.InputType;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewStub;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageButton;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.content.res.AppCompatResources;
import androidx.appcompat.widget.AppCompatButton;
import androidx.appcompat.widget.AppCompatEditText;
import androidx.appcompat.widget.AppCompatImageButton;

import com.obledor.customkeykeyboard.AdInterstitial;
import com.obledor.customkeykeyboard.AdLoader;
import com.obledor.customkeykeyboard.LanguageManager;
import com.obledor.customkeykeyboard.R;
import com.obledor.customkeykeyboard.keyboard.Keyboard;
import com.obledor.customkeykeyboard.keyboard.MiKey;
import com.obledor.customkeykeyboard.manager.ContextHolder;
import com.obledor.customkeykeyboard.manager.KeyMaster;
import com.obledor.customkeykeyboard.util.Constants;
import com.obledor.customkeykeyboard.util.CustomDialog;
import com.obledor.customkeykeyboard.util.DialogUtil;
import com.obledor.customkeykeyboard.util.DisplayUtil;
import com.obledor.customkeykeyboard.util.StringUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/**
 * Serves as the click listener for the reset button, the unicode info button and every key button
 * built by addButton, and as the item listener for the bottom-row spinner.
 */
public class SettingsCustomizeKeys extends AppCompatActivity implements View.OnClickListener, AdapterView.OnItemSelectedListener {
    private static final String TAG = SettingsCustomizeKeys.class.getSimpleName();
    private Context mContext;
    private boolean mIsPaidVersion;
    /**
     * Only 1 or 2 is ever stored here; it is passed as the locale index to every KeyMaster and
     * LanguageManager call, so switching it changes which key files are read and written.
     */
    private int mLocaleIndex = 1;
    private Button mLocaleButton1;
    private Button mLocaleButton2;
    /**
     * These dialog fields are kept so onPause can dismiss whichever one is open and drop the
     * reference.
     */
    private CustomDialog mResetDialog;
    private CustomDialog mGetPaidVersionDialog;
    private CustomDialog mInfoDialog;
    /**
     * Holds whichever key dialog onClick last opened, either the general one or the bottom-row
     * one.
     */
    private AlertDialog mCustomKeyDialog;
    private AdLoader mAdLoader;
    /**
     * Display name last reported by the spinner, mapped back to a key code by
     * getKeyCodeFromSelectedItem; it is null until the spinner reports a selection and is not
     * cleared when a dialog closes.
     */
    private String mSelectedItem;
    /**
     * Set by the dialog's select button just before it starts the key list, so the onPause that
     * follows skips the interstitial request; onPause and onResume both clear it.
     */
    private boolean mSelectButtonClicked = false;

    /**
     * Spinner names for the keys allowed on the bottom row, keyed by key code; the resource
     * strings are fetched through ContextHolder while the activity object is being built, so
     * ContextHolder must already hold a context by then. HashMap iteration order, not insertion
     * order, sets the spinner order after the first item.
     */
    private final Map<Integer, String> mKeyCodeToNameMap = new HashMap<Integer, String>() {
        {
            put(Constants.MODE_CHANGE_KEYCODE,  "?123");
            put(Constants.SPACE_KEYCODE,        "Space");
            put(Constants.ENTER_KEYCODE,        "Enter");
            put(Constants.MIC_KEYCODE,          ContextHolder.get().getResources().getString(R.string.settings_custom_keys_spinner_voice_text));
            put(Constants.EMOJI_KEYCODE,        ContextHolder.get().getResources().getString(R.string.menu_icon_window_emoji));
            put(Constants.LANGUAGE_SWITCH_KEYCODE, ContextHolder.get().getResources().getString(R.string.tutorial_title_language_switch));
            put(Constants.CURSOR_MOVE_LEFT,     ContextHolder.get().getResources().getString(R.string.settings_custom_keys_spinner_left_arrow));
            put(Constants.CURSOR_MOVE_RIGHT,    ContextHolder.get().getResources().getString(R.string.settings_custom_keys_spinner_right_arrow));
            put(Constants.FORWARD_DELETE,       ContextHolder.get().getResources().getString(R.string.settings_custom_keys_spinner_delete));
            put(Constants.TAB_KEYCODE,          "Tab");
            // The punctuation entries use the character value as their code, for example 44 for a
            // comma, which lets addBottomRowKeys turn the code back into its label with a char
            // cast.
            put((int) ',',                      ",");
            put((int) '.',                      ".");
            put((int) '?',                      "?");
            put((int) '!',                      "!");
        }
    };


    //
    // Activity override methods
    //
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The five row containers and the bottom-row count controls must exist before the setup
        // calls below look them up.
        setContentView(R.layout.settings_customize_keys);

        // Show the Up button in the action bar.
        ActionBar actionBar = this.getSupportActionBar();
        if (actionBar != null)
            actionBar.setDisplayHomeAsUpEnabled(true);

        mContext = this;
        Resources resources = getResources();
        // Read once here; createBottomRowDialog and setupButtonNumberLayout choose their listeners
        // from it.
        mIsPaidVersion = resources.getBoolean(R.bool.paid_version);

        // Order matters: locale buttons and the key-count controls come first, then the rows are
        // drawn, and setupAd must run because onPause, onResume and onDestroy use mAdLoader
        // without a null check.
        setupLocaleButtons();
        setupButtonNumberLayout();
        inflateButtons();
        setupAd();
    }



    /** {@inheritDoc} */
    @Override
    protected void onPause() {
        // Each open dialog is dismissed and its reference dropped so no dialog outlives the paused
        // window.
        if (mCustomKeyDialog != null) {
            mCustomKeyDialog.dismiss();
            mCustomKeyDialog = null;
        }
        if (mResetDialog != null) {
            mResetDialog.dismiss();
            mResetDialog = null;
        }
        if (mGetPaidVersionDialog != null) {
            mGetPaidVersionDialog.dismiss();
            mGetPaidVersionDialog = null;
        }
        if (mInfoDialog != null) {
            mInfoDialog.dismiss();
            mInfoDialog = null;
        }
        mAdLoader.pause();

        // Leaving the screen requests an interstitial unless the exit came from the select button,
        // in which case the flag is consumed here instead.
        if (!mSelectButtonClicked)
            AdInterstitial.requestAd(this);
        else
            mSelectButtonClicked = false;

        super.onPause();
    }

    /** {@inheritDoc} */
    @Override
    protected void onResume() {
        super.onResume();
        mAdLoader.resume();
        // Clears the flag in case it was set and the matching onPause did not clear it, so the
        // next normal exit requests an ad again.
        mSelectButtonClicked = false;
    }

    /** {@inheritDoc} */
    @Override
    protected void onPostResume() {
        super.onPostResume();
        // Rebuilding after every resume makes key changes stored while the user was on another
        // screen, such as the key list, appear on return.
        redrawAllButtons();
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

    //
    // Click listeners
    //
    @Override
    public void onClick(View view) {
        // Buttons with fixed ids are handled first; every other view that reaches here must be a
        // key button carrying both row and column tags, or the unboxing casts below fail.
        int viewId = view.getId();
        if (viewId == R.id.reset_button) {
            showResetDialog();
        } else if (viewId == R.id.unicode_option_info_btn) {
            mInfoDialog = DialogUtil.createInfoDialog(this, -1, R.string.settings_kbd_customization_unicode_option_info);
            mInfoDialog.show();
        } else {
            int row = (int) view.getTag(R.integer.tag_key_row);
            int col = (int) view.getTag(R.integer.tag_key_col);
            // Bottom-row keys get the spinner and width dialog; all other rows get the label and
            // code dialog.
            if (row == Constants.BOTTOM_ROW_NUMBER) {
                mCustomKeyDialog = createBottomRowDialog(row, col);
                mCustomKeyDialog.show();
            } else {
                mCustomKeyDialog = createDialog(row, col);
                mCustomKeyDialog.show();
            }
        }
    }

    /**
     * This function will handle all the selection of custom keys
     */
    @Override
    public void onItemSelected(AdapterView<?> adapterView, View view, int i, long l) {
        // Stores the item's text rather than its position, because the spinner order is built
        // fresh for each dialog and only the name can be mapped back to a code.
        mSelectedItem = adapterView.getSelectedItem().toString();
    }
    /**
     * This function will handle all the selection of custom keys
     */
    @Override
    public void onNothingSelected(AdapterView<?> adapterView) {
        mSelectedItem = adapterView.getSelectedItem().toString();
    }

    public void onLocaleButtonClick(View view) {
        Button button = (Button) view;
        // Any view other than the first locale button counts as slot 2.
        int localeIndex = (view.getId() == R.id.keyboard_locale_1) ? 1 : 2;

        // Tapping the slot already shown does nothing, which avoids a needless redraw.
        if (localeIndex == mLocaleIndex)
            return;

        mLocaleIndex = localeIndex;
        // The tapped button takes the active colors and the other one takes the inactive colors,
        // so exactly one slot looks selected.
        button.setTextColor(getResources().getColor(R.color.language_icon_active_text_color_w0)); // Static color
        button.setBackgroundColor(getResources().getColor(R.color.keyboard_background_color_w0)); // Static color

        if (mLocaleIndex == 1) {
            mLocaleButton2.setTextColor(getResources().getColor(R.color.language_icon_inactive_text_color_w0)); // Static color
            mLocaleButton2.setBackgroundColor(getResources().getColor(R.color.candidate_view_background_color_w0)); // Static color
        } else {
            mLocaleButton1.setTextColor(getResources().getColor(R.color.language_icon_inactive_text_color_w0)); // Static color
            mLocaleButton1.setBackgroundColor(getResources().getColor(R.color.candidate_view_background_color_w0)); // Static color
        }

        // Each locale keeps its own bottom-row key count, so the count text is refreshed before
        // the rows are rebuilt for the new slot.
        updateBottomRowNumber();
        redrawAllButtons();
    }

    private void showResetDialog() {
        // On confirm, both the back-key and front-key customizations of the current slot are
        // cleared, then the count text and rows are refreshed from what KeyMaster now returns.
        View.OnClickListener onClickListener = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                KeyMaster.clearCurrLocCustomBackKeys(mLocaleIndex);
                KeyMaster.clearCurrLocCustomFrontKeys(mLocaleIndex);
                updateBottomRowNumber();
                redrawAllButtons();
                mResetDialog.dismiss();
            }
        };
        mResetDialog = (new CustomDialog.Builder(this))
                .messageText(R.string.settings_kbd_customization_reset_confirmation)
                .confirmText(android.R.string.yes)
                .denyText(android.R.string.cancel)
                .confirmListener(onClickListener)
                .build();
        mResetDialog.show();
    }

    /**
     * Builds the editor for a key above the bottom row, prefilled from the current slot's back-key
     * file; save, reset and select all write or act on that same file, row and column.
     */
    private AlertDialog createDialog(final int row, final int col) {
        View dialogLayout = LayoutInflater.from(this).inflate(R.layout.settings_customize_keys_dialog, null);
        final AlertDialog dialog = DialogUtil.createBasicDialog(this, dialogLayout);

        final AppCompatEditText buttonName = dialogLayout.findViewById(R.id.custom_key_name);
        final AppCompatEditText buttonValue = dialogLayout.findViewById(R.id.custom_key_value);
        final CheckBox hideTextBox = dialogLayout.findViewById(R.id.hide_text_option);
        final CheckBox checkBoxUnicode = dialogLayout.findViewById(R.id.unicode_option);

        final View closeIcon = dialogLayout.findViewById(R.id.close_icon);
        final Button saveButton = dialogLayout.findViewById(R.id.save_button);
        final Button resetButton = dialogLayout.findViewById(R.id.reset_button);
        final Button selectButton = dialogLayout.findViewById(R.id.select_button);

        // The file name is read once here and captured by the listeners below, so a slot switch
        // while the dialog is open does not change where they write.
        String keyFileName = KeyMaster.getCustomBackKeyFileNameByLocale(mLocaleIndex);
        KeyMaster.KeyVal keyVal = KeyMaster.getKey(keyFileName, row, col);
        buttonName.setText(keyVal.keyLabel);
        buttonValue.setText(keyVal.keyCodeStr);

        hideTextBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean checked) {
                // Checking the box masks the value field as a password; unchecking restores plain
                // text input.
                if (checked) {
                    buttonValue.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
                } else {
                    buttonValue.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_FILTER);
                }
            }
        });
        saveButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String nameText = buttonName.getText().toString();
                String valueText = buttonValue.getText().toString();
                boolean unicodeOption = checkBoxUnicode.isChecked();

                // Starts as failure only when exactly one of the two fields is empty; when both
                // are empty this is false and empty strings are passed to setKeyString.
                boolean isFailure = nameText.isEmpty() ^ valueText.isEmpty();
                // With the unicode option the value is converted by StringUtil.unicodesToString;
                // an empty result also clears the name, so the recovery below cannot use it and
                // the save always fails with the toast.
                if (unicodeOption && !valueText.isEmpty()) {
                    valueText = StringUtil.unicodesToString(valueText);
                    if (valueText.isEmpty()) {
                        isFailure = true;
                        nameText = "";
                    }
                }

                // The name field holds the key's label and the value field its code string, as they
                // were filled from keyVal above.
                String keyLabel = nameText;
                String keyCodeStr = valueText;

                // Recovery for one empty field: a name alone is also used as the code (name "ab",
                // value "" stores "ab" for both), and a value alone of one or two chars is also
                // used as the label (value "x" stores "x" for both), while a longer lone value
                // such as "abc" still fails.
                if (isFailure) {
                    if (!keyLabel.isEmpty()) { // empty keyCodeStr and non-empty keyLabel
                        isFailure = false;
                        keyCodeStr = keyLabel;
                    } else if (keyCodeStr.length() <= 2 && keyCodeStr.length() > 0){ // Emoji is more than 1 character
                        keyLabel = keyCodeStr;
                        isFailure = false;
                    }
                }

                if (isFailure) {
                    String failText = getResources().getString(R.string.settings_kbd_customization_failed);
                    Toast tip = Toast.makeText(ContextHolder.get(), failText, Toast.LENGTH_SHORT);
                    // The toast shows 10 px below the top edge.
                    tip.setGravity(Gravity.TOP, 0, 10);
                    tip.show();
                } else {
                    // A successful save stores the key, rebuilds the rows, hides the soft keyboard
                    // and closes the dialog; a failure keeps the dialog open for another try.
                    KeyMaster.setKeyString(keyFileName, row, col, keyCodeStr, keyLabel);
                    redrawAllButtons();
                    SettingsUtil.hideKeyboard(buttonName);
                    dialog.dismiss();
                }
            }
        });
        closeIcon.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                SettingsUtil.hideKeyboard(buttonName);
                dialog.dismiss();
            }
        });
        resetButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Removes the stored entry for this cell from the slot's back-key file and
                // rebuilds the rows.
                KeyMaster.removeKey(keyFileName, row, col);
                redrawAllButtons();
                SettingsUtil.hideKeyboard(buttonName);
                dialog.dismiss();
            }
        });
        selectButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The flag must be set before startActivity, because starting the key list pauses
                // this activity and onPause reads it.
                mSelectButtonClicked = true;
                Intent keyListIntent = new Intent(ContextHolder.get(), SettingsCustomKeyList.class);
                // The key list receives the cell and the file it belongs to through the extras
                // row, col and file_name.
                keyListIntent.putExtra("row", row);
                keyListIntent.putExtra("col", col);
                keyListIntent.putExtra("file_name", keyFileName);
                startActivity(keyListIntent);
                SettingsUtil.hideKeyboard(buttonName);
                dialog.dismiss();
            }
        });

        return dialog;
    }

    /**
     * Builds the bottom-row editor, which picks the key through the spinner and its width as a
     * percentage of the row shown as text such as "25 %".
     */
    private AlertDialog createBottomRowDialog(final int row, final int col) {
        View dialogLayout = LayoutInflater.from(this).inflate(R.layout.settings_customize_keys_dialog_bottom, null);
        final AlertDialog dialog = DialogUtil.createBasicDialog(this, dialogLayout);
        final TextView buttonSize = dialogLayout.findViewById(R.id.button_size_text);

        final View incButton = dialogLayout.findViewById(R.id.size_inc_button);
        final View decButton = dialogLayout.findViewById(R.id.size_dec_button);
        final View closeIcon = dialogLayout.findViewById(R.id.close_icon);
        final Button saveButton = dialogLayout.findViewById(R.id.save_button);
        final Button cancelButton = dialogLayout.findViewById(R.id.cancel_button);

        // Uses the stored front key for this cell, or the default one, for the starting width and
        // for the spinner's first item.
        KeyMaster.KeyVal keyVal = KeyMaster.getFrontKeyOrDefault(mLocaleIndex, row, col);
        buttonSize.setText(String.format(Locale.US, "%d %%", keyVal.keySize));
        populateSpinner(dialogLayout, keyVal);

        // Increase Button Size
        incButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                int bottomRowNumber = KeyMaster.getBottomRowNumber(mLocaleIndex);
                // The number is read back from the label by stripping spaces and percent signs, so
                // "25 %" becomes 25, and then raised by 5.
                int newNumber = Integer.valueOf(buttonSize.getText().toString().replaceAll("[ %]", "")) + 5;
                // The increase is allowed only while every other key could still fit at the
                // minimum width; with 5 keys the widest allowed value is 100 minus 4 times
                // MIN_BUTTON_SIZE_PCT.
                if ((bottomRowNumber - 1) * Constants.MIN_BUTTON_SIZE_PCT +  newNumber <= 100) {
                    buttonSize.setText(String.format(Locale.US, "%d %%", newNumber));
                }
            }
        });

        // Decrease Button Size
        decButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Decreases in steps of 5 and never goes below MIN_BUTTON_SIZE_PCT; a step that
                // would cross it is ignored.
                int newNumber = Integer.valueOf(buttonSize.getText().toString().replaceAll("[ %]", "")) - 5;
                if (newNumber >= Constants.MIN_BUTTON_SIZE_PCT) {
                    buttonSize.setText(String.format(Locale.US, "%d %%", newNumber));
                }
            }
        });
        closeIcon.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
            }
        });
        cancelButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
            }
        });

        // Only the paid version may save bottom row key changes.
        if (mIsPaidVersion) {
            saveButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // mSelectedItem is null until the spinner has reported a selection; in that
                    // case nothing is saved and a failure toast is shown.
                    if (mSelectedItem != null) {
                        // Returns 0 when the stored name matches no entry in the name map.
                        int keyCode = getKeyCodeFromSelectedItem();
                        int keySize = Integer.valueOf(buttonSize.getText().toString().replaceAll("[ %]", ""));
                        KeyMaster.KeyVal keyVal = new KeyMaster.KeyVal(row, col);
                        keyVal.keyCode = keyCode;
                        keyVal.keySize = keySize;
                        // Builds a new KeyVal for this cell with the chosen code and width;
                        // adjustKeySizeAndSave then rebalances the other widths and writes both
                        // front and back keys.
                        adjustKeySizeAndSave(keyVal, mLocaleIndex);
                        redrawAllButtons();
                    } else {
                        String failText = getResources().getString(R.string.settings_kbd_customization_failed);
                        Toast.makeText(ContextHolder.get(), failText, Toast.LENGTH_SHORT).show();
                    }
                    // The dialog closes whether or not the save happened.
                    dialog.dismiss();
                }
            });
        } else {
            saveButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // In the free version saving never writes anything and opens the upgrade
                    // dialog instead.
                    showGetPaidVersionDialog();
                    dialog.dismiss();
                }
            });
        }

        return dialog;
    }

    private void showGetPaidVersionDialog() {
        mGetPaidVersionDialog = DialogUtil.createUpgradeToPaidVersionDialog(this);
        mGetPaidVersionDialog.show();
    }

    private void updateBottomRowNumber() {
        int bottomRowNumber = KeyMaster.getBottomRowNumber(mLocaleIndex);
        TextView tv = findViewById(R.id.button_number_text);
        // Shows the count stored for the current slot, not any value entered on screen.
        tv.setText(Integer.toString(bottomRowNumber));
    }

    private void redrawAllButtons() {
        // inflateButtons only adds views, so the rows must be emptied first or every redraw would
        // append a second copy of the keyboard.
        clearAllRows();
        inflateButtons();
    }

    private void clearAllRows() {
        // Five row containers; inflateButtons indexes the same array with each key's row number,
        // so rows must be numbered 0 to 4.
        int[] rowIds = {R.id.row0, R.id.row1, R.id.row2, R.id.row3, R.id.row4};
        for (int row = 0; row < 5; row ++) {
            ViewGroup rowView = findViewById(rowIds[row]);
            rowView.removeAllViews();
        }
    }

    private void setupLocaleButtons() {
        mLocaleButton1 = findViewById(R.id.keyboard_locale_1);
        mLocaleButton2 = findViewById(R.id.keyboard_locale_2);
        String locale2 = KeyMaster.getLocaleString(2);

        // In case if locale 2 has not defined yet, disable locale switch
        if (locale2.isEmpty()) {
            mLocaleButton1.setVisibility(View.GONE);
            mLocaleButton2.setVisibility(View.GONE);
        } else {
            mLocaleButton1.setText(LanguageManager.getLanguageIconName(1));
            mLocaleButton2.setText(LanguageManager.getLanguageIconName(2));
        }
    }

    private void setupButtonNumberLayout() {
        TextView tv = findViewById(R.id.button_number_text);
        ImageButton incButton = findViewById(R.id.button_number_inc_button);
        ImageButton decButton = findViewById(R.id.button_number_dec_button);
        // The initial count comes from slot 1, since mLocaleIndex is still 1 when onCreate runs
        // this.
        int bottomRowNumber = KeyMaster.getBottomRowNumber(mLocaleIndex);
        tv.setText(Integer.toString(bottomRowNumber));

        // Upgrade to paid version. Allow adjusting number keys.
        if (mIsPaidVersion) {
            incButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The current count is read from KeyMaster rather than from the text, then
                    // capped at MAX_BOTTOM_ROW_KEYS; at the cap nothing is stored.
                    int currentRowNumber = KeyMaster.getBottomRowNumber(mLocaleIndex);
                    int newRowNumber = Math.min(currentRowNumber + 1, Constants.MAX_BOTTOM_ROW_KEYS);
                    tv.setText(Integer.toString(newRowNumber));
                    if (currentRowNumber != newRowNumber) {
                        String frontKeysFileName = KeyMaster.getCustomFrontKeyFileNameByLocale(mLocaleIndex);
                        String backKeysFileName = KeyMaster.getCustomBackKeyFileNameByLocale(mLocaleIndex);
                        List<KeyMaster.KeyVal> keys = KeyMaster.getFrontKeysOrDefault(mLocaleIndex);

                        // Subtract a part of space from other buttons to make room for the new button
                        int totalReducedSize = Constants.MIN_BUTTON_SIZE_PCT;
                        for (int i = keys.size() - 1; i >= 0; i--) {
                            KeyMaster.KeyVal key = keys.get(i);
                            if (totalReducedSize > 0 && key.keySize > Constants.MIN_BUTTON_SIZE_PCT) {
                                int reducedSize = Math.max(key.keySize - totalReducedSize, Constants.MIN_BUTTON_SIZE_PCT);
                                totalReducedSize -= (key.keySize - reducedSize);
                                KeyMaster.setFrontKey(frontKeysFileName, key.row, key.col, key.keyCode, reducedSize);
                            }
                        }

                        // Add the new button at the end of the bottom row
                        KeyMaster.setFrontKey(frontKeysFileName, Constants.BOTTOM_ROW_NUMBER, keys.size(), (int) '.', Constants.MIN_BUTTON_SIZE_PCT);
                        KeyMaster.setKey(backKeysFileName, Constants.BOTTOM_ROW_NUMBER, keys.size(), Constants.VOID_KEYCODE, "");
                        // The count is stored only after the keys, so the redraw sees the new key
                        // and the new count together.
                        KeyMaster.setBottomRowNumber(mLocaleIndex, newRowNumber);
                        redrawAllButtons();
                    }
                }
            });
            decButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    int currentRowNumber = KeyMaster.getBottomRowNumber(mLocaleIndex);
                    // Lowered by one but never below MIN_BOTTOM_ROW_KEYS; at that floor nothing is
                    // stored.
                    int newRowNumber = Math.max(currentRowNumber - 1, Constants.MIN_BOTTOM_ROW_KEYS);
                    tv.setText(Integer.toString(newRowNumber));
                    if (currentRowNumber != newRowNumber) {
                        String frontKeysFileName = KeyMaster.getCustomFrontKeyFileNameByLocale(mLocaleIndex);
                        List<KeyMaster.KeyVal> keys = KeyMaster.getFrontKeysOrDefault(mLocaleIndex);

                        // Reassign button size to the second last key
                        KeyMaster.KeyVal lastKey = keys.get(keys.size() - 1);
                        KeyMaster.KeyVal secondLastKey = keys.get(keys.size() - 2);
                        secondLastKey.keySize += lastKey.keySize;
                        KeyMaster.setFrontKey(frontKeysFileName, secondLastKey.row, secondLastKey.col, secondLastKey.keyCode, secondLastKey.keySize);
                        KeyMaster.removeFrontKey(frontKeysFileName, lastKey.row, lastKey.col);

                        KeyMaster.setBottomRowNumber(mLocaleIndex, newRowNumber);
                        redrawAllButtons();
                    }
                }
            });
        } else {
            // In the free version both count buttons only open the upgrade dialog.
            incButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    showGetPaidVersionDialog();
                }
            });
            decButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    showGetPaidVersionDialog();
                }
            });
        }
    }

    private void inflateButtons() {
        // Each entry is a group of keys sharing one cell; LanguageManager.getPrimeKey picks the
        // one drawn for that cell.
        ArrayList<ArrayList<MiKey>> keyboard = LanguageManager.getBackKeysFromLocale(this, mLocaleIndex);
        int[] rowIds = {R.id.row0, R.id.row1, R.id.row2, R.id.row3, R.id.row4};
        Point usableScreenSize = DisplayUtil.getAppUsableScreenSize();
        int keyboardPadding = (int) getResources().getDimension(R.dimen.settings_keyboard_hor_padding);
        int usableScreenWidth = usableScreenSize.x - keyboardPadding * 2;
        // Starting at -1 makes the first key open a new row, which sets the width and container
        // used by the rest of that row.
        int currRow = -1;
        int currRowSize = 0;
        int buttonWidth = 0;
        ViewGroup currRowView = null;

        for (int i = 0; i < keyboard.size(); i++) {
            MiKey primeKey = LanguageManager.getPrimeKey(keyboard.get(i));
            // Keys must be ordered by row, because a row's width is computed only when the row
            // number changes.
            if (primeKey.getRow() != currRow) {
                currRow = primeKey.getRow();
                currRowSize = getRowSize(keyboard, currRow, i);
                buttonWidth = calcButtonWidth(usableScreenWidth, currRowSize);
                currRowView = findViewById(rowIds[currRow]);
            }

            // The bottom row is drawn from the front keys
            if (primeKey.getRow() == Constants.BOTTOM_ROW_NUMBER) {
                break;
            }

            int keyWidth = buttonWidth;
            // Image keys use a wider width than text keys in rows of fewer than 10 keys.
            if (isImageKey(primeKey.getCode())) {
                keyWidth = calcImageButtonWidth(usableScreenWidth, currRowSize);
            }

            // Rows above the bottom row pass a fixed size value of 10, which is used only for the
            // icon lookup of image keys.
            addButton(currRowView, keyWidth, primeKey.getCode(), primeKey.getLabel(), primeKey.getRow(), primeKey.getCol(),10);
        }

        // If no back key is in the bottom row, currRowView is the container of the last row drawn.
        addBottomRowKeys(currRowView, usableScreenWidth);
    }

    private void addBottomRowKeys(ViewGroup parentView, int usableScreenWidth) {
        List<KeyMaster.KeyVal> keys = KeyMaster.getFrontKeysOrDefault(mLocaleIndex);

        for (KeyMaster.KeyVal key : keys) {
            // Width is the key's percentage of the usable width, so 25 on a 1000 px width gives
            // 250 px, using integer division.
            int buttonWidth = key.keySize * usableScreenWidth / 100;
            int keyCode = key.keyCode;
            // The label is the code cast to a char, which shows punctuation codes such as 44 as a
            // comma; image keys ignore the label.
            addButton(parentView, buttonWidth, keyCode, Character.toString((char) keyCode), key.row, key.col, key.keySize);
        }
    }

    /**
     * Both branches tag the button with its row and column, which onClick reads to open the right
     * dialog, and give it a fixed width with zero minimum width and padding so the computed width
     * is what is used.
     */
    private void addButton(ViewGroup parentView, int buttonWidth, int keyCode, String label, int row, int col, int keySize) {
        if (isImageKey(keyCode)) {
            AppCompatImageButton button = new AppCompatImageButton(this);
            button.setTag(R.integer.tag_key_row, row);
            button.setTag(R.integer.tag_key_col, col);
            button.setLayoutParams(new ViewGroup.LayoutParams(buttonWidth, ViewGroup.LayoutParams.WRAP_CONTENT));
            button.setMinimumWidth(0);
            button.setMinimumHeight((int) getResources().getDimension(R.dimen.settings_keyboard_button_height));
            button.setPadding(0, 0, 0, 0);
            setImageButtonSrc(button, keyCode, keySize);
            button.setBackground(AppCompatResources.getDrawable(this, R.drawable.w0_kb_button));
            button.setOnClickListener(this);
            parentView.addView(button);
        } else {
            AppCompatButton button = new AppCompatButton(this);
            button.setTag(R.integer.tag_key_row, row);
            button.setTag(R.integer.tag_key_col, col);
            button.setLayoutParams(new ViewGroup.LayoutParams(buttonWidth, ViewGroup.LayoutParams.WRAP_CONTENT));
            button.setMinWidth(0);
            button.setMinHeight((int) getResources().getDimension(R.dimen.settings_keyboard_button_height));
            button.setPadding(0, 0, 0, 0);
            button.setGravity(Gravity.CENTER);
            button.setText(label);
            // The font dimension is already in pixels, so it is applied in pixel units to avoid a
            // second scaling.
            button.setTextSize(TypedValue.COMPLEX_UNIT_PX, (int) getResources().getDimension(R.dimen.settings_keyboard_key_font_size));
            button.setAllCaps(false);
            button.setBackground(AppCompatResources.getDrawable(this, R.drawable.w0_kb_button));
            button.setOnClickListener(this);
            parentView.addView(button);
        }
    }

    /**
     * Finds the row size as the last column index seen for that row plus one, scanning from
     * startIndex until the row changes, so columns 0 to 9 give 10; it relies on the last key of
     * the row having the highest column.
     */
    private int getRowSize(ArrayList<ArrayList<MiKey>> keyboard, int row, int startIndex) {
        int rowSize = 0;
        for (int i = startIndex; i < keyboard.size(); i++) {
            MiKey key = keyboard.get(i).get(0);
            if (key.getRow() == row)
                rowSize = key.getCol();
            else
                break;
        }
        rowSize += 1;
        return rowSize;
    }

    private int calcButtonWidth(int usableScreenWidth, int rowSize) {
        int buttonWidth;
        // Rows under 10 keys still use a tenth of the width per key so short rows do not stretch;
        // for example 1000 px with 7 keys gives 100 px each, and 12 keys gives 83 px each.
        if (rowSize < 10) {
            buttonWidth = usableScreenWidth / 10;
        } else {
            buttonWidth = usableScreenWidth / rowSize;
        }
        return buttonWidth;
    }

    private int calcImageButtonWidth(int usableScreenWidth, int rowSize) {
        int buttonWidth;
        if (rowSize < 10) {
            // In rows under 10 keys, the two image keys share what the rowSize minus 2 text keys
            // leave; for 1000 px and 9 keys that is (1000 - 100 * 7) / 2 = 150 px each.
            buttonWidth = (usableScreenWidth - usableScreenWidth / 10 * (rowSize - 2))/ 2;
        } else {
            buttonWidth = usableScreenWidth / rowSize;
        }
        return buttonWidth;
    }

    private void setImageButtonSrc(ImageButton button, int keyCode, int keySize) {
        // The same icon the keyboard's bottom row shows for the key.
        int iconResId = Keyboard.getBottomRowIcon(keyCode, keySize);
        if (iconResId != 0)
            button.setImageResource(iconResId);

        // Disable certain image button
        if (shouldDisableImageKey(keyCode)) {
            // Disabled keys get a grey tint, a background tint built from the keyboard background
            // color, and lose both clicks and enabled state, so they cannot open a dialog.
            button.setColorFilter(0xFF717171);
            button.setBackgroundTintList(getDisabledColorState());
            button.setClickable(false);
            button.setEnabled(false);
        } else {
            // Enabled icons are tinted opaque black.
            button.setColorFilter(0xFF000000);
        }
    }

    /**
     * Tint list in which every entry is the keyboard background color, used for the background of
     * disabled image keys.
     */
    private ColorStateList getDisabledColorState() {
        int backgroundColor = getResources().getColor(R.color.keyboard_background_color_w0);
        int[][] states = new int[][] {
                new int[]{android.R.attr.state_pressed, -android.R.attr.state_pressed}
        };

        int[] colors = new int[]{backgroundColor, backgroundColor};
        return new ColorStateList(states, colors);
    }

    private void populateSpinner(View dialogLayout, KeyMaster.KeyVal keyVal) {
        List<String> spinnerArray = new ArrayList<>();
        // The current key's name goes first so the spinner opens on it; the other names follow in
        // map iteration order, and any name equal to the first is skipped.
        String firstItemName = mKeyCodeToNameMap.get(keyVal.keyCode);
        spinnerArray.add(firstItemName);
        for (String value: mKeyCodeToNameMap.values()) {
            if (!value.equals(firstItemName)) {
                spinnerArray.add(value);
            }
        }

        ArrayAdapter<String> adapter =
                new ArrayAdapter<>(this, R.layout.spinner_layout, spinnerArray);
        adapter.setDropDownViewResource(R.layout.spinner_dropdown_layout);
        Spinner spinner = dialogLayout.findViewById(R.id.keys_list_spinner);
        spinner.setAdapter(adapter);
        // Selections go to onItemSelected, which stores the chosen name in mSelectedItem for the
        // save button.
        spinner.setOnItemSelectedListener(this);
    }

    private int getKeyCodeFromSelectedItem() {
        String searchValue = mSelectedItem;
        int keyCode = 0;

        // Reverse lookup by linear scan over the map; this round trip works only because every
        // name in the map is distinct.
        for (Map.Entry<Integer, String> entry : mKeyCodeToNameMap.entrySet()) {
            if (entry.getValue().equals(searchValue))  {
                keyCode = entry.getKey();
                break;
            }
        }
        return keyCode;
    }

    /**
     * Writes the chosen front key of a bottom-row cell and rebalances the other widths so the row
     * sums to 100 where possible; list index i is compared to column numbers, so front keys must
     * be listed in column order from 0.
     */
    private void adjustKeySizeAndSave(KeyMaster.KeyVal selectedKeyVal, int localeIndex) {
        String keyFileName = KeyMaster.getCustomBackKeyFileNameByLocale(localeIndex);
        String frontKeysFileName = KeyMaster.getCustomFrontKeyFileNameByLocale(localeIndex);
        List<KeyMaster.KeyVal> keyVals = KeyMaster.getFrontKeysOrDefault(localeIndex);

        // Calculate the total size
        int totalSize = 0;
        // The total uses the new width for the edited column and the stored widths elsewhere; for
        // widths 25, 25, 25, 25 with column 1 set to 30 it is 105.
        for (KeyMaster.KeyVal keyVal : keyVals) {
            boolean isOtherKey;
            isOtherKey = (keyVal.col != selectedKeyVal.col);
            totalSize += isOtherKey ? keyVal.keySize : selectedKeyVal.keySize;
        }

        // The back key under a bottom key depends on the chosen front code: mode change gets the
        // mic, Enter gets emoji, and anything else gets the void key.
        if (selectedKeyVal.keyCode == Constants.MODE_CHANGE_KEYCODE) {
            KeyMaster.setKey(keyFileName, selectedKeyVal.row, selectedKeyVal.col, Constants.MIC_KEYCODE, "");
        } else if (selectedKeyVal.keyCode == Constants.ENTER_KEYCODE) {
            KeyMaster.setKey(keyFileName, selectedKeyVal.row, selectedKeyVal.col, Constants.EMOJI_KEYCODE, "");
        } else {
            KeyMaster.setKey(keyFileName, selectedKeyVal.row, selectedKeyVal.col, Constants.VOID_KEYCODE, "");
        }

        // The size is perfect
        if (totalSize == 100) {
            KeyMaster.setFrontKey(frontKeysFileName, selectedKeyVal.row, selectedKeyVal.col, selectedKeyVal.keyCode, selectedKeyVal.keySize);
        }
        // The size is too small. Need to add spaces to other keys.
        else if (totalSize < 100) {
            // A short row gives the whole gap to the last other key; with 25, 25, 25, 25 and
            // column 3 set to 20 the total is 95, so column 2 becomes 30.
            for (int i = keyVals.size() - 1; i >= 0; i--) {
                if (i != selectedKeyVal.col) {
                    KeyMaster.KeyVal keyVal = keyVals.get(i);
                    KeyMaster.setFrontKey(frontKeysFileName, keyVal.row, keyVal.col, keyVal.keyCode, keyVal.keySize + (100 - totalSize));
                    KeyMaster.setFrontKey(frontKeysFileName, selectedKeyVal.row, selectedKeyVal.col, selectedKeyVal.keyCode, selectedKeyVal.keySize);
                    break; // Add space to only one key is good enough
                }
            }
        }
        // The size is too large. Need to reduce space from other keys.
        else {
            // An oversized row takes width from the last key backwards, never below
            // MIN_BUTTON_SIZE_PCT; for the 105 case column 3 drops from 25 to 20 if that is still
            // at or above the minimum, and if every other key reaches the minimum first the
            // remainder stays and the row exceeds 100.
            int totalSizeToReduce = totalSize - 100;
            for (int i = keyVals.size() - 1; i >= 0; i--) {
                if (i != selectedKeyVal.col && totalSizeToReduce > 0) {
                    KeyMaster.KeyVal keyVal = keyVals.get(i);
                    int reducedKeySize = keyVal.keySize - totalSizeToReduce;
                    reducedKeySize = Math.max(reducedKeySize, Constants.MIN_BUTTON_SIZE_PCT);
                    int actualReducedSize = keyVal.keySize - reducedKeySize;
                    if (actualReducedSize > 0) {
                        totalSizeToReduce -= actualReducedSize;
                        KeyMaster.setFrontKey(frontKeysFileName, keyVal.row, keyVal.col, keyVal.keyCode, reducedKeySize);
                    }
                }
            }
            // The edited key is stored after the others have been reduced.
            KeyMaster.setFrontKey(frontKeysFileName, selectedKeyVal.row, selectedKeyVal.col, selectedKeyVal.keyCode, selectedKeyVal.keySize);
        }
    }

    private void setupAd() {
        ViewStub adKbdTemplateView = findViewById(R.id.ad_view_kbd_template_stub);
        Resources resources = getResources();
        boolean isPaidVersion = resources.getBoolean(R.bool.paid_version);

        // The paid version gets an AdLoader built with no view and nothing is shown; the free
        // version inflates the ad template into the stub and shows it, so mAdLoader is set in both
        // cases.
        if (isPaidVersion) {
            mAdLoader = new AdLoader();
        } else {
            adKbdTemplateView.setLayoutResource(R.layout.settings_keyboard_template_ad);
            View inflatedView = adKbdTemplateView.inflate();
            mAdLoader = new AdLoader(inflatedView, 3);
            mAdLoader.show();
        }
    }

    private boolean isImageKey(int keyCode) {
        // TODO: We will hard-code those keys for now
        boolean isImageKey;
        // Codes in this list are drawn as icon buttons with wider widths; all other codes are
        // drawn as text buttons.
        switch (keyCode) {
            case Constants.LANGUAGE_SWITCH_KEYCODE:
            case Constants.DELETE_KEYCODE:
            case Constants.EMOJI_KEYCODE:
            case Constants.MIC_KEYCODE:
            case Constants.MODE_CHANGE_KEYCODE:
            case Constants.SHIFT_KEYCODE:
            case Constants.TAB_KEYCODE:
            case Constants.ENTER_KEYCODE:
            case Constants.FORWARD_DELETE:
            case Constants.CURSOR_MOVE_RIGHT:
            case Constants.CURSOR_MOVE_LEFT:
                isImageKey = true;
                break;
            default:
                isImageKey = false;
        }
        return isImageKey;
    }

    private boolean shouldDisableImageKey(int keyCode) {
        // Delete and shift are shown but cannot be edited; setImageButtonSrc disables them.
        return (keyCode == Constants.DELETE_KEYCODE || keyCode == Constants.SHIFT_KEYCODE);
    }
}
