// Stand-in for the vendor's player SDK entry (the SDK is not rebuilt): init marks the SDK ready,
// which DefaultHatomPlayer needs before it opens a stream.
package com.hikvision.hatomplayer;

import android.app.Application;

public class HatomPlayerSDK {

    static volatile boolean initialized;

    public static void init(Application application, String appKey, boolean printLog) {
        initialized = true;
    }
}
