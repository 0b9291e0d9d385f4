/*
 * A tab page fragment that only inflates the layout whose resource id the pager adapter passed
 * under "layout_id", without attaching it to the container.
 */
package com.obledor.customkeykeyboard.settings;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;

public class SettingsCustomKeyListFragment extends Fragment
{
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        final Bundle args = getArguments();
        return inflater.inflate(args.getInt("layout_id", 0), container, false);
    }
}
