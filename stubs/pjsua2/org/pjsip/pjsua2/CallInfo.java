/*
 * STAND-IN for the native PJSIP stack (pjsua2), not part of the app: a snapshot of a call.
 */
package org.pjsip.pjsua2;

public class CallInfo {
    private final int id;
    private final int state;
    private final int lastStatusCode;
    private final String remoteUri;
    private final CallMediaInfoVector media;

    CallInfo(int id, int state, int lastStatusCode, String remoteUri, boolean audioActive) {
        this.id = id;
        this.state = state;
        this.lastStatusCode = lastStatusCode;
        this.remoteUri = remoteUri;
        this.media = new CallMediaInfoVector(audioActive);
    }

    public int getId() {
        return id;
    }

    public int getState() {
        return state;
    }

    public int getLastStatusCode() {
        return lastStatusCode;
    }

    public String getRemoteUri() {
        return remoteUri;
    }

    public CallMediaInfoVector getMedia() {
        return media;
    }
}
