/*
 * Stand-in for the notch-screen library, which no registry serves: a window has a notch when its
 * display reports a cutout.
 */
package com.notch.screen.tool;

import android.view.Display;
import android.view.Window;

public class NotchScreenTool {
    private static final NotchScreenTool INSTANCE = new NotchScreenTool();

    public static NotchScreenTool getInstance() {
        return INSTANCE;
    }

    public boolean isNotchScreen(Window window) {
        Display display = window.getWindowManager().getDefaultDisplay();
        return display.getCutout() != null;
    }
}
