/*
 * Runs the plug-in as the uni-app host would, with no other host code. It reads the hook and first
 * component class names from package.json and builds both by reflection, then applies any props
 * found in system properties. For each requested call it then answers a new permission request
 * with a grant and applies any requested orientation. It then runs the main looper for a while and
 * prints what the page shows, so each printed line reflects one call's effects.
 */
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.hikvision.hatom.video.player.HatomVideoPlayer;
import com.hikvision.hatom.video.player.R;

import io.dcloud.feature.uniapp.UniAppHookProxy;
import io.dcloud.feature.uniapp.UniSDKInstance;
import io.dcloud.feature.uniapp.ui.action.AbsComponentData;
import io.dcloud.feature.uniapp.ui.component.AbsVContainer;
import io.dcloud.feature.uniapp.ui.component.UniComponentProp;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;

import java.lang.reflect.Method;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;

/**
 * Plays the uni-app host, and the Android system where Robolectric doesn't, for the plug-in that
 * package.json registers: starts the hook, puts the component on a page, sets its props from the
 * system properties videoUrl, talkUrl and fullScreenIcon, and calls the methods named in the
 * system property calls (default startVideoPlayer; "enableAudio:false" passes a boolean).
 */
@RunWith(RobolectricTestRunner.class)
public class HostExample {

    @Test
    public void run() throws Exception {
        ShadowLog.stream = System.out;
        // The path is relative, so this runs from the folder that holds package.json; the hook and
        // plug-in class names sit under _dp_nativeplugin.android.
        JSONObject android = JSON.parseObject(new String(Files.readAllBytes(Paths.get("package.json")), StandardCharsets.UTF_8))
                .getJSONObject("_dp_nativeplugin").getJSONObject("android");
        // The hook class must have a public no-argument constructor; only onCreate runs, as at app
        // start.
        UniAppHookProxy hook = (UniAppHookProxy) Class.forName(android.getString("hooksClass")).getConstructor().newInstance();
        hook.onCreate(RuntimeEnvironment.getApplication());

        // setup() takes the Activity through create, start and resume, so it has the window and
        // decor view that the message lookup below searches.
        Activity page = Robolectric.buildActivity(Activity.class).setup().get();
        UniSDKInstance instance = new UniSDKInstance(page);
        instance.setEventListener((type, params) -> System.out.println("event " + type + " " + params.get("detail")));
        // Only the first entry of plugins is used, and it must be a HatomVideoPlayer or the cast
        // fails; the component gets no parent container.
        HatomVideoPlayer component = (HatomVideoPlayer) Class.forName(android.getJSONArray("plugins").getJSONObject(0).getString("class"))
                .getConstructor(UniSDKInstance.class, AbsVContainer.class, AbsComponentData.class)
                .newInstance(instance, null, new AbsComponentData());
        page.setContentView(component.createView());
        // getMethods gives no fixed order, so props are applied in any order. Only a Boolean-typed
        // parameter is converted: Boolean.valueOf gives true for "true" in any case, so
        // -DfullScreenIcon=no passes false; every other setter gets the raw string.
        for (Method method : component.getClass().getMethods()) {
            UniComponentProp prop = method.getAnnotation(UniComponentProp.class);
            String value = prop == null ? null : System.getProperty(prop.name());
            if (value != null) {
                method.invoke(component, method.getParameterTypes()[0] == Boolean.class ? Boolean.valueOf(value) : value);
            }
        }

        // getLastRequestedPermission keeps returning the same request after calls that ask for
        // nothing, so remembering it stops one request being granted again on every later call.
        ShadowActivity.PermissionsRequest answered = null;
        for (String call : System.getProperty("calls", "startVideoPlayer").split(",")) {
            // "enableAudio:false" splits into enableAudio and false and is looked up with a
            // primitive boolean parameter; text after a second colon is ignored.
            String[] nameAndArgument = call.trim().split(":");
            System.out.println("call " + call.trim());
            if (nameAndArgument.length > 1) {
                component.getClass().getMethod(nameAndArgument[0], boolean.class).invoke(component, Boolean.valueOf(nameAndArgument[1]));
            } else {
                component.getClass().getMethod(nameAndArgument[0]).invoke(component);
            }

            // A user taps Allow on the microphone request, and the system turns the screen as asked.
            ShadowActivity.PermissionsRequest request = shadowOf(page).getLastRequestedPermission();
            if (request != null && request != answered) {
                answered = request;
                shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(request.requestedPermissions);
                // One GRANTED result is passed, whatever number of permissions was asked for.
                component.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, new int[]{PackageManager.PERMISSION_GRANTED});
            }
            // Orientations other than landscape or portrait leave the configuration as it is.
            if (page.getRequestedOrientation() == ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE) {
                RuntimeEnvironment.setQualifiers("+land");
            } else if (page.getRequestedOrientation() == ActivityInfo.SCREEN_ORIENTATION_PORTRAIT) {
                RuntimeEnvironment.setQualifiers("+port");
            }

            // The component's threads, and its 1 s permission timer, finish within this.
            for (long end = System.currentTimeMillis() + 1500; System.currentTimeMillis() < end; ) {
                Thread.sleep(10);
                shadowOf(Looper.getMainLooper()).idle();
            }
            // The lookup searches the decor view, which finds the message both on the page and
            // while full screen has moved the view under the decor.
            TextView message = page.getWindow().getDecorView().findViewById(R.id.messageText);
            System.out.println("message: " + (message.getVisibility() == View.VISIBLE ? message.getText() : "")
                    + ", toast: " + ShadowToast.getTextOfLatestToast() + ", talking: " + component.getTalkingState());
            // Resetting means the next call prints only its own toast; getTextOfLatestToast gives
            // null when none was shown.
            ShadowToast.reset();
        }
    }
}
