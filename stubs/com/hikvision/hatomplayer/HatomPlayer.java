// Stand-in for the vendor's player SDK interface (the SDK is not rebuilt): the calls the component
// makes on a player; DefaultHatomPlayer implements them.
package com.hikvision.hatomplayer;

import android.view.SurfaceHolder;

import java.util.Map;

public interface HatomPlayer {
    void setSurfaceHolder(SurfaceHolder surfaceHolder);

    void setPlayConfig(PlayConfig playConfig);

    void setPlayStatusCallback(PlayCallback.StatusCallback callback);

    void setVoiceStatusCallback(PlayCallback.StatusCallback callback);

    void setDataSource(String url, Map<String, String> headers);

    void start();

    void stop();

    void setVoiceDataSource(String url, Map<String, String> headers);

    void startVoiceTalk();

    void stopVoiceTalk();

    void enableAudio(boolean enable);
}
