/*
 * STAND-IN for the native PJSIP stack (pjsua2), not part of the app: a call's media list: one active audio stream
 * once the call is connected, empty before and after.
 */
package org.pjsip.pjsua2;

import java.util.ArrayList;
import java.util.List;

public class CallMediaInfoVector {
    private final List<CallMediaInfo> items = new ArrayList<>();

    CallMediaInfoVector(boolean audioActive) {
        if (audioActive) items.add(new CallMediaInfo());
    }

    public int size() {
        return items.size();
    }

    public CallMediaInfo get(int index) {
        return items.get(index);
    }
}
