/*
 * STAND-IN for the native PJSIP stack (pjsua2), not part of the app: options of a call operation.
 */
package org.pjsip.pjsua2;

public class CallOpParam {
    private final CallSetting opt;
    int statusCode;

    public CallOpParam(boolean useDefaultCallSetting) {
        opt = new CallSetting(useDefaultCallSetting);
    }

    public CallSetting getOpt() {
        return opt;
    }

    public void setStatusCode(int value) {
        statusCode = value;
    }
}
