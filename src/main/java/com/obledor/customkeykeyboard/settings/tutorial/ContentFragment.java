/*
 * Shows one tutorial page. onCreateView reads a ContentItem and a last-page flag from the fragment
 * arguments, and onViewCreated fills the title, description and image from that item's resource
 * ids. The page button moves the shared ViewPager2 forward one page, or on the last page it
 * finishes the hosting activity. A pro-only label appears when the paid_version resource is false
 * and the item is flagged as a paid feature.
 */
package com.obledor.customkeykeyboard.settings.tutorial;

import android.app.Activity;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.viewpager2.widget.ViewPager2;

import com.bumptech.glide.Glide;
import com.obledor.customkeykeyboard.R;

public final class ContentFragment extends Fragment {

    /**
     * Shared with every page of the same screen. It is null after the no-argument constructor
     * until onViewCreated looks it up.
     */
    private ViewPager2 viewPager;

    private ContentItem content;
    private boolean isLast;

    public ContentFragment() {
    }

    /**
     * The pager is held directly so the button can advance it. A page that Android restores
     * with the no-argument constructor takes its screen's pager in onViewCreated.
     */
    public ContentFragment(ViewPager2 viewPager) {
        this.viewPager = viewPager;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        Bundle arguments = getArguments();

        // The arguments are read here, before onViewCreated runs, so content and isLast are
        // already set when the views are filled.
        content = arguments.getParcelable("content");
        isLast = arguments.getBoolean("is_last", false);

        return inflater.inflate(R.layout.settings_tutorial_content_layout, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        TextView tvTitle = view.findViewById(R.id.tutorial_title);
        TextView tvDescription = view.findViewById(R.id.tutorial_description);
        ImageView imageView = view.findViewById(R.id.tutorial_image);
        Button button = view.findViewById(R.id.tutorial_button);

        tvTitle.setText(content.getTitleResId());
        tvDescription.setText(content.getDescriptionResId());
        Glide.with(this).load(content.getImageResId()).into(imageView);

        if (viewPager == null) {
            viewPager = requireActivity().findViewById(R.id.view_pager);
        }

        // Without a pager the button has nothing to act on, so it is hidden. INVISIBLE rather than
        // GONE keeps its space in the layout.
        if (viewPager != null) {
            if (isLast) {
                button.setText(android.R.string.ok);
                button.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // The click can arrive after the fragment has detached, and getActivity
                        // then returns null.
                        Activity activity = getActivity();
                        if (activity != null) {
                            activity.finish();
                        }
                    }
                });
            } else {
                button.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // Counts from the pager's current item rather than from this page's own
                        // position. For example, from item 2 it moves to item 3.
                        int nextPosition = viewPager.getCurrentItem() + 1;
                        viewPager.setCurrentItem(nextPosition);
                    }
                });
            }
        } else {
            button.setVisibility(View.INVISIBLE);
        }

        // The pro-only label is considered only when this boolean resource is false.
        boolean is_lite = !getResources().getBoolean(R.bool.paid_version);

        if (is_lite && content.isProVersionFeature()) {
            TextView proOnly = view.findViewById(R.id.tutorial_pro_version_only);
            proOnly.setVisibility(View.VISIBLE);
        }
    }
}
