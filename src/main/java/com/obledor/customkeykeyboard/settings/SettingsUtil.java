package com.obledor.customkeykeyboard.settings;

import android.app.ActivityManager;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.graphics.Rect;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.inputmethod.InputMethodManager;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import com.obledor.customkeykeyboard.R;
import com.obledor.customkeykeyboard.manager.ContextHolder;
import com.obledor.customkeykeyboard.util.DisplayUtil;

/**
 * Collection of helper utility methods for settings.
 */
public class SettingsUtil {
    private static final String TAG = "SettingsUtil";

    private SettingsUtil() { }

    /**
     * Try to launch the web browser to open the privacy policy page.
     */
    public static void
    openPrivacyPolicyPage(Context context) {
        try {
            Intent intent = new Intent(Intent.ACTION_VIEW,
                    Uri.parse(context.getString(R.string.url_privacy_policy)));
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            context.startActivity(intent);
        } catch (ActivityNotFoundException exception) {
            String message = context.getResources().getString(
                    R.string.settings_about_privacy_policy_open_failed) +
                    " " + context.getResources().getString(R.string.url_privacy_policy);
            Toast.makeText(context, message, Toast.LENGTH_SHORT).show();
        }
    }

    public static void launchAppStore(Context context, boolean isPaidApp) {
        String uri;
        if (isPaidApp) {
            uri = context.getString(R.string.url_app_store_paid);
        } else {
            uri = context.getString(R.string.url_app_store_free);
        }

        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(uri));
        // NO_HISTORY keeps the store page out of the back stack once the user leaves it. NEW_TASK
        // allows a non-Activity context to start it.
        intent.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY | Intent.FLAG_ACTIVITY_NEW_TASK
                | Intent.FLAG_ACTIVITY_CLEAR_TOP);

        try {
            context.startActivity(intent);
        } catch (ActivityNotFoundException ignored) { }
    }

    public static boolean hasAvailableMemory(final Context context, int memoryToCheck) {
        ActivityManager activityManager =
                (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        ActivityManager.MemoryInfo memoryInfo = new ActivityManager.MemoryInfo();

        boolean isMemoryAvailable = false;
        if (activityManager != null) {
            activityManager.getMemoryInfo(memoryInfo);
            // Both conditions are required: enough bytes available and the system not flagging low
            // memory. If the ActivityManager service is missing, the method returns false.
            if (memoryInfo.availMem >= memoryToCheck && !memoryInfo.lowMemory) {
                isMemoryAvailable = true;
            }
        }

        return isMemoryAvailable;
    }

    /**
     * Show the soft keyboard and focus on a view for user input.
     * @param viewForInput The view which need to obtain focus
     */
    public static void
    showKeyboard(View viewForInput) {
        InputMethodManager imm = (InputMethodManager)
                ContextHolder.get().getSystemService(Context.INPUT_METHOD_SERVICE);
        if (imm != null && viewForInput != null) {
            // View needs to obtain its focus in order for keyboard to work
            viewForInput.requestFocus();

            imm.showSoftInput(viewForInput, InputMethodManager.SHOW_FORCED);
        }
    }

    /**
     * Hides the soft keyboard from a view. Tells the {@link InputMethodManager} to hide the
     * soft keyboard from the window containing this view.
     * @param viewForInput View whose window token is used as identifier to hide soft input window
     */
    public static void
    hideKeyboard(View viewForInput) {
        InputMethodManager imm = (InputMethodManager)
                ContextHolder.get().getSystemService(Context.INPUT_METHOD_SERVICE);
        if (imm != null && viewForInput != null) {
            // Focus is cleared first so the view does not pull the keyboard back up.
            viewForInput.clearFocus();

            imm.hideSoftInputFromWindow(viewForInput.getWindowToken(), 0);
        }
    }

    /**
     * Send a private command asking the IME to restart itself so it picks up settings changes.
     * @param view A view in which IME must be active currently.
     */
    public static void restartIme(View view) {
        InputMethodManager imm = (InputMethodManager)
                ContextHolder.get().getSystemService(Context.INPUT_METHOD_SERVICE);
        if (imm != null && view != null) {
            // The command string must match the one the input method service listens for. The view
            // must belong to the currently active input connection, or the command is not
            // delivered.
            imm.sendAppPrivateCommand(view, "com.obledor.customkeykeyboard.restartKeyboard", new Bundle());
        }
    }

    /**
     * Add a global layout listener to a parent view so that we get notified when the soft
     * keyboard is shown and hidden.
     * @param activity Activity whose content view is observed
     * @param viewToHandle View is shown or hidden via the parent view
     */
    public static void addViewListener(AppCompatActivity activity, View viewToHandle) {
        // Navigation bar height, only taken into account in portrait orientation
        int navBarHeight = 0;

        // Landscape keeps 0, so in that orientation any gap below the visible frame counts as
        // keyboard height.
        if (DisplayUtil.isPortraitOrientation()) {
            navBarHeight = DisplayUtil.getNavigationBarSize().y;
        }

        // Initialize the global layout listener
        final View rootView = ((ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(0);
        ViewTreeObserver.OnGlobalLayoutListener listener =
                SettingsUtil.createKeyboardVisibilityListener(navBarHeight, rootView, viewToHandle);
        ViewTreeObserver observer = rootView.getViewTreeObserver();
        // The listener is never removed, so it lives as long as the view tree.
        observer.addOnGlobalLayoutListener(listener);
    }

    /**
     * Helper to create a {@link ViewTreeObserver.OnGlobalLayoutListener} to show or hide
     * views depending on soft keyboard visibility.
     * @param navBarHeight Height of the navigation bar, or 0 when it is not subtracted
     * @param rootView Root view of the Activity
     * @param elementToHandle View that is shown or hidden based on visibility
     * @return {@link ViewTreeObserver.OnGlobalLayoutListener}
     */
    private static ViewTreeObserver.OnGlobalLayoutListener
    createKeyboardVisibilityListener(final int navBarHeight,
                                     final View rootView,
                                     final View elementToHandle) {
        return new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                // A threshold of 0 treats any uncovered gap as a visible keyboard.
                final int SOFT_KEYBOARD_VISIBLE_THRESHOLD = 0;

                Rect r = new Rect();
                // r will be populated with the coordinates of our app window
                int heightDiff;
                int screenHeight = rootView.getRootView().getHeight();

                rootView.getWindowVisibleDisplayFrame(r);

                // Space below the visible frame, excluding the navigation bar
                heightDiff = screenHeight - navBarHeight - r.bottom;

                if (heightDiff > SOFT_KEYBOARD_VISIBLE_THRESHOLD) {
                    // IME is visible
                    elementToHandle.setVisibility(View.INVISIBLE);
                } else {
                    elementToHandle.setVisibility(View.VISIBLE);
                    elementToHandle.requestFocus();
                }
            }
        };
    }
}
