/*
 * STAND-IN for the native PJSIP stack (pjsua2), not part of the app: a list of RTCP feedback capabilities.
 */
package org.pjsip.pjsua2;

import java.util.ArrayList;
import java.util.List;

public class RtcpFbCapVector {
    final List<RtcpFbCap> items = new ArrayList<>();

    public boolean add(RtcpFbCap item) {
        return items.add(item);
    }
}
