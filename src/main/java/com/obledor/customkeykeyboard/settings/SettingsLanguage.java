package com.obledor.customkeykeyboard.settings;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Resources;
import android.os.Bundle;
import android.util.Log;
import android.util.TypedValue;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.ImageButton;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;

import com.obledor.customkeykeyboard.R;
import com.obledor.customkeykeyboard.dictionaryinterface.DictionaryPackManager;
import com.obledor.customkeykeyboard.manager.KeyMaster;
import com.obledor.customkeykeyboard.util.Constants;
import com.obledor.customkeykeyboard.util.CustomDialog;
import com.obledor.customkeykeyboard.util.DialogUtil;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Settings screen that lets the user pick up to two keyboard languages, stored as locale1 and
 * locale2 in KeyMaster, and that starts dictionary installs for languages without a built-in
 * dictionary.
 */
public class SettingsLanguage extends AppCompatActivity {

    private static final String TAG = "SettingsLanguage";
    private int mCheckBoxResId;
    /**
     * Mirrors locale1 and locale2 in order; initResources always puts locale1 first, and the list
     * is meant to hold at most two entries, whose order decides which locale slot each one is
     * saved to.
     */
    private final List<String> mSelectedLanguages = new ArrayList<>();
    private CustomDialog mKeyboardLayoutDialog;
    private CustomDialog mTipsDialog;
    /**
     * Each receiver is keyed by the id of the container that started an install, so one container
     * has at most one live receiver and onDestroy can unregister all that are left.
     */
    private final List<PkgReceiver> mBroadcastReceivers = new ArrayList<>();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.settings_language);
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setDisplayHomeAsUpEnabled(true);
        }

        initResources();
        initLayout(true);
    }

    @Override
    protected void onDestroy() {
        if (mKeyboardLayoutDialog != null) {
            mKeyboardLayoutDialog.dismiss();
            mKeyboardLayoutDialog = null;
        }

        // mTipsDialog is not dismissed here.
        if (!mBroadcastReceivers.isEmpty()) {
            for (PkgReceiver pkgReceiver : mBroadcastReceivers) {
                // Any receivers still waiting for an install are unregistered here so the activity
                // does not leak them.
                unregisterReceiver(pkgReceiver.getReceiver());
            }
        }
        super.onDestroy();
    }

    @Override
    public boolean onOptionsItemSelected(@NonNull MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    public void onCheckBoxContainerClicked(View view) {
        String langStr = (String) view.getTag();
        processSelectedLanguage(view.getId(), langStr, false, false);
    }

    public void onKeyboardLayoutSettingClicked(View view) {
        // The settings button is a sibling of the language label, so the parent holds the language
        // tag. The label is the first child that is a TextView but not a CheckBox, since CheckBox
        // is itself a TextView.
        ViewGroup container = ((ViewGroup)view.getParent());
        String langStr = (String) container.getTag();
        for (int i = 0; i < container.getChildCount(); i++) {
            View childview = container.getChildAt(i);
            if (!(childview instanceof CheckBox) && childview instanceof TextView) {
                if (mKeyboardLayoutDialog != null) {
                    mKeyboardLayoutDialog.dismiss();
                }
                showKbLayoutDialog(langStr, (TextView)childview);
                break;
            }
        }
    }

    public void onUninstallDictionaryClicked(View view) {
        ViewGroup container = ((ViewGroup)view.getParent());
        String langStr = (String) container.getTag();
        registerBroadcastReceiver(langStr, container.getId());
        DictionaryPackManager.launchPlayStoreToInstall(this, langStr);
    }

    private void initResources() {
        // Find the res id in this theme for a specific resource id. Necessary if the checkbox resources
        // are used.
        TypedValue outValue = new TypedValue();
        Resources.Theme theme = getTheme();
        theme.resolveAttribute(android.R.attr.listChoiceIndicatorMultiple, outValue, true);
        mCheckBoxResId = outValue.resourceId;
        String localeStr1 = KeyMaster.getLocaleString(1);
        String localeStr2 = KeyMaster.getLocaleString(2);
        mSelectedLanguages.add(localeStr1);
        if (!localeStr2.isEmpty()) {
            // A locale2 equal to locale1 is cleared in storage and never added to the list, so the
            // same language cannot be counted twice.
            if (localeStr1.equals(localeStr2)) {
                // current locale2 same as locale1, invalidate locale2!
                KeyMaster.setLocale("", 2);
            } else {
                mSelectedLanguages.add(localeStr2);
            }
        }

    }
    
    /**
     * refreshCheckBoxIcon also redraws the checkbox icon; onCreate and the package broadcasts pass true,
     * while user clicks pass false.
     */
    private void initLayout(boolean refreshCheckBoxIcon) {
        String localeStr1 = KeyMaster.getLocaleString(1);
        String localeStr2 = KeyMaster.getLocaleString(2);
        ViewGroup rootContainer = findViewById(R.id.root_container);
        for (int i = 0; i < rootContainer.getChildCount(); i++) {
            View view = rootContainer.getChildAt(i);
            if (view instanceof RelativeLayout) {
                String langStr = (String) view.getTag();
                setContainerContent((RelativeLayout) view, langStr,
                        langStr.equals(localeStr1) || langStr.equals(localeStr2), refreshCheckBoxIcon);
            }
        }
    }

    private void setContainerContent (RelativeLayout parent, String langStr, boolean isChecked, boolean refreshCheckBoxIcon) {
        boolean hasDictionary = isDictionaryAvailable(langStr);
        for (int i = 0; i < parent.getChildCount(); i++) {
            View childView = parent.getChildAt(i);
            // A CheckBox must be checked before TextView because it is a TextView subclass.
            // Without an available dictionary the check state is left unchanged.
            if (childView instanceof CheckBox) {
                CheckBox checkbox = (CheckBox) childView;
                if (refreshCheckBoxIcon) {
                    checkbox.setCompoundDrawablesWithIntrinsicBounds(
                            0,
                            0,
                            (hasDictionary ? mCheckBoxResId : R.drawable.svg_ic_cloud_download),
                            0);
                }
                if (hasDictionary) {
                    checkbox.setChecked(isChecked);
                }
            } else if (childView instanceof TextView) {
                TextView textView = (TextView) childView;
                // Show the kb layout or a download hint depending on dictionary installation status
                if (hasDictionary) {
                    textView.setText(KeyMaster.getKeyboardLayoutString(langStr));
                } else {
                    textView.setText(R.string.settings_language_download);
                }
            } else if (childView instanceof ImageButton) {
                // Buttons with a tag are shown whenever the dictionary is available
                if (childView.getTag() != null) {
                    childView.setVisibility(
                            hasDictionary ? View.VISIBLE : View.GONE);
                // The others only for selected languages with an available dictionary
                } else {
                    childView.setVisibility(
                            (isChecked && hasDictionary) ? View.VISIBLE : View.GONE);
                }
            }
        }

    }

    /**
     * Built-in languages always count as available. Any other language needs its dictionary
     * package to be installed.
     */
    private boolean isDictionaryAvailable(String langStr) {
        boolean isDictionaryAvailable = false;

        // For languages coming with the keyboard
        switch (langStr) {
            case "en_US":
            case "en_GB":
            case "es_ES":
            case "es_MX":
            case "de_DE":
            case "de_CH":
            case "fr_FR":
            case "fr_CA":
            case "fr_CH":
            case "it":
            case "pt_BR":
                isDictionaryAvailable = true;
                break;
            // For languages from the dictionary pack
            default:
                // check if dictionary is installed
                if(DictionaryPackManager.getMainDictionaryFromExtPackage(this,
                        KeyMaster.getLocale(langStr)) != null){
                    isDictionaryAvailable = true;
                }
        }

        return isDictionaryAvailable;
    }

    /**
     * Central toggle. onlyUninstall comes from a package-removed broadcast and only drops the
     * language. Otherwise, a language already in the list is removed unless it is the last one, a
     * language without a dictionary starts an install, and any other language is added.
     */
    private void processSelectedLanguage(int containerId, String langStr, boolean refreshCheckBoxIcon, boolean onlyUninstall) {
        boolean hasDictionary = isDictionaryAvailable(langStr);
        int alreadyExistIndex = -1;

        // Check if the selected language already exits in the list
        for (int i = 0; i < mSelectedLanguages.size(); i++) {
            // The loop does not break, so if the list held a duplicate the last match would be
            // used. initResources avoids this by dropping a locale2 that equals locale1.
            if (langStr.equals(mSelectedLanguages.get(i))) {
                alreadyExistIndex = i;
            }
        }

        // For onlyUninstall case
        if (onlyUninstall) {
            // Remove from the list if the language exists in the list
            if (alreadyExistIndex >= 0) {
                mSelectedLanguages.remove(alreadyExistIndex);
                // Save the language(s) to the locale1 and locale2 stored in default shared preference
                saveKeyMasterLocale();

                // Add the default locale back in the list when the list is empty
                if (mSelectedLanguages.isEmpty()) {
                    mSelectedLanguages.add(KeyMaster.getLocaleString(1));
                }
            }

            // Refresh the screen
            initLayout(refreshCheckBoxIcon);
        }

        // Skip for onlyUninstall==true
        else {
            // If the language already exits in the list, but it's NOT the only locale in the list
            if (alreadyExistIndex >= 0) {
                // The last remaining language cannot be unchecked, so at least one locale stays
                // set.
                if (mSelectedLanguages.size() > 1) {
                    // Remove from the list
                    mSelectedLanguages.remove(alreadyExistIndex);
                    // Save the language(s) to the locale1 and locale2 stored in default shared preference
                    saveKeyMasterLocale();
                    // Refresh the screen
                    initLayout(refreshCheckBoxIcon);
                }
            }

            // Check dic availability if dictionary is not available, open play store
            else if (!hasDictionary) {
                // Register Broadcast receiver
                registerBroadcastReceiver(langStr, containerId);
                DictionaryPackManager.launchPlayStoreToInstall(this, langStr);
            }

            // Handle the normal case when a language is added
            else {
                // Limit the max languages that can be selected to two
                if (mSelectedLanguages.size() < Constants.MAX_LANGUAGES_ALLOWED) {
                    mSelectedLanguages.add(langStr);
                } else {
                    // With two languages already chosen, the second slot is replaced and locale1
                    // is kept. For example, [en_US, de_DE] plus fr_FR gives [en_US, fr_FR].
                    mSelectedLanguages.remove(mSelectedLanguages.size() - 1);
                    mSelectedLanguages.add(langStr);
                }
                // Save the language(s) to the locale1 and locale2 stored in default shared preference
                saveKeyMasterLocale();
                // Refresh the screen
                initLayout(refreshCheckBoxIcon);
            }
        }
    }

    /**
     * Writes list entry i to locale slot i+1 and clears any slot past the end of the list. For
     * example, [it] sets locale1 to "it" and locale2 to "".
     */
    private void saveKeyMasterLocale() {
        // Iterate over each locale
        for (int i = 0; i < Constants.MAX_LANGUAGES_ALLOWED; i++) {
            // Check if there are languages remaining in the list
            if (mSelectedLanguages.size() > i) {
                // Update the locale with the language from the list
                KeyMaster.setLocale(mSelectedLanguages.get(i), i + 1);
            } else {
                // Clear the locale by setting it to an empty string
                KeyMaster.setLocale("", i + 1);
            }
        }
    }

    /**
     * Listens for install or removal of the dictionary package for langStr. It first drops any
     * older receiver for the same container, so repeated taps do not stack up receivers.
     */
    private void registerBroadcastReceiver(final String langStr, final int containerId) {
        // Get the specific package name for the dictionary corresponding to the language string.
        String dictionaryPackageName = DictionaryPackManager.getPackageName(langStr);

        // Unregister any existing BroadcastReceiver associated with the container ID.
        unRegisterBroadcastReceiver(containerId);

        // Create an IntentFilter to specify the types of Intents the BroadcastReceiver will listen for.
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction(Intent.ACTION_PACKAGE_ADDED);      // Added a new package.
        intentFilter.addAction(Intent.ACTION_PACKAGE_REMOVED);    // Removed an existing package.
        intentFilter.addAction(Intent.ACTION_PACKAGE_REPLACED);   // Replaced an existing package.

        // Set the data scheme for packages to ensure the intents apply to package operations.
        intentFilter.addDataScheme("package");

        // Create a new BroadcastReceiver instance to handle the package events.
        BroadcastReceiver receiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                // Retrieve the package specific part (name) from the Intent data.
                String packageName = intent.getData().getEncodedSchemeSpecificPart();

                // Check if the received package name matches the specified filter.
                if (!dictionaryPackageName.equals(packageName)) {
                    return;
                }

                // Get the action from the intent to determine what event occurred.
                String action = intent.getAction();
                switch (action) {
                    case Intent.ACTION_PACKAGE_REMOVED:
                        // Log for debugging purposes and unregister the receiver.
                        Log.d(TAG, "Package removed: " + packageName);
                        // Unregistering before reprocessing keeps this receiver from handling a
                        // later event again. ACTION_PACKAGE_REPLACED passes the filter but matches
                        // neither case, so the receiver stays registered.
                        unRegisterBroadcastReceiver(containerId);
                        processSelectedLanguage(containerId, langStr, true, true);
                        break;

                    case Intent.ACTION_PACKAGE_ADDED:
                        // Log for debugging purposes and unregister the receiver.
                        Log.d(TAG, "Package installed: " + packageName);
                        unRegisterBroadcastReceiver(containerId);
                        // With onlyUninstall set to false, the language is added because its
                        // dictionary is now found. refreshCheckBoxIcon set to true swaps the cloud icon
                        // for a checkbox.
                        processSelectedLanguage(containerId, langStr, true, false);
                        break;
                }
            }
        };

        // Register the newly created BroadcastReceiver with the IntentFilter.
        registerReceiver(receiver, intentFilter);

        // Add the BroadcastReceiver instance to the list for tracking purposes.
        mBroadcastReceivers.add(new PkgReceiver(receiver, containerId));
    }

    private void unRegisterBroadcastReceiver(int containerId) {
        // Iterate through the list of currently registered BroadcastReceivers.
        for (PkgReceiver pkgReceiver : mBroadcastReceivers) {
            // Check if the ID of the current BroadcastReceiver matches the specified containerId.
            if (pkgReceiver.getContainerId() == containerId) {
                // If a match is found, unregister the BroadcastReceiver.
                unregisterReceiver(pkgReceiver.getReceiver());

                // Remove the unregistered BroadcastReceiver from the tracking list.
                mBroadcastReceivers.remove(pkgReceiver);

                // Break out of the loop since the desired receiver has been found and processed.
                break;
            }
        }
    }

    private class PkgReceiver {
        private final BroadcastReceiver receiver;
        private final int containerId;

        PkgReceiver(BroadcastReceiver receiver, int containerId) {
            this.receiver = receiver;
            this.containerId = containerId;
        }

        public BroadcastReceiver getReceiver() {
            return this.receiver;
        }

        public int getContainerId() {
            return this.containerId;
        }
    }

    private void showKbLayoutDialog(String langStr, TextView tv) {
        // Map the current kb layout string to select a line as checked
        List<String> choices = getKeyboardLayoutArrayText(langStr);
        // If the stored layout is not among the choices, the first entry is preselected.
        int currKbLayoutPosition = mapKbLayoutStrToPosition(choices, KeyMaster.getKeyboardLayoutString(langStr));
        mKeyboardLayoutDialog = DialogUtil.createListViewDialog(this, R.string.settings_language_kb_layouts_title,
                choices , currKbLayoutPosition, new CustomDialog.OnLvItemClickListener() {
                    @Override
                    public void onItemClick(final int pos) {
                        // If clicked one is different from the current one
                        if (pos != currKbLayoutPosition) {
                            // Set the text view in setting page
                            tv.setText(choices.get(pos));
                            // Store it to share preference
                            KeyMaster.setKeyboardLayout(langStr, choices.get(pos));
                            // Close the dialog
                            mKeyboardLayoutDialog.dismiss();
                        }

                    }
                });
        mKeyboardLayoutDialog.show();
    }


    /**
     * Starts from the common layout list and inserts language-specific layouts at fixed positions,
     * so positions depend on the language. ru_RU replaces the whole list.
     */
    private List<String> getKeyboardLayoutArrayText(String langStr) {
        List<String> list = new ArrayList<>(Arrays.asList(this.getResources().getStringArray(R.array.settings_language_common_kb_layouts)));
        // Some languages uses different QWERTY keyboard layout or other layouts
        switch (langStr) {
            case "en_US":
            case "en_GB":
            case "fr_FR":
            case "fr_CA":
            case "fr_CH":
                list.add(1, this.getResources().getString(R.string.keyboard_layout_QWERTY_apos));
                list.add(this.getResources().getString(R.string.keyboard_layout_Alphabetic));
                break;

            case "it":
                list.add(1, this.getResources().getString(R.string.keyboard_layout_QWERTY_apos));
                break;

            case "es_ES":
            case "es_MX":
                list.add(1, this.getResources().getString(R.string.keyboard_layout_QWERTY_tilde));
                list.add(this.getResources().getString(R.string.keyboard_layout_Alphabetic));
                break;

            case "de_DE":
            case "de_CH":
                list.add(2, this.getResources().getString(R.string.keyboard_layout_QWERTZ_german));
                break;

            case "da_DK":
            case "nb_NO":
                list.add(1, this.getResources().getString(R.string.keyboard_layout_QWERTY_danish));
                break;

            case "sv_SE":
            case "fi_FI":
                list.add(1, this.getResources().getString(R.string.keyboard_layout_QWERTY_swedish));
                break;

            case "pt_BR":
            case "pt_PT":
                list.add(1,this.getResources().getString(R.string.keyboard_layout_QWERTY_tilde));
                break;

            case "ru_RU":
                list.clear();
                list.add(this.getResources().getString(R.string.keyboard_layout_NUYKEH));
                list.add(this.getResources().getString(R.string.keyboard_layout_NUYKEH_compact));
                list.add(this.getResources().getString(R.string.keyboard_layout_RBEPT));
                list.add(this.getResources().getString(R.string.keyboard_layout_RBEPT_compact));
                list.add(this.getResources().getString(R.string.keyboard_layout_RWEPT));
                break;

            default:
                break;
        }
        return list;
    }

    private int mapKbLayoutStrToPosition(List<String> list, String currkbLayoutStr) {
        for (int i = 0; i < list.size(); i++) {
            if (list.get(i).equals(currkbLayoutStr)) {
                return i;
            }
        }

        return 0;
    }




}
