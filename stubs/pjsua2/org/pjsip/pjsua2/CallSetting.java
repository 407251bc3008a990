/*
 * STAND-IN for the native PJSIP stack (pjsua2), not part of the app: a call's media counts (one audio stream by
 * default).
 */
package org.pjsip.pjsua2;

public class CallSetting {
    private final long audioCount;

    CallSetting(boolean useDefault) {
        audioCount = useDefault ? 1 : 0;
    }

    public long getAudioCount() {
        return audioCount;
    }

    public long getVideoCount() {
        return 0;
    }

    public long getTextCount() {
        return 0;
    }
}
