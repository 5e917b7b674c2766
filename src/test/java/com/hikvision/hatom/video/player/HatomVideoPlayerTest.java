/*
 * Builds a fresh page for each test: a loopback server socket supplies the stream and talk URL,
 * the SDK flag is reset, the hook runs, and the component's view becomes the Activity's content.
 * Events the component fires are recorded as "type detail" strings in firing order. Tests drive
 * the component through clicks, raw touches, prop setters and lifecycle calls, then settle by
 * idling the main looper for real time. Assertions cover events, visibility, drawables, window
 * flags and orientation, and private fields read by reflection.
 */
package com.hikvision.hatom.video.player;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.os.Looper;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.hikvision.hatomplayer.HatomPlayerSDK;

import io.dcloud.feature.uniapp.UniSDKInstance;
import io.dcloud.feature.uniapp.ui.action.AbsComponentData;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowToast;

import java.lang.reflect.Field;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.ArrayList;
import java.util.List;

/** Each use of the component and the hook, as the uni-app host joins them, on a page Activity. */
@RunWith(RobolectricTestRunner.class)
public class HatomVideoPlayerTest {

    /**
     * SUCCESS is a detail alone, while FINISH and FAIL include the event type; FAIL expects the
     * lowercase status "fail".
     */
    private static final String SUCCESS = "{\"errorCode\":\"0\",\"status\":\"SUCCESS\"}";
    private static final String FINISH = "onVoiceStatus {\"errorCode\":\"0\",\"status\":\"FINISH\"}";
    private static final String FAIL = "onVoiceStatus {\"errorCode\":\"0\",\"status\":\"fail\"}";

    /**
     * Whole-list comparisons on these check both the order and that no extra event fired.
     */
    private final List<String> events = new ArrayList<>();
    private ServerSocket server;
    private String url;
    private Application application;
    private Activity activity;
    private HatomVideoPlayer player;
    private FrameLayout view;
    private View main;

    @Before
    public void setUp() throws Exception {
        // Port 0 picks a free port; connections finish in the backlog of 50 without accept, so
        // most tests never accept them.
        server = new ServerSocket(0, 50, InetAddress.getLoopbackAddress());
        url = "rtsp://127.0.0.1:" + server.getLocalPort() + "/live";
        uninitialiseSdk();
        application = RuntimeEnvironment.getApplication();
        // Later tests expect playing to succeed, so this onCreate leaves the SDK initialised.
        new HatomVideoPlayer_AppProxy().onCreate(application);

        activity = Robolectric.buildActivity(Activity.class).setup().get();
        UniSDKInstance instance = new UniSDKInstance(activity);
        instance.setEventListener((type, params) -> events.add(type + " " + params.get("detail")));
        player = new HatomVideoPlayer(instance, null, new AbsComponentData());
        view = player.createView();
        activity.setContentView(view);
        // Buttons are looked up under main, which full screen moves into a holder and back.
        main = view.getChildAt(0);
        player.setVideoUrl(url);
        player.setTalkUrl(url);
    }

    @After
    public void tearDown() throws Exception {
        // Closing frees the port and drops any connection not yet accepted.
        server.close();
    }

    @Test
    public void hookInitialisesTheSdkThatPlayingNeeds() throws Exception {
        uninitialiseSdk();
        player.startVideoPlayer();
        settle(500);
        // The error code carries the SDK's message text, and the page shows it after the
        // error-code prefix.
        assertEquals("onPlayerStatus {\"errorCode\":\"HatomPlayerSDK is not initialized\",\"status\":\"EXCEPTION\"}", lastEvent());
        assertEquals("错误码：HatomPlayerSDK is not initialized", message().getText().toString());

        // onSubProcessCreate alone is enough for the next start to succeed.
        new HatomVideoPlayer_AppProxy().onSubProcessCreate(application);
        player.startVideoPlayer();
        settle(500);
        assertEquals("onPlayerStatus " + SUCCESS, lastEvent());
    }

    @Test
    public void portraitViewShowsOnlyFullScreenButtonAndSpinner() {
        assertTrue(visible(R.id.fullScreenBtn));
        assertFalse(visible(R.id.ctrolVoiceBtn) || visible(R.id.talkingBtn) || visible(R.id.backFullBtn));
        assertTrue(visible(R.id.progressBar));
    }

    @Test
    public void fullScreenIconPropShowsOrHidesTheButton() {
        player.setFullScreenIcon(false);
        assertFalse(visible(R.id.fullScreenBtn));
        player.setFullScreenIcon(true);
        assertTrue(visible(R.id.fullScreenBtn));
    }

    @Test
    public void continueButtonPlaysAndSuccessHidesTheEmptyUrlMessage() throws Exception {
        player.setVideoUrl("");
        player.startVideoPlayer();
        assertEquals("无法预览，当前摄像头流地址为空", message().getText().toString());
        assertTrue(visible(R.id.messageText));
        // An empty URL shows the message and fires nothing at all.
        assertTrue(events.isEmpty());

        player.setVideoUrl(url);
        main.findViewById(R.id.continuePlayerBtn).performClick();
        settle(500);
        assertEquals("onPlayerStatus " + SUCCESS, lastEvent());
        // Success hides both the message and the spinner.
        assertFalse(visible(R.id.messageText) || visible(R.id.progressBar));
    }

    @Test
    public void unreachableStreamShowsErrorCodeAndFiresFailed() throws Exception {
        // Closing the server first makes the player's connection refused.
        server.close();
        player.startVideoPlayer();
        settle(500);
        assertTrue(lastEvent().endsWith("Connection refused\",\"status\":\"FAILED\"}"));
        assertTrue(message().getText().toString().startsWith("错误码：java.net.ConnectException"));
        assertTrue(visible(R.id.messageText));
    }

    @Test
    public void voiceButtonTogglesAudioAndItsIcon() throws Exception {
        View voice = main.findViewById(R.id.ctrolVoiceBtn);
        // Audio starts on, so the first click turns it off and the second back on; shadowOf reads
        // which drawable resource each background came from.
        voice.performClick();
        assertEquals(false, audio());
        assertEquals(R.drawable.voice_off, shadowOf(voice.getBackground()).getCreatedFromResId());
        voice.performClick();
        assertEquals(true, audio());
        assertEquals(R.drawable.voice_on, shadowOf(voice.getBackground()).getCreatedFromResId());
    }

    @Test
    public void holdingTheTalkButtonTalksWithPlaybackMuted() throws Exception {
        // Granting first means no permission request comes between the touches and the talk.
        shadowOf(application).grantPermissions(Manifest.permission.RECORD_AUDIO);
        View talk = main.findViewById(R.id.talkingBtn);
        // ACTION_DOWN alone leaves talk off; the test expects the two ACTION_MOVE events to start
        // it with exactly one voice SUCCESS event.
        touch(talk, MotionEvent.ACTION_DOWN);
        assertFalse(player.getTalkingState());
        touch(talk, MotionEvent.ACTION_MOVE);
        touch(talk, MotionEvent.ACTION_MOVE);
        settle(100);
        assertEquals(List.of("onVoiceStatus " + SUCCESS), events);
        assertTrue(player.getTalkingState());
        assertEquals(false, audio());
        assertEquals(R.drawable.talking_on, shadowOf(talk.getBackground()).getCreatedFromResId());

        // Release ends talk with FINISH, unmutes playback and restores the icon.
        touch(talk, MotionEvent.ACTION_UP);
        settle(100);
        assertEquals(FINISH, lastEvent());
        assertFalse(player.getTalkingState());
        assertEquals(true, audio());
        assertEquals(R.drawable.talking, shadowOf(talk.getBackground()).getCreatedFromResId());

        touch(talk, MotionEvent.ACTION_MOVE);
        // Move then cancel is checked at once, with no settle, and neither starts talk nor mutes
        // playback.
        touch(talk, MotionEvent.ACTION_CANCEL);
        assertFalse(player.getTalkingState());
        assertEquals(true, audio());
    }

    @Test
    public void talkErrorsToastAskForTheMicrophoneAndReportDenial() throws Exception {
        player.setTalkUrl("");
        player.startTalking();
        settle(100);
        // An empty talk URL gives a toast, not an event; the later list holds only FAIL.
        assertEquals("无法对讲，当前对讲流地址为空", ShadowToast.getTextOfLatestToast());

        player.setTalkUrl(url);
        // Without the grant, startTalking asks for RECORD_AUDIO with request code 100, and a
        // denial is reported as FAIL.
        player.startTalking();
        ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
        assertEquals(100, request.requestCode);
        assertEquals(Manifest.permission.RECORD_AUDIO, request.requestedPermissions[0]);
        player.onRequestPermissionsResult(100, request.requestedPermissions, new int[]{PackageManager.PERMISSION_DENIED});
        settle(100);
        assertEquals(List.of(FAIL), events);

        // The button is released before the grant: no talk starts.
        View talk = main.findViewById(R.id.talkingBtn);
        touch(talk, MotionEvent.ACTION_MOVE);
        touch(talk, MotionEvent.ACTION_UP);
        shadowOf(application).grantPermissions(Manifest.permission.RECORD_AUDIO);
        player.onRequestPermissionsResult(100, request.requestedPermissions, new int[]{PackageManager.PERMISSION_GRANTED});
        // 1500 ms outlasts the 1 s permission timer, so a late talk would have shown here.
        settle(1500);
        assertEquals(List.of(FAIL), events);

        shadowOf(application).denyPermissions(Manifest.permission.RECORD_AUDIO);
        player.startTalking();
        shadowOf(application).grantPermissions(Manifest.permission.RECORD_AUDIO);
        player.onRequestPermissionsResult(100, request.requestedPermissions, new int[]{PackageManager.PERMISSION_GRANTED});
        // After the grant no event comes within 500 ms; SUCCESS only arrives by 1.5 s. The earlier
        // request is reused, since only its code and permissions are passed on.
        settle(500);
        assertEquals(List.of(FAIL), events);
        settle(1000);
        assertEquals("onVoiceStatus " + SUCCESS, lastEvent());
        assertTrue(player.getTalkingState());
    }

    @Test
    public void fullScreenMovesTheViewToTheDecorAndBackKeepingAudioOff() throws Exception {
        // Audio is turned off first to check that entering full screen keeps it off.
        player.enableAudio(false);
        main.findViewById(R.id.fullScreenBtn).performClick();
        settle(500);
        View holder = (View) main.getParent();
        assertSame(activity.getWindow().getDecorView(), holder.getParent());
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE, activity.getRequestedOrientation());
        // fullScreenFlag masks the one flag, so equality means it is set and 0 means it is clear.
        assertEquals(WindowManager.LayoutParams.FLAG_FULLSCREEN, fullScreenFlag());
        assertTrue(visible(R.id.ctrolVoiceBtn) && visible(R.id.talkingBtn) && visible(R.id.backFullBtn));
        assertFalse(visible(R.id.fullScreenBtn));
        // Entering full screen fires FAIL and then a player SUCCESS.
        assertEquals(List.of(FAIL, "onPlayerStatus " + SUCCESS), events);
        assertEquals(false, audio());

        // Landscape is applied to the configuration, as the turned screen would report, before
        // pressing back.
        RuntimeEnvironment.setQualifiers("+land");
        main.findViewById(R.id.backFullBtn).performClick();
        settle(500);
        assertSame(view, main.getParent());
        assertNull(holder.getParent());
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT, activity.getRequestedOrientation());
        assertEquals(0, fullScreenFlag());
        assertFalse(visible(R.id.backFullBtn));
        assertTrue(visible(R.id.fullScreenBtn));
        // Leaving fires one more player SUCCESS and no voice event.
        assertEquals(List.of(FAIL, "onPlayerStatus " + SUCCESS, "onPlayerStatus " + SUCCESS), events);
    }

    @Test
    public void backButtonOfAViewBuiltInLandscapeTurnsToPortrait() {
        RuntimeEnvironment.setQualifiers("+land");
        // A view first built in landscape was never moved, so back only requests portrait and main
        // stays under its own view.
        view = new HatomVideoPlayer(new UniSDKInstance(activity), null, new AbsComponentData()).createView();
        main = view.getChildAt(0);
        main.findViewById(R.id.backFullBtn).performClick();
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT, activity.getRequestedOrientation());
        assertSame(view, main.getParent());
    }

    @Test
    public void activityDestroyStopsTalkAndPlayback() throws Exception {
        shadowOf(application).grantPermissions(Manifest.permission.RECORD_AUDIO);
        player.startVideoPlayer();
        player.startTalking();
        settle(500);
        // Each accept waits at most 1 s; the two accepted sockets may arrive in either order,
        // which is harmless because both get the same check.
        server.setSoTimeout(1000);
        Socket stream = server.accept(), talk = server.accept();

        player.onActivityDestroy();
        settle(500);
        assertEquals(FINISH, lastEvent());
        assertNull(field(player, "hatomPlayer"));
        stream.setSoTimeout(1000);
        talk.setSoTimeout(1000);
        // read gives -1 at end of stream, so the player has closed its side; a socket still open
        // would time out after 1 s instead.
        assertEquals(-1, stream.getInputStream().read());
        assertEquals(-1, talk.getInputStream().read());
    }

    @Test
    public void resumeRebuildsThePlayerAndRestartsTheStreamEndingTheTalk() throws Exception {
        shadowOf(application).grantPermissions(Manifest.permission.RECORD_AUDIO);
        // This reference lets the test check that resume replaced the player object.
        Object before = field(player, "hatomPlayer");
        player.startTalking();
        player.onActivityResume();
        settle(500);
        assertNotSame(before, field(player, "hatomPlayer"));
        // Resume ends the talk (FINISH) and then restarts the stream, with audio left on.
        assertEquals(List.of("onVoiceStatus " + SUCCESS, FINISH, "onPlayerStatus " + SUCCESS), events);
        assertEquals(true, audio());

        // Destroyed while a restart runs: that restart builds no new player.
        player.onActivityResume();
        player.onActivityDestroy();
        settle(500);
        assertNull(field(player, "hatomPlayer"));
        // Still three events: the cancelled restart fired nothing.
        assertEquals(3, events.size());
    }

    private boolean visible(int id) {
        return main.findViewById(id).getVisibility() == View.VISIBLE;
    }

    private TextView message() {
        return main.findViewById(R.id.messageText);
    }

    private int fullScreenFlag() {
        return activity.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_FULLSCREEN;
    }

    private String lastEvent() {
        // Throws IndexOutOfBoundsException when no event has fired.
        return events.get(events.size() - 1);
    }

    private Object audio() throws Exception {
        // Reads audioEnabled from whatever object hatomPlayer holds.
        return field(field(player, "hatomPlayer"), "audioEnabled");
    }

    // Each test is a new app process: the SDK is uninitialised until the hook runs.
    private static void uninitialiseSdk() throws Exception {
        Field initialized = HatomPlayerSDK.class.getDeclaredField("initialized");
        initialized.setAccessible(true);
        initialized.set(null, false);
    }

    private static Object field(Object target, String name) throws Exception {
        // getDeclaredField searches only the runtime class, not its superclasses, so a field
        // inherited from a parent class throws NoSuchFieldException.
        Field field = target.getClass().getDeclaredField(name);
        field.setAccessible(true);
        return field.get(target);
    }

    private static void touch(View view, int action) {
        // Builds a touch at (1, 1) with zero times and sends it straight to the view, so its
        // parents get no chance to intercept it.
        view.dispatchTouchEvent(MotionEvent.obtain(0, 0, action, 1, 1, 0));
    }

    // Runs the main looper while the component's threads and timers finish.
    private static void settle(long millis) throws InterruptedException {
        long end = System.currentTimeMillis() + millis;
        // do-while idles at least once, even for 0 ms.
        do {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        } while (System.currentTimeMillis() < end);
    }
}
