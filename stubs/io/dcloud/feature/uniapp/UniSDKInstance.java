// Stand-in for the uni-app host's page instance (the host is not rebuilt): it holds the page's
// Context and hands the events that its components fire to the listener the page sets.
package io.dcloud.feature.uniapp;

import android.content.Context;

import java.util.Map;

public class UniSDKInstance {

    public interface EventListener {
        void onEvent(String type, Map<String, Object> params);
    }

    private final Context context;
    private EventListener eventListener;

    public UniSDKInstance(Context context) {
        this.context = context;
    }

    public Context getContext() {
        return context;
    }

    public void setEventListener(EventListener eventListener) {
        this.eventListener = eventListener;
    }

    public void fireEvent(String type, Map<String, Object> params) {
        if (eventListener != null) {
            eventListener.onEvent(type, params);
        }
    }
}
