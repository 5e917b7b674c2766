/*
 * Embeds a live-video view with push-to-talk in a uni-app page as a FrameLayout-hosted component.
 * initComponentHostView inflates the controls and builds a player bound to the layout's
 * SurfaceView; JS then sets the stream URLs as properties and calls methods such as
 * startVideoPlayer, startTalking, showCustomView and destroyVideoPlayer. Player callbacks arrive
 * off the UI thread, are moved onto it to update the spinner and message text, and are forwarded
 * to JS as onPlayerStatus or onVoiceStatus events. The hatomPlayer field is the shared handle:
 * start, stop and rebuild run on background threads against a captured copy, and a null field
 * makes the playback methods return early. Fullscreen moves the same layout between the component
 * frame and the window's decor view and rebuilds playback after each move.
 */
package com.hikvision.hatom.video.player;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.SurfaceView;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import com.alibaba.fastjson.JSONArray;
import com.hikvision.hatomplayer.DefaultHatomPlayer;
import com.hikvision.hatomplayer.HatomPlayer;
import com.hikvision.hatomplayer.PlayCallback;
import com.hikvision.hatomplayer.PlayConfig;

import io.dcloud.feature.uniapp.UniSDKInstance;
import io.dcloud.feature.uniapp.annotation.UniJSMethod;
import io.dcloud.feature.uniapp.ui.action.AbsComponentData;
import io.dcloud.feature.uniapp.ui.component.AbsVContainer;
import io.dcloud.feature.uniapp.ui.component.UniComponentProp;
import io.dcloud.feature.uniapp.ui.component.UniVContainer;

import java.util.HashMap;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;

public class HatomVideoPlayer extends UniVContainer<FrameLayout> implements View.OnClickListener {

    // 麦克风权限请求码
    private final int RECORD_AUDIO_CODE = 100;

    // 播放器对象
    private HatomPlayer hatomPlayer;
    /**
     * One config object is reused by every player built in initVideoPlayer, which sets its decode
     * and private-data flags again each time.
     */
    private PlayConfig playConfig = new PlayConfig();

    // 组件元素
    private Activity mActivity;
    /**
     * Static, so it is shared by all instances; it fills the parent in both directions when
     * mainLayout and the fullscreen holder are added.
     */
    protected static final FrameLayout.LayoutParams COVER_SCREEN_PARAMS = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT);
    private ImageButton backFullBtn, ctrolVoiceBtn, talkingBtn, fullScreenBtn;
    private Button continuePlayerBtn;
    private TextView messageText;
    private SurfaceView surfaceView;
    private FullscreenHolder fullscreenContainer;
    private FrameLayout mFrameLayout;
    private RelativeLayout mainLayout;
    private ProgressBar progressBar;



    // 属性变量
    private String videoUrl = "", talkUrl = "";
    /**
     * isEnableAudio is the remembered audio choice, reapplied after each successful start and
     * rebuild; isEnableTalking records whether talk is wanted and is read by the touch listener,
     * the permission retry and getTalkingState.
     */
    private boolean isEnableAudio = true,
            isEnableTalking = false,
            isFirstInit = true,     // 是否首次初始化播放器
            fullScreenIcon = true;  // 是否显示全屏按钮


    public HatomVideoPlayer(UniSDKInstance instance, AbsVContainer parent, AbsComponentData basicComponentData) {
        super(instance, parent, basicComponentData);
    }

    @Override
    protected FrameLayout initComponentHostView(Context context) {
        // 获得对应的Activity
        mFrameLayout = new FrameLayout(context);
        // The cast requires the host context to be an Activity, which is needed for runOnUiThread,
        // permissions, orientation and the window.
        mActivity = (Activity) context;
        // 加载组件视图
        mainLayout = (RelativeLayout) LayoutInflater.from(context).inflate(R.layout.view_preview_control, null);
        backFullBtn = mainLayout.findViewById(R.id.backFullBtn);
        backFullBtn.setOnClickListener(this);
        ctrolVoiceBtn = mainLayout.findViewById(R.id.ctrolVoiceBtn);
        ctrolVoiceBtn.setOnClickListener(this);
        // 触屏按住按钮才执行，松开停止
        talkingBtn = mainLayout.findViewById(R.id.talkingBtn);
        // Talk starts on the first MOVE event of a press, not on DOWN. The flag keeps later MOVE
        // events from restarting it, and UP or CANCEL always stops it.
        talkingBtn.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View view, MotionEvent event) {
                if (event.getAction() == MotionEvent.ACTION_MOVE) {
                    if (!isEnableTalking) {
                        isEnableTalking = true;
                        startTalking();
                        view.setBackground(mActivity.getResources().getDrawable(R.drawable.talking_on));
                    }
                } else if (event.getAction() == MotionEvent.ACTION_UP || event.getAction() == MotionEvent.ACTION_CANCEL) {
                    isEnableTalking = false;
                    stopTalking();
                    view.setBackground(mActivity.getResources().getDrawable(R.drawable.talking));
                }
                // Returning false leaves the event unconsumed, so the button's own touch handling
                // still runs.
                return false;
            }
        });
        fullScreenBtn = mainLayout.findViewById(R.id.fullScreenBtn);
        fullScreenBtn.setOnClickListener(this);
        continuePlayerBtn = mainLayout.findViewById(R.id.continuePlayerBtn);
        continuePlayerBtn.setOnClickListener(this);
        messageText = mainLayout.findViewById(R.id.messageText);
        messageText.setOnClickListener(this);
        progressBar = mainLayout.findViewById(R.id.progressBar);


        // Cleared before the player is built, so every later onActivityResume goes to
        // switchVideoPlayerView.
        isFirstInit = false;
        // 创建视频播放对象
        initVideoPlayer();

        // 判断是否是全屏，并切换视图元素样式
        switchFullScreenViewStyle();

        mFrameLayout.addView(mainLayout);
        return mFrameLayout;
    }

    // 创建一个播放器
    private void initVideoPlayer () {
        // Only drops the references; the previous player is not stopped here, so
        // switchVideoPlayerView stops it before calling this.
        if(surfaceView != null){
            surfaceView = null;
        }
        if(hatomPlayer != null){
            hatomPlayer = null;
        }
        hatomPlayer = new DefaultHatomPlayer();
        surfaceView = mainLayout.findViewById(R.id.surfaceView);
        // The player renders into this SurfaceView's holder; each rebuild looks the view up again
        // and attaches the new player to it.
        hatomPlayer.setSurfaceHolder(surfaceView.getHolder());

        playConfig.hardDecode = true;
        playConfig.privateData = true;
        // 设置播放结果的回调函数
        hatomPlayer.setPlayStatusCallback((status, errorDetails) -> {
            mActivity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    progressBar.setVisibility(View.GONE);

                    if(status == PlayCallback.Status.SUCCESS){
                        messageText.setVisibility(View.GONE);
                        enableAudio(isEnableAudio);
                    }else if(status == PlayCallback.Status.FAILED){
                        messageText.setVisibility(View.VISIBLE);
                        messageText.setText("错误码：" + errorDetails);
                    }else if(status == PlayCallback.Status.EXCEPTION){
                        messageText.setVisibility(View.VISIBLE);
                        messageText.setText("错误码：" + errorDetails);
                    }

                    // Every status, including those with no branch above, reaches JS as
                    // onPlayerStatus with its name and detail.
                    callBackJSFunction(status.toString(), errorDetails, "onPlayerStatus");
                }
            });
        });

        // When voice talk reports FINISH, playback audio is turned back on because startTalking
        // muted it; every voice status is forwarded as onVoiceStatus.
        hatomPlayer.setVoiceStatusCallback((status, errorCode) -> {
            mActivity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    if(status == PlayCallback.Status.FINISH){
                        enableAudio(true);
                    }
                    callBackJSFunction(status.toString(), errorCode, "onVoiceStatus");
                }
            });
        });

        hatomPlayer.setPlayConfig(playConfig);
        // The spinner stays visible from construction until the first play status arrives.
        progressBar.setVisibility(View.VISIBLE);
    }

    // 设置视频播放流地址
    @UniComponentProp(name = "videoUrl")
    public void setVideoUrl(String newVideoUrl) {
        videoUrl = newVideoUrl;
    }
    // 设置对讲流地址
    @UniComponentProp(name = "talkUrl")
    public void setTalkUrl(String newTalkUrl) {
        talkUrl = newTalkUrl;
    }
    // 设置是否显示全屏按钮图标
    @UniComponentProp(name = "fullScreenIcon")
    public void setFullScreenIcon(Boolean newFullScreenIcon){
        // Stored as well as applied, because switchFullScreenViewStyle and hideCustomView check it
        // again when returning to portrait.
        fullScreenIcon = newFullScreenIcon;
        if(fullScreenIcon){
            fullScreenBtn.setVisibility(View.VISIBLE);
        }else {
            fullScreenBtn.setVisibility(View.GONE);
        }
    }

    // 播放视频
    @UniJSMethod
    public void startVideoPlayer() {
        if(hatomPlayer == null){
            return ;
        }
        // A null or empty URL shows a message instead of starting, and the spinner is hidden.
        if(videoUrl != null && !videoUrl.isEmpty()){
            progressBar.setVisibility(View.VISIBLE);
            // The data source is set on the calling thread; only start() is moved to a background
            // thread.
            hatomPlayer.setDataSource(videoUrl, null);
            // start() runs off the UI thread, on the player taken here.
            final HatomPlayer player = hatomPlayer;
            new Thread(new Runnable() {
                @Override
                public void run() {
                    player.start();
                }
            }).start();
        }else {
            progressBar.setVisibility(View.GONE);
            messageText.setVisibility(View.VISIBLE);
            messageText.setText("无法预览，当前摄像头流地址为空");
        }
    }

    // 开始对讲
    @UniJSMethod(uiThread = false)
    public void startTalking() {
        if(hatomPlayer == null){
            return ;
        }

        if(talkUrl == null || talkUrl.isEmpty()){
            mActivity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    Toast.makeText(mActivity, "无法对讲，当前对讲流地址为空", Toast.LENGTH_LONG).show();
                }
            });
            return ;
        }

        // Without the permission, only a request is made. Talking is retried from
        // onRequestPermissionsResult while still wanted.
        if (ContextCompat.checkSelfPermission(mActivity, Manifest.permission.RECORD_AUDIO) == PackageManager.PERMISSION_GRANTED) {
            // 当开启对讲时，禁用播放音频
            hatomPlayer.setVoiceDataSource(talkUrl, null);
            // enableAudio also stores false in isEnableAudio, so a player rebuilt during talk
            // stays muted until stopTalking turns audio back on.
            enableAudio(false);
            isEnableTalking = true;
            hatomPlayer.startVoiceTalk();
        } else {
            // Set before asking so the delayed retry in onRequestPermissionsResult knows talk is
            // still wanted; releasing the button clears it first, and the retry then does nothing.
            isEnableTalking = true;
            ActivityCompat.requestPermissions(mActivity, new String[]{Manifest.permission.RECORD_AUDIO}, RECORD_AUDIO_CODE);
        }
    }

    // 停止对讲
    @UniJSMethod(uiThread = false)
    public void stopTalking() {
        if(hatomPlayer != null){
            isEnableTalking = false;
            // Audio is re-enabled on every call, even with no talk running, so each button release
            // unmutes playback even if it was muted from the voice button.
            hatomPlayer.stopVoiceTalk();

            // 当关闭对讲时，开始播放音频
            enableAudio(true);
        }
    }

    // 停止播放
    @UniJSMethod
    public void destroyVideoPlayer() {
        if(hatomPlayer == null){
            return ;
        }
        // Stopping runs on a background thread, on the player taken here. hatomPlayer is nulled
        // at once, so the other methods return early.
        final HatomPlayer player = hatomPlayer;
        hatomPlayer = null;
        new Thread(new Runnable() {
            @Override
            public void run() {
                player.stopVoiceTalk();
                player.stop();
            }
        }).start();
    }

    // 控制播放音频
    @UniJSMethod
    public void enableAudio (boolean enableAudio) {
        if(hatomPlayer == null){
            return ;
        }
        // The choice is stored before being applied so success callbacks and rebuilds can reapply
        // it; with no player it is not stored at all.
        isEnableAudio = enableAudio;
        hatomPlayer.enableAudio(enableAudio);
    }

    // 是否正在对讲
    @UniJSMethod
    public boolean getTalkingState () {
        // Reports the wanted state, which becomes true as soon as a press or permission request
        // begins, before any voice callback confirms it.
        return isEnableTalking;
    }

    // 回调监听函数
    private void callBackJSFunction(String status, String message, String eventName) {
        // Status and message go into a PlayerStateEntity that fastjson serializes; JS receives the
        // JSON text as the string value of detail on the event named eventName.
        PlayerStateEntity playerStateEntity = new PlayerStateEntity();
        playerStateEntity.setStatus(status);
        playerStateEntity.setErrorCode(message);
        Map<String, Object> params = new HashMap<>();
        params.put("detail", JSONArray.toJSON(playerStateEntity).toString());
        fireEvent(eventName, params);
    }


    @Override
    public void onActivityCreate() {
        super.onActivityCreate();
    }

    @Override
    public void onActivityResume() {
        super.onActivityResume();
        if(!isFirstInit){
            switchVideoPlayerView();
        }
    }

    @Override
    public void onActivityPause() {
        super.onActivityPause();
    }

    @Override
    public void onActivityDestroy() {
        Log.i("onActivityDestroy","已执行......");
        // The player is released before the superclass handles destruction; the stop itself
        // finishes later on its own thread.
        destroyVideoPlayer();
        super.onActivityDestroy();
    }

    @Override
    public boolean onActivityBack() {
        return super.onActivityBack();
    }

    @Override
    public void onClick(View view) {

        int id = view.getId();
        if (id == R.id.ctrolVoiceBtn) {
            // Toggles from the stored state and swaps the icon; with no player enableAudio does
            // nothing and isEnableAudio is unchanged, but the icon still flips.
            if(isEnableAudio){
                enableAudio(false);
                ctrolVoiceBtn.setBackground(mActivity.getResources().getDrawable(R.drawable.voice_off));
            }else {
                enableAudio(true);
                ctrolVoiceBtn.setBackground(mActivity.getResources().getDrawable(R.drawable.voice_on));
            }
        } else if (id == R.id.backFullBtn) {
            hideCustomView();
        } else if (id == R.id.fullScreenBtn) {
            showCustomView();
        } else if (id == R.id.continuePlayerBtn) {
            // Retry button: starts playback again with the current videoUrl on the existing
            // player.
            startVideoPlayer();
        }
    }

    // 根据横竖屏切换控件显示样式
    private void switchFullScreenViewStyle () {
        // 横竖屏判断处理
        if (MyUtils.isPortrait(mActivity)) {
            // Portrait hides the fullscreen-only controls and shows the fullscreen button only
            // when fullScreenIcon allows it; landscape does the reverse. If neither check holds,
            // visibilities stay as the layout set them.
            ctrolVoiceBtn.setVisibility(View.GONE);
            talkingBtn.setVisibility(View.GONE);
            backFullBtn.setVisibility(View.GONE);
            if(fullScreenIcon){
                fullScreenBtn.setVisibility(View.VISIBLE);
            }
        } else if (MyUtils.isLandscape(mActivity)) {
            ctrolVoiceBtn.setVisibility(View.VISIBLE);
            talkingBtn.setVisibility(View.VISIBLE);
            backFullBtn.setVisibility(View.VISIBLE);
            // 隐藏原播放器对象的全屏按钮图标
            fullScreenBtn.setVisibility(View.GONE);
        }
    }

    // 全屏播放视频
    @UniJSMethod
    public void showCustomView() {


        // 只有竖屏切换全屏才生效
        if (MyUtils.isPortrait(mActivity)) {
            callBackJSFunction("fail", "0", "onVoiceStatus");
            // 设置当前Activity切换为横屏
            mActivity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);

            // The decor view is cast to FrameLayout so the holder can be laid over the whole
            // window.
            FrameLayout decor = (FrameLayout) mActivity.getWindow().getDecorView();
            fullscreenContainer = new FullscreenHolder(mActivity);

            // 隐藏原视图组件对象
            mFrameLayout.removeView(mainLayout);
            // mainLayout must leave mFrameLayout first, because a view that already has a parent
            // cannot be added to another.
            fullscreenContainer.addView(mainLayout, COVER_SCREEN_PARAMS);
            decor.addView(fullscreenContainer, COVER_SCREEN_PARAMS);

            // 隐藏状态栏
            setStatusBarVisibility(false);
            // Moving mainLayout takes its SurfaceView out of one parent and into another, so
            // playback is rebuilt against the surface in its new place.
            switchVideoPlayerView();

            // 切换全屏播放器元素样式
            ctrolVoiceBtn.setVisibility(View.VISIBLE);
            talkingBtn.setVisibility(View.VISIBLE);
            backFullBtn.setVisibility(View.VISIBLE);
            fullScreenBtn.setVisibility(View.GONE);
        }


    }

    // 结束全屏播放视频
    @UniJSMethod
    public void hideCustomView () {
        // Only runs in landscape. A view built in landscape has no fullscreenContainer and stays
        // in mFrameLayout.
        if (MyUtils.isLandscape(mActivity)) {
            // 设置当前Activity切换为竖屏
            mActivity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);

            // 显示状态栏
            setStatusBarVisibility(true);

            FrameLayout decor = (FrameLayout) mActivity.getWindow().getDecorView();
            // With no holder the moves are skipped, and mainLayout stays in mFrameLayout while
            // only the styling changes.
            if (fullscreenContainer != null) {
                fullscreenContainer.removeView(mainLayout);
                decor.removeView(fullscreenContainer);
                mFrameLayout.addView(mainLayout);
            }
            fullscreenContainer = null;
            // 设置原视图组件
            mainLayout.setVisibility(View.VISIBLE);
            switchVideoPlayerView();

            // 隐藏全屏播放器元素样式
            ctrolVoiceBtn.setVisibility(View.GONE);
            talkingBtn.setVisibility(View.GONE);
            backFullBtn.setVisibility(View.GONE);

            if(fullScreenIcon){
                fullScreenBtn.setVisibility(View.VISIBLE);
            }
        }
    }


    // 停止当前播放，重新创建播放器并播放
    private void switchVideoPlayerView () {
        // Returns when the player was destroyed or the videoUrl property was set to null.
        if(hatomPlayer == null || videoUrl == null){
            return ;
        }
        enableAudio(isEnableAudio);
        // The old player is stopped on a background thread. A new one is built on the UI thread
        // because it touches views, then started on another background thread. Stopping must come
        // first, because initVideoPlayer replaces the reference. Threads use the player taken
        // before them; none is built once the old one is destroyed or replaced.
        final HatomPlayer oldPlayer = hatomPlayer;
        new Thread(new Runnable() {
            @Override
            public void run() {
                oldPlayer.stop();
                oldPlayer.stopVoiceTalk();
                mActivity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        if (hatomPlayer != oldPlayer) {
                            return ;
                        }
                        initVideoPlayer();
                        final HatomPlayer newPlayer = hatomPlayer;
                        new Thread(new Runnable() {
                            @Override
                            public void run() {
                                // videoUrl is read when this thread runs, so a property change
                                // made in between is used by the new player.
                                newPlayer.setDataSource(videoUrl, null);
                                newPlayer.start();
                            }
                        }).start();
                    }
                });
            }
        }).start();
    }

    // 设置状态栏显示或隐藏
    private void setStatusBarVisibility(boolean visible) {
        // FLAG_FULLSCREEN is the mask, so only that bit changes: false gives flag =
        // FLAG_FULLSCREEN and hides the status bar, true gives 0 and clears it.
        int flag = visible ? 0 : WindowManager.LayoutParams.FLAG_FULLSCREEN;
        mActivity.getWindow().setFlags(flag, WindowManager.LayoutParams.FLAG_FULLSCREEN);
    }




    /**
     *  全屏容器界面
     */
    static class FullscreenHolder extends FrameLayout {
        public FullscreenHolder(Context context) {
            super(context);
            // Black fills any part of the window the layout does not cover.
            setBackgroundColor(context.getResources().getColor(android.R.color.black));
        }
        @Override
        public boolean onTouchEvent(MotionEvent evt) {
            // Consumes every touch that reaches the holder, so taps on its empty areas do not pass
            // to the page beneath it in the decor.
            return true;
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode){
            case RECORD_AUDIO_CODE:
                // An empty result array means the request was interrupted, and it is handled like
                // a denial.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    // Retries talking after 1000 ms on the Timer thread, which startTalking
                    // allows, if still wanted. The one-shot Timer then ends its thread.
                    Timer startTalkingTimer = new Timer();
                    startTalkingTimer.schedule(new TimerTask() {
                        @Override
                        public void run() {
                            startTalkingTimer.cancel();
                            if (isEnableTalking) {
                                startTalking();
                            }
                        }
                    }, 1000);
                } else {
                    // Denial clears the wanted flag and reports fail with code 0 as onVoiceStatus.
                    isEnableTalking = false;
                    callBackJSFunction("fail", "0", "onVoiceStatus");
                }
                break;
        }
    }
}
