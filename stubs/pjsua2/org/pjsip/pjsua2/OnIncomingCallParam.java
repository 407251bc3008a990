/*
 * STAND-IN for the native PJSIP stack (pjsua2), not part of the app: an incoming INVITE: the new call's id and the
 * received message.
 */
package org.pjsip.pjsua2;

public class OnIncomingCallParam {
    int callId;
    SipRxData rdata = new SipRxData();

    public int getCallId() {
        return callId;
    }

    public SipRxData getRdata() {
        return rdata;
    }
}
