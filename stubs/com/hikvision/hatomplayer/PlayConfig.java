// Stand-in for the vendor's player SDK play options (the SDK is not rebuilt).
package com.hikvision.hatomplayer;

public class PlayConfig {
    public boolean hardDecode;
    public boolean privateData;
}
