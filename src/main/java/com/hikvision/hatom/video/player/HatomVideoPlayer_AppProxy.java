/*
 * Initializes the player SDK when the uni-app host creates its main application process or a
 * subprocess, passing the application and a debug flag.
 */
package com.hikvision.hatom.video.player;

import android.app.Application;
import android.content.pm.ApplicationInfo;
import android.util.Log;

import com.hikvision.hatomplayer.HatomPlayerSDK;

import io.dcloud.feature.uniapp.UniAppHookProxy;

public class HatomVideoPlayer_AppProxy implements UniAppHookProxy {
    @Override
    public void onCreate(Application application) {
        Log.i("初始化海康SDK", " 1 已执行");
        initHatomSDK(application);
    }

    @Override
    public void onSubProcessCreate(Application application) {
        Log.i("初始化海康SDK", " 2 已执行");
        initHatomSDK(application);
    }

    private void initHatomSDK (Application application) {
        // The flag is true only when ApplicationInfo exists and has FLAG_DEBUGGABLE set; a null
        // info gives false.
        ApplicationInfo info = application.getApplicationInfo();

        // 初始化
        HatomPlayerSDK.init(application, null, info != null && (info.flags & ApplicationInfo.FLAG_DEBUGGABLE) != 0);
    }
}
