/*
 * Shows the privacy policy: the policy string resource is parsed as HTML by Html.fromHtml, so its
 * markup shows as styled text in the text view. The up arrow in the action bar finishes the
 * activity.
 */
package com.obledor.customkeykeyboard.settings;

import android.os.Bundle;
import android.text.Html;
import android.view.MenuItem;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;

import com.obledor.customkeykeyboard.R;

public class SettingsPrivacyPolicy extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.settings_privacy_policy);
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setDisplayHomeAsUpEnabled(true);
        }

        TextView privacyPolicyTxt = findViewById(R.id.privacy_policy_text);
        // If the layout has no privacy_policy_text view, the text is skipped and the screen still
        // opens.
        if (privacyPolicyTxt != null) {
            privacyPolicyTxt.setText(Html.fromHtml(getString(R.string.settings_privacy_policy_text)));
        }

    }

    @Override
    public boolean onOptionsItemSelected(@NonNull MenuItem item) {
        // Closing on the up arrow returns to whichever screen started this one.
        if (item.getItemId() == android.R.id.home) {
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

}
