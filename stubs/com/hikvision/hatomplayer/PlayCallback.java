// Stand-in for the vendor's player SDK callbacks (the SDK is not rebuilt): the statuses a player
// reports for its stream and for its voice talk, each with an error detail.
package com.hikvision.hatomplayer;

public interface PlayCallback {

    enum Status { SUCCESS, FAILED, EXCEPTION, FINISH }

    interface StatusCallback {
        void onStatus(Status status, String errorCode);
    }
}
