/*
 * Entry screen for the keyboard settings, with an up arrow in the action bar. onCreate builds a
 * PermissionManager and, when PermissionManager reports that not all permissions are granted,
 * registers a result callback and asks for them; the granted flag for READ_CONTACTS is saved
 * through KeyMaster. onButtonClick maps the id of the tapped container to one of the settings
 * screens and starts it. onPause calls dismiss on the same manager, so it must exist before the
 * activity can pause.
 */
package com.obledor.customkeykeyboard.settings;

import android.content.Intent;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;

import androidx.activity.result.ActivityResultCallback;
import androidx.annotation.NonNull;
import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;

import com.obledor.customkeykeyboard.R;
import com.obledor.customkeykeyboard.manager.KeyMaster;
import com.obledor.customkeykeyboard.manager.PermissionManager;

import java.util.Map;

public class SettingsMain extends AppCompatActivity {

    private static final String TAG = "SettingsMain";

    private PermissionManager mPermissionManager;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.settings_main_layout);
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setDisplayHomeAsUpEnabled(true);
        }

        // Create the permission manager object.
        mPermissionManager = new PermissionManager(this);
        // Runs after mPermissionManager is assigned, because checkAllPermissions registers the
        // callback on it and asks through it.
        checkAllPermissions();
    }

    @Override
    protected void onPause() {
        // onCreate always runs before onPause and sets mPermissionManager, so no null check is
        // needed here.
        mPermissionManager.dismiss();
        super.onPause();
    }

    @Override
    public boolean onOptionsItemSelected(@NonNull MenuItem item) {
        // The up arrow finishes this activity instead of starting a new one; any other item goes
        // to the default handling.
        if (item.getItemId() == android.R.id.home) {
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    public void onButtonClick(View view) {
        // intent stays null when the id matches no container, so taps on any other view start
        // nothing.
        Intent intent = null;
        int id = view.getId();

        if (id == R.id.language_container) {
            intent = new Intent(this, SettingsLanguage.class);
        } else if (id == R.id.themes_container) {
            intent = new Intent(this, SettingsTheme.class);
        } else if (id == R.id.keyboard_customization_container) {
            intent = new Intent(this, SettingsCustomizeKeys.class);
        } else if (id == R.id.keyboard_size_container) {
            intent = new Intent(this, SettingsKeyboardSize.class);
        } else if (id == R.id.typing_container) {
            intent = new Intent(this, SettingsTyping.class);
        } else if (id == R.id.swiping_container) {
            intent = new Intent(this, SettingsGesture.class);
        } else if (id == R.id.sound_and_vibration_container) {
            intent = new Intent(this, SettingsAudio.class);
        } else if (id == R.id.about_container) {
            intent = new Intent(this, SettingsAbout.class);
        }

        if (intent != null) {
            // setFlags replaces any flags already on the intent with FLAG_ACTIVITY_NEW_TASK for
            // every settings screen started from here.
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            startActivity(intent);
        }
    }

    /*
     * Check all required permission, we'll check Read Contact now.
     * check if the permission has been granted, if not ask the user
     */
    private void checkAllPermissions() {
        // Registration and the request both happen only when a permission is missing; the callback
        // is registered before askAll so the result has a handler.
        if (!PermissionManager.checkAllPermission()) {
            // Create a callback object that will handle the result of the permission request.
            ActivityResultCallback<Map<String, Boolean>> activityResultCallback =
                    new ActivityResultCallback<Map<String, Boolean>>() {
                @Override
                public void onActivityResult(Map<String, Boolean> result) {
                    // The map is keyed by permission name with a granted flag as the value; only
                    // the READ_CONTACTS entry is kept and any other key is ignored.
                    for (String key : result.keySet()) {
                        if (android.Manifest.permission.READ_CONTACTS.equals(key)) {
                            KeyMaster.setReadContacts(result.get(key));
                        }
                    }
                }
            };

            mPermissionManager.registerMultiple(activityResultCallback);
            mPermissionManager.askAll();
        }
    }

}
