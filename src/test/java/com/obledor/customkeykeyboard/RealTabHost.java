package com.obledor.customkeykeyboard;

import android.widget.TabHost;

import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowViewGroup;

/**
 * Lets TabHost and its TabSpec run their own code, as on a device. Robolectric's ShadowTabHost
 * keeps the tabs in a list of its own, so the real TabWidget stays empty and getCurrentTabView()
 * gives null.
 */
@Implements(TabHost.class)
public class RealTabHost extends ShadowViewGroup {

    /**
     * An empty shadow class lets TabSpec's own methods run as well, so its tabs reach the real
     * TabWidget.
     */
    @Implements(TabHost.TabSpec.class)
    public static class RealTabSpec {
    }
}
