/*
 * Wraps a platform AlertDialog around a view inflated from one template, and fills in a title, a
 * message, an optional single-choice list and up to three buttons from the settings the nested
 * Builder gathers. The Builder only records values. build() passes the Builder to the private
 * constructor, which runs setupLayout to configure the views and then creates the AlertDialog
 * around them. setupLayout only ever makes views visible, so a view with no setting keeps the
 * visibility the template gives it. A shown button with no listener of its own closes the dialog,
 * as does the close icon. After creation, setTitle and setMessage change the same inflated view
 * tree in place.
 */
package com.obledor.customkeykeyboard.util;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.content.Context;
import android.content.res.Resources;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import androidx.annotation.NonNull;

import com.obledor.customkeykeyboard.R;
import com.obledor.customkeykeyboard.settings.SettingsListAdapter;

import java.util.List;

public class CustomDialog {

    /**
     * Builder pattern
     */
    public static class Builder {
        /**
         * Used to resolve string resources, to inflate the template and to create the AlertDialog.
         */
        private final Context context;
        /**
         * Zero, the int default, means no title, because setupLayout only applies ids greater than
         * zero; the three button ids below follow the same rule.
         */
        private int titleTextResId;
        /**
         * Filled by either messageText overload, so whichever call comes last wins; a null or
         * empty value leaves the message container untouched.
         */
        private String messageText;
        /**
         * When true, setupLayout fills only the stacked confirm and deny pair, and the
         * side-by-side buttons and the third button are not configured.
         */
        private boolean isStacked;
        private int confirmTextResId;
        private int denyTextResId;
        private int thirdTextResId;

        /**
         * Null means the matching button just closes the dialog; a listener set here replaces
         * that, so it must dismiss the dialog itself if closing is wanted.
         */
        private View.OnClickListener confirmListener;
        private View.OnClickListener denyListener;
        private View.OnClickListener thirdListener;

        /**
         * Null or empty means setupLayout shows no list.
         */
        private List<String> choices;
        /**
         * -1 means nothing is preselected; the value goes to the adapter as given, but only values
         * of zero or more scroll the list.
         */
        private int selectedPosition = -1;
        private OnLvItemClickListener listViewListener;
        /**
         * While false, populateListView removes the list's divider.
         */
        private boolean showListViewDivider = false;

        public Builder(@NonNull Context context) {
            this.context = context;
        }

        public Builder stacked() {
            this.isStacked = true;
            return this;
        }

        public Builder titleText(int resId) {
            this.titleTextResId = resId;
            return this;
        }

        public Builder messageText(String text) {
            this.messageText = text;
            return this;
        }

        /**
         * An id of zero or less is ignored and keeps any message set earlier; a valid id is
         * resolved now with the builder's context.
         */
        public Builder messageText(int resId) {
            if (resId > 0) {
                this.messageText = context.getString(resId);
            }
            return this;
        }

        public Builder choices(List<String> choices) {
            this.choices = choices;
            return this;
        }

        public Builder selectedPosition(int selectedPosition) {
            this.selectedPosition = selectedPosition;
            return this;
        }

        public Builder showListViewDivider() {
            this.showListViewDivider = true;
            return this;
        }

        public Builder confirmText(int resId) {
            this.confirmTextResId = resId;
            return this;
        }

        public Builder denyText(int resId) {
            this.denyTextResId = resId;
            return this;
        }

        public Builder thirdText(int resId) {
            this.thirdTextResId = resId;
            return this;
        }

        public Builder confirmListener(View.OnClickListener listener) {
            this.confirmListener = listener;
            return this;
        }

        public Builder denyListener(View.OnClickListener listener) {
            this.denyListener = listener;
            return this;
        }

        public Builder thirdListener(View.OnClickListener listener) {
            this.thirdListener = listener;
            return this;
        }

        // Listener notified when a ListView item is clicked
        public Builder listViewListener(OnLvItemClickListener listener) {
            this.listViewListener = listener;
            return this;
        }

        /**
         * Each call inflates a new view tree and creates a new AlertDialog, so one Builder can
         * produce several independent dialogs.
         */
        public CustomDialog build() {
            return new CustomDialog(this);
        }
    }

    /**
     * Receives the tapped row's position after the adapter's selection has already been updated.
     */
    public interface OnLvItemClickListener {
        void onItemClick(int position);
    }

    /**
     * Assigned only after setupLayout returns; the click handlers created there read it when
     * clicked, not when created, so it is set by then.
     */
    private final AlertDialog mDialog;
    /**
     * Root of the inflated template, kept so setTitle and setMessage can find its views after
     * construction.
     */
    private final ViewGroup mParent;

    private CustomDialog(@NonNull Builder builder) {
        // Set up the layout's contents from the builder
        this.mParent = setupLayout(builder);

        // Build the actual dialog itself
        this.mDialog = new AlertDialog.Builder(builder.context)
                .setView(mParent)
                .setCancelable(true)
                .create();
        // The back button still cancels the dialog, but a tap outside it does not.
        this.mDialog.setCanceledOnTouchOutside(false);
    }

    public void show() {
        mDialog.show();
    }

    public void dismiss() {
        mDialog.dismiss();
    }

    // Call after CustomDialog has been shown to replace its last saved title
    public void setTitle(int resId) {
        // The view is looked up on each call, and nothing happens if the template has no such
        // view.
        TextView titleTextView = mParent.findViewById(R.id.title_text);
        if (titleTextView != null) {
            titleTextView.setText(resId);
            titleTextView.setVisibility(View.VISIBLE);
        }
    }

    // Call after CustomDialog has been shown to replace its last saved message
    public void setMessage(int resId) {
        TextView messageTextView = mParent.findViewById(R.id.message_text);
        if (messageTextView != null) {
            messageTextView.setText(resId);
            messageTextView.setVisibility(View.VISIBLE);
            // The container has to be shown too, because the builder leaves it in its template
            // state when no message was given.
            mParent.findViewById(R.id.message_text_container).setVisibility(View.VISIBLE);
        }
    }

    // Call after CustomDialog has been shown to replace its last saved message
    public void setMessage(String text) {
        // Same steps as the resource overload; unlike the builder path, a null or empty string
        // still makes the message area visible.
        TextView messageTextView = mParent.findViewById(R.id.message_text);
        if (messageTextView != null) {
            messageTextView.setText(text);
            messageTextView.setVisibility(View.VISIBLE);
            mParent.findViewById(R.id.message_text_container).setVisibility(View.VISIBLE);
        }
    }

    /**
     * Inflates the template, looks up every view once, then sets title, message, list, close icon
     * and buttons in that order, and returns the root for the constructor to wrap.
     */
    private ViewGroup setupLayout(@NonNull Builder builder) {
        Resources res = builder.context.getResources();

        // No parent view is passed because the view is handed to the AlertDialog afterwards; the
        // lint warning about this is suppressed.
        @SuppressLint("InflateParams")
        ViewGroup parent = (ViewGroup) LayoutInflater.from(builder.context)
                .inflate(R.layout.custom_dialog_template, null);

        TextView titleText = parent.findViewById(R.id.title_text);
        TextView messageText = parent.findViewById(R.id.message_text);
        ViewGroup messageTextContainer = parent.findViewById(R.id.message_text_container);

        ListView listView = parent.findViewById(R.id.list_view);

        View closeIcon = parent.findViewById(R.id.close_icon);

        Button confirmButton = parent.findViewById(R.id.confirm_button);
        Button denyButton = parent.findViewById(R.id.deny_button);
        Button thirdButton = parent.findViewById(R.id.third_button);

        View stackedButtonContainer = parent.findViewById(R.id.stacked_view);
        Button confirmButtonStacked = parent.findViewById(R.id.confirm_button_stacked);
        Button denyButtonStacked = parent.findViewById(R.id.deny_button_stacked);

        // Set title
        if (builder.titleTextResId > 0) {
            // An id of zero or less leaves the title in its template state.
            titleText.setText(res.getString(builder.titleTextResId));
            titleText.setVisibility(View.VISIBLE);
        }

        // Set message
        if (!TextUtils.isEmpty(builder.messageText)) {
            // Only the container is made visible here, and the TextView keeps its template
            // visibility; setMessage sets both.
            messageText.setText(builder.messageText);
            // Show the message container
            messageTextContainer.setVisibility(View.VISIBLE);
        }

        // Set up ListView
        if (builder.choices != null && !builder.choices.isEmpty()) {
            // Set up the ListView
            populateListView(builder, listView);
            // The list is filled before it is made visible.
            listView.setVisibility(View.VISIBLE);
            // If ListView is the non-TextView content of the dialog, change the layout mode of the message TextView
            if (!TextUtils.isEmpty(builder.messageText)) {
                // Replaces the container's layout params with full width, wrap-content height and
                // a weight of 0, so the container takes no share of the leftover space in its
                // LinearLayout parent.
                LinearLayout.LayoutParams param = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT, 0);
                messageTextContainer.setLayoutParams(param);
            }
        }

        // Set up close icon listener
        closeIcon.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // mDialog is read at click time, so it is already assigned even though this
                // listener is created inside the constructor.
                mDialog.dismiss();
            }
        });

        // Set up confirm, deny and third button
        if (builder.isStacked) {
            // 2 stacked buttons
            // Set confirm button
            if (builder.confirmTextResId > 0) {
                // A custom listener replaces closing entirely, as it does for every button here.
                confirmButtonStacked.setText(res.getString(builder.confirmTextResId));
                confirmButtonStacked.setVisibility(View.VISIBLE);
                if (builder.confirmListener != null) {
                    confirmButtonStacked.setOnClickListener(builder.confirmListener);
                }
                else {
                    confirmButtonStacked.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            mDialog.dismiss();
                        }
                    });
                }
            }

            // Set deny button
            if (builder.denyTextResId > 0) {
                // An id of zero or less leaves the stacked deny button in its template state.
                denyButtonStacked.setText(res.getString(builder.denyTextResId));
                denyButtonStacked.setVisibility(View.VISIBLE);
                if (builder.denyListener != null) {
                    denyButtonStacked.setOnClickListener(builder.denyListener);
                }
                else {
                    denyButtonStacked.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            mDialog.dismiss();
                        }
                    });
                }
            }

            // No third button
            stackedButtonContainer.setVisibility(View.VISIBLE);
        }
        else {
            // Set confirm button
            if (builder.confirmTextResId > 0) {
                // The side-by-side buttons follow the same rule: each is shown only for an id
                // above zero and closes the dialog unless a listener was supplied.
                confirmButton.setText(res.getString(builder.confirmTextResId));
                confirmButton.setVisibility(View.VISIBLE);
                if (builder.confirmListener != null) {
                    confirmButton.setOnClickListener(builder.confirmListener);
                }
                else {
                    confirmButton.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            mDialog.dismiss();
                        }
                    });
                }
            }

            // Set deny button
            if (builder.denyTextResId > 0) {
                denyButton.setText(res.getString(builder.denyTextResId));
                denyButton.setVisibility(View.VISIBLE);
                if (builder.denyListener != null) {
                    denyButton.setOnClickListener(builder.denyListener);
                }
                else {
                    denyButton.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            mDialog.dismiss();
                        }
                    });
                }
            }

            // Set third button
            if (builder.thirdTextResId > 0) {
                // Only this branch sets up the third button, so thirdTextResId and thirdListener
                // have no effect on a stacked dialog.
                thirdButton.setText(res.getString(builder.thirdTextResId));
                thirdButton.setVisibility(View.VISIBLE);
                if (builder.thirdListener != null) {
                    thirdButton.setOnClickListener(builder.thirdListener);
                }
                else {
                    thirdButton.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            mDialog.dismiss();
                        }
                    });
                }
            }
        }

        return parent;
    }

    /**
     * Binds the choices to a SettingsListAdapter with the initial selection, puts the list in
     * single-choice mode, and passes taps on to the builder's listener after the adapter has been
     * updated.
     */
    private void populateListView(@NonNull Builder builder, @NonNull ListView lv) {
        // Copied into a final local so the anonymous item listener can capture it.
        final CustomDialog.OnLvItemClickListener listViewListener = builder.listViewListener;

        // Assemble the contents of the ListView with the Adapter
        final SettingsListAdapter adapter = new SettingsListAdapter(builder.context, builder.choices, builder.selectedPosition);
        lv.setAdapter(adapter);

        // Set single choice mode
        lv.setChoiceMode(ListView.CHOICE_MODE_SINGLE);

        // Set up ListView item listener
        lv.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // The adapter records the new row and the list is redrawn before the caller's
                // listener is told.
                adapter.updateSelection(position);
                adapter.notifyDataSetChanged();
                // Choice listener
                if (listViewListener != null) {
                    // The dialog stays open after a choice; closing it is left to this listener.
                    listViewListener.onItemClick(position);
                }
            }
        });

        // Make selection visible
        if (builder.selectedPosition >= 0) {
            // Scrolls the preselected row into view; negative values such as the default -1 skip
            // this.
            lv.setSelection(builder.selectedPosition);
        }

        // Set list divider
        if (!builder.showListViewDivider) {
            // By default the divider is removed; only showListViewDivider() keeps the template's
            // divider.
            lv.setDivider(null);
        }
    }

}
