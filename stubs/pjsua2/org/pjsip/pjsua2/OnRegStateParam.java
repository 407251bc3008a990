/*
 * STAND-IN for the native PJSIP stack (pjsua2), not part of the app: a registration result from the registrar.
 */
package org.pjsip.pjsua2;

public class OnRegStateParam {
    int status;
    int code;
    long expiration;

    public int getStatus() {
        return status;
    }

    public int getCode() {
        return code;
    }

    public long getExpiration() {
        return expiration;
    }
}
