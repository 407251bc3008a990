/*
 * STAND-IN for the native PJSIP stack (pjsua2), not part of the app: SRTP options.
 */
package org.pjsip.pjsua2;

public class SrtpOpt {
    IntVector keyings = new IntVector(new int[0]);

    public void setKeyings(IntVector value) {
        keyings = value;
    }
}
