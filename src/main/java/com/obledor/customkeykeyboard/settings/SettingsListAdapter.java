/*
 * Renders a list of strings as rows built from listview_item_view, each showing the item text and
 * a checkbox. A single selected position is kept: it is given to the constructor and replaced by
 * updateSelection, and getView checks only the row at that position. updateSelection just stores
 * the number, so rows already on screen keep their old checkbox state until getView draws them
 * again.
 */
package com.obledor.customkeykeyboard.settings;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.TextView;

import androidx.annotation.NonNull;

import com.obledor.customkeykeyboard.R;

import java.util.List;

public class SettingsListAdapter extends ArrayAdapter<String> {

    @NonNull
    private static final String TAG = "SettingsListAdapter";

    @NonNull
    private final LayoutInflater mInflater;

    private int mSelectedPosition;

    public SettingsListAdapter(@NonNull Context context, final List<String> data, int currentSelectedItemPosition) {
        super(context, R.layout.listview_item_view, data);
        this.mInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        this.mSelectedPosition = currentSelectedItemPosition;
    }

    @Override
    public View getView(int position, View view, ViewGroup parent) {
        // A recycled row from the list is reused; otherwise a new one is inflated with
        // attachToRoot false so the parent list attaches it.
        if (view == null) {
            view = mInflater.inflate(R.layout.listview_item_view, parent, false);
        }

        // With a selection of 2, only row 2 is checked and rows 0, 1 and 3 are cleared; a value
        // such as -1 leaves every row unchecked.
        String item = getItem(position);
        ((TextView)view.findViewById(R.id.name)).setText(item);
        ((CheckBox)view.findViewById(R.id.select_button)).setChecked(mSelectedPosition == position);

        return view;
    }

    public void updateSelection(int position) {
        this.mSelectedPosition = position;
    }

}
