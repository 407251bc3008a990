/*
 * STAND-IN for the native PJSIP stack (pjsua2), not part of the app: the endpoint's codec list.
 */
package org.pjsip.pjsua2;

import java.util.ArrayList;
import java.util.List;

public class CodecInfoVector2 {
    private final List<CodecInfo> items = new ArrayList<>();

    CodecInfoVector2(String... codecIds) {
        for (String codecId : codecIds) items.add(new CodecInfo(codecId));
    }

    public int size() {
        return items.size();
    }

    public CodecInfo get(int index) {
        return items.get(index);
    }
}
