/*
 * STAND-IN for the native PJSIP stack (pjsua2), not part of the app: a received SIP message.
 */
package org.pjsip.pjsua2;

public class SipRxData {
    String wholeMsg = "";

    public String getWholeMsg() {
        return wholeMsg;
    }
}
