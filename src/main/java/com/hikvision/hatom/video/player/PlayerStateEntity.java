/*
 * A mutable holder of two strings; both stay null until set, and neither setter checks its value.
 */
package com.hikvision.hatom.video.player;

/**
 * 回调给 JS 的播放/对讲状态，由 fastjson 序列化为 {"errorCode":…,"status":…}。
 */
public class PlayerStateEntity {

    private String status;
    private String errorCode;

    public String getStatus() {
        return status;
    }

    public void setStatus(String status) {
        this.status = status;
    }

    public String getErrorCode() {
        return errorCode;
    }

    public void setErrorCode(String errorCode) {
        this.errorCode = errorCode;
    }
}
