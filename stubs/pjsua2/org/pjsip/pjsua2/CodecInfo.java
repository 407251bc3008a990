/*
 * STAND-IN for the native PJSIP stack (pjsua2), not part of the app: one codec of the endpoint.
 */
package org.pjsip.pjsua2;

public class CodecInfo {
    private final String codecId;

    CodecInfo(String codecId) {
        this.codecId = codecId;
    }

    public String getCodecId() {
        return codecId;
    }
}
