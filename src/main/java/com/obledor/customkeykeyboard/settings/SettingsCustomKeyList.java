/*
 * A tabbed picker that assigns a character to one key of a keyboard layout file, identified by the
 * file name, row and column passed as intent extras. Three tabs (letters, symbols and math) each
 * show a fragment that inflates its own layout. Both the pager adapter and the tab mediator take
 * titles and layouts from mTabsData by position. onButtonClick stores the tapped button's text and
 * code through KeyMaster.setKey and closes the activity, which also finishes whenever it stops.
 */
package com.obledor.customkeykeyboard.settings;

import android.os.Bundle;
import android.util.Log;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;

import androidx.annotation.NonNull;
import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.viewpager2.adapter.FragmentStateAdapter;
import androidx.viewpager2.widget.ViewPager2;

import com.google.android.material.tabs.TabLayout;
import com.google.android.material.tabs.TabLayoutMediator;
import com.obledor.customkeykeyboard.R;
import com.obledor.customkeykeyboard.manager.KeyMaster;
import com.obledor.customkeykeyboard.util.Constants;
import com.obledor.customkeykeyboard.util.StringUtil;

import java.util.ArrayList;

public class SettingsCustomKeyList extends AppCompatActivity
{
    private static final String TAG = "SettingsCustomKeyList";

    private ArrayList<TabStructure> mTabsData = new ArrayList<TabStructure>();

    private String mFileName = "";
    private int mRow = -1;
    private int mCol = -1;

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.settings_custom_keys_tab_layout);

        Bundle extras = getIntent().getExtras();
        if(extras != null)
        {
            // Missing extras fall back to "" and -1, which the check below treats as invalid.
            mFileName = extras.getString("file_name", "");
            mRow = extras.getInt("row", -1);
            mCol = extras.getInt("col", -1);
        }

        // finish only schedules the close; the rest of onCreate still runs with the invalid
        // values.
        if(mFileName.isEmpty() || mRow < 0 || mCol < 0)
        {
            Log.e(TAG, "ERROR in parsing bundle extras!");
            this.finish();
        }

        ActionBar actionBar = this.getSupportActionBar();
        if(actionBar != null) {
            actionBar.setDisplayHomeAsUpEnabled(true);
        }

        ContentPagerAdapter contentPagerAdapter = new ContentPagerAdapter(SettingsCustomKeyList.this);
        ViewPager2 viewPager = findViewById(R.id.pager);
        viewPager.setAdapter(contentPagerAdapter);

        // The order here fixes the position used by both the adapter's createFragment and
        // onConfigureTab.
        mTabsData.add(new TabStructure(R.string.settings_kbd_customization_tab_letters, R.layout.settings_custom_keys_letters_tab));
        mTabsData.add(new TabStructure(R.string.settings_kbd_customization_tab_symbols, R.layout.settings_custom_keys_punc_tab));
        mTabsData.add(new TabStructure(R.string.settings_kbd_customization_tab_math, R.layout.settings_custom_keys_math_tab));

        TabLayout tabLayout = findViewById(R.id.tab_layout);
        tabLayout.setTabGravity(TabLayout.GRAVITY_FILL);

        TabLayoutMediator tabLayoutMediator = new TabLayoutMediator(tabLayout, viewPager,
                new TabLayoutMediator.TabConfigurationStrategy() {
                    @Override
                    public void onConfigureTab(@NonNull TabLayout.Tab tab, int position) {
                        final TabStructure data = mTabsData.get(position);
                        tab.setText(data.mTitleResId);
                    }
                });
        tabLayoutMediator.attach();
    }

    @Override
    protected void onStop()
    {
        super.onStop();
        // Finishing on stop means the picker does not stay in the back stack once another screen
        // covers it or the user leaves.
        this.finish();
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
     * Reads the tapped button's label: a single character is converted with StringUtil, "Tab"
     * becomes TAB_KEYCODE, and any other label becomes EMPTY_KEYCODE. So a multi-character label
     * such as "sin" is still saved, with the empty key code and its text.
     */
    public void onButtonClick(View view)
    {
        Button button = (Button) view;
        String buttonText = button.getText().toString();

        int[] codes;

        // Single characters map to their code point; "Tab" is a special case
        if(buttonText.length() == 1)
        {
            codes = StringUtil.convertStringToUnicodeInt(buttonText);
        }
        else if(buttonText.length() > 0 && buttonText.equals("Tab"))
        {
            codes = new int[]{Constants.TAB_KEYCODE};
        }
        else
        {
            codes = new int[]{Constants.EMPTY_KEYCODE};
        }

        // Don't allow for empty value assignment
        if(buttonText.length() >= 1) {
            KeyMaster.setKey(mFileName, mRow, mCol, codes[0], buttonText);
        }

        this.finish();  // concluded, close Activity
    }

    /**
     * Wrapper class to contain the tab title resource ID and layout ID.
     */
    private class TabStructure
    {
        /**
         * Title string resource for the tab, and the layout resource its fragment inflates.
         */
        public final int mTitleResId;
        public final int mLayoutId;

        TabStructure(int titleResId, int layoutId)
        {
            mTitleResId = titleResId;
            mLayoutId = layoutId;
        }
    }

    /**
     * Used for the creation of the ViewPager fragments.
     */
    private class ContentPagerAdapter extends FragmentStateAdapter
    {
        public ContentPagerAdapter(FragmentActivity fragmentActivity)
        {
            super(fragmentActivity);
        }

        @NonNull
        @Override
        public Fragment createFragment(int position)
        {
            Fragment fragment = new SettingsCustomKeyListFragment();
            Bundle args = new Bundle();

            // Positions out of range get a fragment with no arguments set.
            if(position < mTabsData.size())
            {
                final TabStructure data = mTabsData.get(position);
                args.putInt("layout_id", data.mLayoutId);

                fragment.setArguments(args);
            }

            return fragment;
        }

        @Override
        public int getItemCount() {
            // The count follows mTabsData, so adding an entry adds both a page and a tab.
            return mTabsData.size();
        }
    }
}
