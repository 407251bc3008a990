/*
 * STAND-IN for the native PJSIP stack (pjsua2), not part of the app: media settings, kept and not used.
 */
package org.pjsip.pjsua2;

public class MediaConfig {
    long clockRate;
    long sndClockRate;
    long channelCount;
    long ecOptions;
    long ecTailLen;

    public void setClockRate(long value) {
        clockRate = value;
    }

    public void setSndClockRate(long value) {
        sndClockRate = value;
    }

    public void setChannelCount(long value) {
        channelCount = value;
    }

    public void setEcOptions(long value) {
        ecOptions = value;
    }

    public void setEcTailLen(long value) {
        ecTailLen = value;
    }
}
