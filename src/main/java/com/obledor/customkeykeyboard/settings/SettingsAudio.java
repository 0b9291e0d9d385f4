/*
 * An audio settings screen that lets the user switch typing sound and vibration on or off, set
 * volume and vibration length with seek bars, and pick a sound effect type from a list dialog.
 * onCreate looks up the views first, then fills them from the stored KeyMaster values, attaches
 * the seek bar listeners and finally builds the PermissionManager. onPause dismisses that manager,
 * so onCreate must complete before the activity pauses. Changes are written through SoundManager,
 * which also plays or vibrates a sample after each seek bar drag. Turning vibration on asks for
 * the VIBRATE permission when it is missing, and the result callback then sets the checkbox,
 * stored setting and controls together.
 */
package com.obledor.customkeykeyboard.settings;

import android.Manifest;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;
import android.widget.CheckBox;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.activity.result.ActivityResultCallback;
import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;

import com.obledor.customkeykeyboard.R;
import com.obledor.customkeykeyboard.manager.KeyMaster;
import com.obledor.customkeykeyboard.manager.PermissionManager;
import com.obledor.customkeykeyboard.manager.SoundManager;
import com.obledor.customkeykeyboard.util.CustomDialog;
import com.obledor.customkeykeyboard.util.DialogUtil;

import java.util.ArrayList;
import java.util.Arrays;

public class SettingsAudio extends AppCompatActivity
{
    private static final String TAG = "SettingsAudio";

    private String[] mSoundEffectTypes;
    private TextView mVolumeTitle;
    private TextView mVolumeValue;
    private SeekBar mVolumeController;
    private TextView mVibrationTitle;
    private TextView mVibrationValue;
    private SeekBar mVibrationController;
    private TextView mSoundEffectType;

    /**
     * Holds the open sound type dialog, or null; it is kept so that onPause and a repeated tap can
     * dismiss it.
     */
    private CustomDialog mTypingSoundSelectionDialog;

    private PermissionManager mPermissionManager;

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.settings_audio);

        ActionBar actionBar = this.getSupportActionBar();
        if(actionBar != null) {
            actionBar.setDisplayHomeAsUpEnabled(true);
        }

        mSoundEffectTypes = getResources().getStringArray(R.array.settings_sound_effect_types);

        mVolumeTitle = findViewById(R.id.volume_title);
        mVolumeValue = findViewById(R.id.volume_value);
        mVolumeController = findViewById(R.id.volume_control);
        mVibrationTitle = findViewById(R.id.vibration_title);
        mVibrationValue = findViewById(R.id.vibration_value);
        mVibrationController = findViewById(R.id.vibration_control);
        // These lookups must come before the setInitial calls below, which change the alpha and
        // enabled state of these views.
        mSoundEffectType = findViewById(R.id.sound_effect_type);

        setInitialAudioSettings();
        setInitialVibrationSettings();

        setVolumeControlListener();
        setVibrationControlListener();

        setSoundEffectTypeText();

        setupPermissionManager();
    }

    @Override
    protected void onPause()
    {
        // Dismissing the dialog and clearing the field here means no dialog stays attached after
        // the activity leaves the foreground.
        if(mTypingSoundSelectionDialog != null) {
            mTypingSoundSelectionDialog.dismiss();
            mTypingSoundSelectionDialog = null;
        }

        mPermissionManager.dismiss();

        super.onPause();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem menuItem)
    {
        if(menuItem.getItemId() == android.R.id.home) {
            this.finish();
            return true;
        }

        return super.onOptionsItemSelected(menuItem);
    }

    /**
     * Shared click handler for both checkboxes, told apart by view id. The checkbox has already
     * toggled when this runs, so isChecked is the new value.
     */
    public void onCheckboxClicked(View view)
    {
        boolean isChecked = ((CheckBox)view).isChecked();
        int viewId = view.getId();

        if(viewId == R.id.enable_audio)
        {
            SoundManager.get().setAudioEnable(isChecked);
            showAudioVolumeController(isChecked);
        }
        else if(viewId == R.id.enable_vibration)
        {
            if(isChecked)
            {
                boolean hasPrivilege = checkVibrationPermission();
                if(hasPrivilege)
                {
                    SoundManager.get().setVibrationEnable(true);
                    showVibrationController(true);
                }
                else
                {
                    // The setting is not saved here. The permission callback in
                    // setupPermissionManager sets the checkbox, setting and controls to the
                    // result.
                    requestVibrationPermission();
                }
            }
            else
            {
                SoundManager.get().setVibrationEnable(false);
                showVibrationController(false);
            }
        }
    }

    public void onSoundTypeContainerClicked(View view)
    {
        // Any earlier dialog is dismissed before the field is overwritten, so the old one is not
        // left open behind the new one.
        if(mTypingSoundSelectionDialog != null) {
            mTypingSoundSelectionDialog.dismiss();
        }
        showTypingSoundSelectionDialog();
    }

    /**
     * Shows a dialog to select the typing sound effect type.
     */
    private void showTypingSoundSelectionDialog()
    {
        // Captured once, so the listener compares against the type that was current when the
        // dialog opened.
        final int currSoundType = KeyMaster.getSoundEffectType();

        // List entries for the dialog
        ArrayList<String> items = new ArrayList<String>(Arrays.asList(getResources().getStringArray(R.array.settings_sound_effect_types)));

        CustomDialog.OnLvItemClickListener listener = new CustomDialog.OnLvItemClickListener() {
            @Override
            public void onItemClick(int position) {
                // Tapping the already selected entry does nothing and leaves the dialog open. Any
                // other position indexes mSoundEffectTypes directly, which works because the list
                // items come from the same array resource.
                if(position != currSoundType)
                {
                    mSoundEffectType.setText(mSoundEffectTypes[position]);
                    KeyMaster.setSoundEffectType(position);
                    SoundManager.get().loadAudioFiles();
                    mTypingSoundSelectionDialog.dismiss();
                }
            }
        };

        mTypingSoundSelectionDialog = DialogUtil.createListViewDialog(this, R.string.settings_sound_type_dialog_title, items, currSoundType, listener);
        mTypingSoundSelectionDialog.show();
    }

    private void setInitialAudioSettings()
    {
        CheckBox enableAudioCheckBox = findViewById(R.id.enable_audio);
        if(enableAudioCheckBox == null) {
            // Without the checkbox, the method returns before the volume label is filled in.
            return;
        }

        // Only the disabled case dims the controls; when enabled, they keep their state from the
        // layout.
        boolean isEnabled = KeyMaster.getAudioEnable();
        if(isEnabled) {
            enableAudioCheckBox.setChecked(true);
        }
        else {
            enableAudioCheckBox.setChecked(false);
            showAudioVolumeController(false);
        }

        float currVolumeValue = KeyMaster.getAudioVolume();
        setAudioVolumeValue(currVolumeValue);
    }

    private void showAudioVolumeController(boolean isEnabled)
    {
        if(isEnabled) {
            mVolumeTitle.setAlpha(1.0f);
            mVolumeValue.setAlpha(1.0f);
            mVolumeController.setEnabled(true);
        }
        else {
            mVolumeTitle.setAlpha(0.5f);
            mVolumeValue.setAlpha(0.5f);
            mVolumeController.setEnabled(false);
        }
    }

    private void setAudioVolumeValue(float volume)
    {
        // Converts the fractional volume to a whole percentage by truncation, so 0.5 shows "50%"
        // and 0.289 shows "28%".
        String text = Integer.toString((int)(volume * 100.0f)) + "%";
        mVolumeValue.setText(text);
    }

    private void setInitialVibrationSettings()
    {
        CheckBox enableVibrationCheckBox = findViewById(R.id.enable_vibration);
        if(enableVibrationCheckBox == null) {
            return;
        }

        // With no vibrator, the checkbox is unchecked and made unclickable, and the method returns
        // before the duration label is set.
        if(!SoundManager.get().hasVibrator())
        {
            // Force checkbox disable, the device has no vibrator
            enableVibrationCheckBox.setChecked(false);
            enableVibrationCheckBox.setEnabled(false);
            showVibrationController(false);
            return;
        }

        if(KeyMaster.getVibrationEnable() && checkVibrationPermission())
        {
            // The user has set the feature to on and has already granted permission
            enableVibrationCheckBox.setChecked(true);
        }
        else
        {
            // Feature off or permission missing: show as disabled
            enableVibrationCheckBox.setChecked(false);
            showVibrationController(false);
        }

        int currVibrationValue = KeyMaster.getVibrationDuration();
        setVibrationDurationValue(currVibrationValue);
    }

    private void showVibrationController(boolean isEnabled)
    {
        if(isEnabled) {
            mVibrationTitle.setAlpha(1.0f);
            mVibrationValue.setAlpha(1.0f);
            mVibrationController.setEnabled(true);
        }
        else {
            mVibrationTitle.setAlpha(0.5f);
            mVibrationValue.setAlpha(0.5f);
            mVibrationController.setEnabled(false);
        }
    }

    private void setVibrationDurationValue(int msec)
    {
        String text = msec + "ms";
        mVibrationValue.setText(text);
    }

    /**
     * Saves the adjustment of the AudioVolumeProgressBar to its setting.
     */
    private void setVolumeControlListener()
    {
        // The initial progress is set before the listener is attached, so this programmatic change
        // does not reach onProgressChanged. A volume of 0.5 becomes progress 50.
        float currValue = KeyMaster.getAudioVolume();
        mVolumeController.setProgress((int)(currValue * 100));

        mVolumeController.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            // Holds the latest progress, or -1 until the bar has moved at least once; it is not
            // reset after a drag.
            int progressChanged = -1;

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
            }

            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                progressChanged = progress;
            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar)
            {
                // The value is saved, shown and sampled only when the touch ends, not on every
                // progress step.
                if(progressChanged >= 0)
                {
                    float newValue = (float) progressChanged / 100;
                    setAudioVolumeValue(newValue);

                    SoundManager.get().setSoundVolume(newValue);

                    // Play a sample!
                    SoundManager.get().play();
                }
            }
        });
    }

    /**
     * Saves the adjustment of the Vibration ProgressBar to its setting.
     */
    private void setVibrationControlListener()
    {
        int currValue = KeyMaster.getVibrationDuration();
        // Seek bar steps of 5 ms, starting at 5 ms
        int controllerVal = (currValue - 5) / 5;
        mVibrationController.setProgress(controllerVal);

        mVibrationController.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            int progressChanged = -1;

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
            }

            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                // Progress p maps to 5 + 5p ms, so progress 0 is 5 ms and progress 5 is 30 ms.
                // After any change the value is at least 5, so the check below only rules out the
                // -1 start value.
                progressChanged = 5 + (progress * 5); // MS
            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar)
            {
                if(progressChanged >= 0)
                {
                    setVibrationDurationValue(progressChanged);
                    SoundManager.get().setVibrationDuration((progressChanged));

                    // Vibrate a sample
                    SoundManager.get().vibrate();
                }
            }
        });
    }

    private void setSoundEffectTypeText()
    {
        int index = KeyMaster.getSoundEffectType();

        String effectType = "";
        // Indices 0 to 3 map directly, and any other stored value, including negatives, falls to
        // entry 4, so the array resource needs at least five entries.
        if(index == 0) {
            effectType = mSoundEffectTypes[0];
        }
        else if(index == 1) {
            effectType = mSoundEffectTypes[1];
        }
        else if(index == 2) {
            effectType = mSoundEffectTypes[2];
        }
        else if(index == 3) {
            effectType = mSoundEffectTypes[3];
        }
        else {
            effectType = mSoundEffectTypes[4];
        }

        mSoundEffectType.setText(effectType);
    }

    private void setupPermissionManager()
    {
        ActivityResultCallback<Boolean> callback = new ActivityResultCallback<Boolean>() {
            @Override
            public void onActivityResult(Boolean isGranted)
            {
                // On grant, the checkbox, stored setting and controls are all turned on; on denial
                // they are all turned off, which undoes the tick from the click.
                CheckBox enableVibrationCheckBox = findViewById(R.id.enable_vibration);
                if(enableVibrationCheckBox != null)
                {
                    enableVibrationCheckBox.setChecked(isGranted);
                    SoundManager.get().setVibrationEnable(isGranted);
                    showVibrationController(isGranted);
                }
            }
        };

        // Created and registered in onCreate; onPause relies on this field being set.
        mPermissionManager = new PermissionManager(this);
        mPermissionManager.register(callback);
    }

    private boolean checkVibrationPermission()
    {
        if(PermissionManager.checkPermission(Manifest.permission.VIBRATE)) {
            return true;
        }
        else {
            return false;
        }
    }

    private void requestVibrationPermission()
    {
        // When showPermissionRationale returns false, the post-denial rationale is shown in place
        // of a request; only a true result leads to ask.
        if(!mPermissionManager.showPermissionRationale(Manifest.permission.VIBRATE)) {
            mPermissionManager.showPostDenialRationale(Manifest.permission.VIBRATE);
        }
        else {
            mPermissionManager.ask(Manifest.permission.VIBRATE);
        }
    }
}
