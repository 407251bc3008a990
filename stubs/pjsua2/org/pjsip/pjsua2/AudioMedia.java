/*
 * STAND-IN for the native PJSIP stack (pjsua2), not part of the app: an audio port of the conference bridge. No
 * audio flows; the level set on the capture device (the microphone) is what the far phone hears,
 * and FarPhone.captureLevel() reads it.
 */
package org.pjsip.pjsua2;

public class AudioMedia {
    private final boolean captureDevice;

    AudioMedia(boolean captureDevice) {
        this.captureDevice = captureDevice;
    }

    public void startTransmit(AudioMedia sink) {}

    public void adjustTxLevel(float level) {
        if (captureDevice) FarPhone.captureLevel = level;
    }
}
