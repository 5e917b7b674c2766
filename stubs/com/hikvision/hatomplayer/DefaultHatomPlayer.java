// Stand-in for the vendor's player (a renderer and stream client, not rebuilt): it renders and
// decodes nothing. start() and startVoiceTalk() open a TCP connection to the URL's host and port
// (its scheme's usual port when it names none) and report SUCCESS, or FAILED with the cause, or
// EXCEPTION while HatomPlayerSDK is not initialised; stop() and stopVoiceTalk() close them.
package com.hikvision.hatomplayer;

import android.view.SurfaceHolder;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.URI;
import java.util.Map;

public class DefaultHatomPlayer implements HatomPlayer {

    private PlayCallback.StatusCallback playStatusCallback;
    private PlayCallback.StatusCallback voiceStatusCallback;
    private String dataSource, voiceDataSource;
    private boolean audioEnabled = true;
    private Socket stream, talk;

    @Override
    public void setSurfaceHolder(SurfaceHolder surfaceHolder) {
    }

    @Override
    public void setPlayConfig(PlayConfig playConfig) {
    }

    @Override
    public void setPlayStatusCallback(PlayCallback.StatusCallback callback) {
        playStatusCallback = callback;
    }

    @Override
    public void setVoiceStatusCallback(PlayCallback.StatusCallback callback) {
        voiceStatusCallback = callback;
    }

    @Override
    public void setDataSource(String url, Map<String, String> headers) {
        dataSource = url;
    }

    @Override
    public void start() {
        stop();
        stream = open(dataSource, playStatusCallback);
    }

    @Override
    public void stop() {
        close(stream);
        stream = null;
    }

    @Override
    public void setVoiceDataSource(String url, Map<String, String> headers) {
        voiceDataSource = url;
    }

    @Override
    public void startVoiceTalk() {
        close(talk);
        talk = open(voiceDataSource, voiceStatusCallback);
    }

    @Override
    public void stopVoiceTalk() {
        if (talk != null) {
            close(talk);
            talk = null;
            voiceStatusCallback.onStatus(PlayCallback.Status.FINISH, "0");
        }
    }

    @Override
    public void enableAudio(boolean enable) {
        audioEnabled = enable;
    }

    // Reports the outcome to callback; the open connection, or null.
    private static Socket open(String url, PlayCallback.StatusCallback callback) {
        if (!HatomPlayerSDK.initialized) {
            callback.onStatus(PlayCallback.Status.EXCEPTION, "HatomPlayerSDK is not initialized");
            return null;
        }
        try {
            Socket socket = connect(url);
            callback.onStatus(PlayCallback.Status.SUCCESS, "0");
            return socket;
        } catch (Exception e) {
            callback.onStatus(PlayCallback.Status.FAILED, e.toString());
            return null;
        }
    }

    private static Socket connect(String url) throws Exception {
        URI uri = new URI(url);
        int port = uri.getPort();
        if (port == -1) {
            switch (String.valueOf(uri.getScheme())) {
                case "http": case "ws": port = 80; break;
                case "https": case "wss": port = 443; break;
                case "rtsp": port = 554; break;
                case "rtmp": port = 1935; break;
                default: throw new IllegalArgumentException("no port in " + url);
            }
        }
        Socket socket = new Socket();
        try {
            socket.connect(new InetSocketAddress(uri.getHost(), port), 3000);
        } catch (Exception e) {
            close(socket);
            throw e;
        }
        return socket;
    }

    private static void close(Socket socket) {
        if (socket != null) {
            try {
                socket.close();
            } catch (IOException ignored) {
            }
        }
    }
}
