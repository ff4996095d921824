/*
 * Static pass-throughs that MainActivity uses for runtime permission checks and requests and for
 * setting the window's display-cutout mode. Each method makes one platform call and adds no logic
 * of its own.
 */
package com.talvovex.nhd;

import android.view.WindowManager;

final class ActivityApiHelper {

    static int checkPermission(MainActivity activity, String permission) {
        return activity.checkSelfPermission(permission);
    }

    static void setLayoutInDisplayCutoutMode(WindowManager.LayoutParams params, int mode) {
        params.layoutInDisplayCutoutMode = mode;
    }

    static void requestPermissions(MainActivity activity, String[] permissions, int requestCode) {
        activity.requestPermissions(permissions, requestCode);
    }
}
