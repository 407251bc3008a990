/*
 * STAND-IN for the native PJSIP stack (pjsua2), not part of the app: the negotiated stream of a call.
 */
package org.pjsip.pjsua2;

public class StreamInfo {
    private final String codecName;

    StreamInfo(String codecName) {
        this.codecName = codecName;
    }

    public String getCodecName() {
        return codecName;
    }

    public void delete() {}
}
