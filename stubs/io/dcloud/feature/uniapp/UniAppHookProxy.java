// Stand-in for the uni-app host's app hook interface (the host is not rebuilt): the host calls it
// when the app, or one of its sub-processes, starts.
package io.dcloud.feature.uniapp;

import android.app.Application;

public interface UniAppHookProxy {
    void onCreate(Application application);

    void onSubProcessCreate(Application application);
}
