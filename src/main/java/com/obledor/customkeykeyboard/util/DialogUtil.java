/*
 * Builds ready-made dialogs for common settings prompts: a plain AlertDialog around any view, an
 * information dialog, an OK dialog with an action, a single-choice list and an upgrade prompt.
 * Each factory only chains Builder calls, so nothing appears until the caller calls show().
 */
package com.obledor.customkeykeyboard.util;

import android.app.AlertDialog;
import android.content.Context;
import android.view.View;

import androidx.annotation.Nullable;

import com.obledor.customkeykeyboard.R;
import com.obledor.customkeykeyboard.settings.SettingsUtil;

import java.util.List;

public class DialogUtil {

    /**
     * Setup and return an AlertDialog with a view
     */
    public static AlertDialog createBasicDialog(Context context, View contentView) {
        // Create dialog with the view
        AlertDialog dialog = new AlertDialog.Builder(context)
                .setView(contentView)
                .setCancelable(true)
                .create();
        // The back button cancels the dialog but a tap outside it does not, the same as in
        // CustomDialog.
        dialog.setCanceledOnTouchOutside(false);
        return dialog;
    }

    /**
     * Return an Info CustomDialog
     * Usage: show()/setTitle()/setMessage()/dismiss()
     */
    public static CustomDialog createInfoDialog(Context context, int titleResId, int messageResId) {
        // Only an OK button is set, and with no listener it closes the dialog; a message id of
        // zero or less gives no message.
        return new CustomDialog.Builder(context)
                .titleText(titleResId)
                .messageText(messageResId)
                .confirmText(android.R.string.ok)
                .build();
    }

    /**
     * With a null or empty message, the message area stays in its template state.
     */
    public static CustomDialog createInfoDialog(Context context, int titleResId, String message) {
        return new CustomDialog.Builder(context)
                .titleText(titleResId)
                .messageText(message)
                .confirmText(android.R.string.ok)
                .build();
    }

    /**
     * Return an Info CustomDialog with an extra "listener" for the Ok button
     */
    public static CustomDialog createOkDialog(Context context, int titleResId, int messageResId, @Nullable View.OnClickListener listener) {
        // A null listener keeps the default closing behaviour; a non-null one replaces it, so the
        // dialog stays open unless that listener dismisses it.
        return new CustomDialog.Builder(context)
                .titleText(titleResId)
                .messageText(messageResId)
                .confirmText(android.R.string.ok)
                .confirmListener(listener)
                .build();
    }

    /**
     * (Generic) Create a CustomDialog containing a ListView, define its parameters.
     */
    public static CustomDialog createListViewDialog(
            Context context,
            int titleResId,
            List<String> choices,
            int selectedPosition,
            @Nullable CustomDialog.OnLvItemClickListener lvListener) {

        // Only a Cancel button is set; choosing an item calls lvListener but does not close the
        // dialog.
        return new CustomDialog.Builder(context)
                .titleText(titleResId)
                .choices(choices)
                .selectedPosition(selectedPosition)
                .denyText(android.R.string.cancel)
                .listViewListener(lvListener)
                .build();
    }

    /**
     * Create a CustomDialog that asks user to upgrade
     */
    public static CustomDialog createUpgradeToPaidVersionDialog(Context context) {
        // Replaces the default closing behaviour, so the dialog stays open after launchAppStore is
        // called unless it is dismissed elsewhere.
        View.OnClickListener confirmListener = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                SettingsUtil.launchAppStore(context, true);
            }
        };

        // No title is set, and the Yes and Cancel buttons use the stacked button pair.
        return new CustomDialog.Builder(context)
                .messageText(R.string.settings_upgrade_dialog)
                .stacked()
                .confirmText(android.R.string.yes)
                .denyText(android.R.string.cancel)
                .confirmListener(confirmListener)
                .build();
    }

}
