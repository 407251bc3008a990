/*
 * STAND-IN for the native PJSIP stack (pjsua2), not part of the app: the sound devices: a capture and a playback port.
 */
package org.pjsip.pjsua2;

public class AudDevManager {
    private final AudioMedia capture = new AudioMedia(true);
    private final AudioMedia playback = new AudioMedia(false);

    public AudioMedia getCaptureDevMedia() {
        return capture;
    }

    public AudioMedia getPlaybackDevMedia() {
        return playback;
    }
}
