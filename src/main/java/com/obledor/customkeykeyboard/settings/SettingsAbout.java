/*
 * An about screen that shows the app's version name and sends taps from its layout to the
 * tutorial, the privacy policy page and the app store. The paid-version flag is read from a
 * boolean resource in onCreate, so the rating handler sees its real value only after onCreate has
 * run. The Up button just finishes the activity.
 */
package com.obledor.customkeykeyboard.settings;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.MenuItem;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;

import com.obledor.customkeykeyboard.R;
import com.obledor.customkeykeyboard.settings.tutorial.SettingsTutorial;

public class SettingsAbout extends AppCompatActivity
{
    private boolean mIsPaidVersion = false;

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.settings_about);

        ActionBar actionBar = this.getSupportActionBar();
        if(actionBar != null) {
            actionBar.setDisplayHomeAsUpEnabled(true);
        }

        mIsPaidVersion = getResources().getBoolean(R.bool.paid_version);

        TextView softwareVersion = (TextView) findViewById(R.id.software_version);
        if(softwareVersion != null) {
            softwareVersion.setText(getSoftwareVersion(this));
        }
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
     * Looks up this app's own package and returns its versionName. If the package manager cannot
     * find the package name, it returns the empty string so the caller still gets text to show.
     */
    public static String getSoftwareVersion(Context context)
    {
        try
        {
            PackageInfo pInfo = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
            return pInfo.versionName;
        }
        catch(PackageManager.NameNotFoundException e)
        {
            return "";
        }
    }

    public void onTutorialClick(View view)
    {
        Intent intent = new Intent(this, SettingsTutorial.class);
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        startActivity(intent);
    }

    public void onPrivacyPolicyClick(View view)
    {
        SettingsUtil.openPrivacyPolicyPage(this);
    }

    public void onRatingClick(View view)
    {
        SettingsUtil.launchAppStore(this, mIsPaidVersion);
    }

    public void onUpgradeClick(View view)
    {
        // Unlike onRatingClick, which passes the resource flag, the upgrade button always passes
        // true.
        SettingsUtil.launchAppStore(this, true);
    }

    private void createDebugInfo()
    {
        String dimension = getResources().getString(R.string.debug_dimension);
        DisplayMetrics displayMetrics = getResources().getDisplayMetrics();
        // Converts the physical screen width to density-independent pixels and truncates the
        // result; for example 1080 px at density 2.625 gives 411 dp.
        int dpWidth = (int) (displayMetrics.widthPixels / displayMetrics.density);

        TextView dimensionText = findViewById(R.id.dimension);
        if(dimensionText != null) {
            dimensionText.setVisibility(View.VISIBLE);
            dimensionText.setText(dimension + ", width " + dpWidth + "dp " + "(" + displayMetrics.densityDpi + "dpi)");
        }
    }
}
