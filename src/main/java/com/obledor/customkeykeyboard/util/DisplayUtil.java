package com.obledor.customkeykeyboard.util;

import android.content.Context;
import android.graphics.Point;
import android.view.Display;
import android.view.WindowManager;

import com.obledor.customkeykeyboard.R;
import com.obledor.customkeykeyboard.manager.ContextHolder;

/**
 * Helper class for display and screen size queries
 */
public class DisplayUtil {
    private static final String TAG = "DisplayUtil";

    private DisplayUtil() {}

    // Return true if the screen's orientation is in portrait
    public static boolean isPortraitOrientation() {
        return ContextHolder.get().getResources().getBoolean(R.bool.portrait_screen_orientation);
    }

    /**
     * The app area's height minus the status bar; for example, a 1080x2200 area with an 80 px
     * status bar gives 1080x2120.
     */
    public static Point getAppUsableScreenSize() {
        Point appScreenSize = getAppScreenSize();
        int statusBarHeight = getStatusBarHeight();

        // width, height
        Point appUsableScreenSize = new Point(0, 0);
        appUsableScreenSize.set(appScreenSize.x, appScreenSize.y - statusBarHeight);
        return appUsableScreenSize;
    }

    /**
     * Get the size of the navigation bar. Return (0, 0) if there is none
     */
    public static Point getNavigationBarSize() {
        Point phoneScreenSize = getPhoneScreenSize();
        Point appScreenSize = getAppScreenSize();

        final Point navigationBarSize = new Point(0, 0);
        // For example, in portrait a real height of 2400 and an app height of 2200 give a bar of
        // 1080x200 if the width is 1080. A difference of 0 or less is reported as no bar.
        if (isPortraitOrientation()) {
            // In portrait orientation, the difference between phone size and app size is the height of the navigation bar
            int diff = phoneScreenSize.y - appScreenSize.y;
            if (diff > 0) {
                navigationBarSize.set(phoneScreenSize.x, diff);
            }
        }
        else {
            // In landscape orientation, the difference between phone size and app size is the width of the navigation bar
            int diff = phoneScreenSize.x - appScreenSize.x;
            if (diff > 0) {
                navigationBarSize.set(diff, phoneScreenSize.y);
            }
        }

        return navigationBarSize;
    }

    // Width/height of app window depending on orientation
    private static Point getAppScreenSize() {
        Display display = getDisplay();
        Point screenPoint = new Point(0, 0);
        if (display != null) {
            display.getSize(screenPoint);
        }
        return screenPoint;
    }

    // Width/height of phone depending on orientation
    private static Point getPhoneScreenSize() {
        Display display = getDisplay();
        Point screenPoint = new Point(0, 0);
        if (display == null) {
            return screenPoint;
        }

        display.getRealSize(screenPoint);
        return screenPoint;
    }

    // Height of the status bar from the system dimension resource, 0 if unavailable
    private static int getStatusBarHeight() {
        // Looked up by name among the platform's resources; an id of 0 means it was not found, so
        // the height is 0.
        int resourceId = ContextHolder.get().getResources().getIdentifier("status_bar_height", "dimen", "android");
        if (resourceId > 0) {
            return ContextHolder.get().getResources().getDimensionPixelSize(resourceId);
        }
        return 0;
    }

    // Returns the default display, or null if the window manager is unavailable
    private static Display getDisplay() {
        WindowManager windowManager = (WindowManager) ContextHolder.get().getSystemService(Context.WINDOW_SERVICE);
        return windowManager != null ? windowManager.getDefaultDisplay() : null;
    }

}
