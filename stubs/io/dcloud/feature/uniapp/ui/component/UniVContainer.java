// Stand-in for the uni-app host's container component (the host is not rebuilt): the host builds
// the component's view with createView(), forwards the page's lifecycle and permission results to
// the hooks below, and fireEvent hands an event to the page instance's listener.
package io.dcloud.feature.uniapp.ui.component;

import android.content.Context;
import android.view.ViewGroup;

import io.dcloud.feature.uniapp.UniSDKInstance;
import io.dcloud.feature.uniapp.ui.action.AbsComponentData;

import java.util.Map;

public abstract class UniVContainer<T extends ViewGroup> extends AbsVContainer<T> {

    private final UniSDKInstance instance;

    public UniVContainer(UniSDKInstance instance, AbsVContainer parent, AbsComponentData basicComponentData) {
        this.instance = instance;
    }

    public T createView() {
        return initComponentHostView(instance.getContext());
    }

    protected abstract T initComponentHostView(Context context);

    public void fireEvent(String type, Map<String, Object> params) {
        instance.fireEvent(type, params);
    }

    public void onActivityCreate() {
    }

    public void onActivityResume() {
    }

    public void onActivityPause() {
    }

    public void onActivityDestroy() {
    }

    public boolean onActivityBack() {
        return false;
    }

    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
    }
}
