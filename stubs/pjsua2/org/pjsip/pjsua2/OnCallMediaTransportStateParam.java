/*
 * STAND-IN for the native PJSIP stack (pjsua2), not part of the app: parameter of onCallMediaTransportState, which
 * the stand-in never calls (it has no media transport).
 */
package org.pjsip.pjsua2;

public class OnCallMediaTransportStateParam {
    int medIdx;
    int state;
    int status;
    int sipErrorCode;

    public int getMedIdx() {
        return medIdx;
    }

    public int getState() {
        return state;
    }

    public int getStatus() {
        return status;
    }

    public int getSipErrorCode() {
        return sipErrorCode;
    }
}
