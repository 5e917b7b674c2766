/*
 * Reads the orientation from the Activity's current resource configuration, so a value other than
 * portrait or landscape, such as undefined, makes both methods return false.
 */
package com.hikvision.hatom.video.player;

import android.app.Activity;
import android.content.res.Configuration;

/**
 * 横竖屏判断工具，读取 Activity 当前配置中的屏幕方向。
 */
public class MyUtils {

    // 是否竖屏
    public static boolean isPortrait(Activity activity) {
        return activity.getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT;
    }

    // 是否横屏
    public static boolean isLandscape(Activity activity) {
        return activity.getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE;
    }
}
