/*
 * STAND-IN for the native PJSIP stack (pjsua2), not part of the app: an account's credential list.
 */
package org.pjsip.pjsua2;

import java.util.ArrayList;
import java.util.List;

public class AuthCredInfoVector {
    final List<AuthCredInfo> items = new ArrayList<>();

    public boolean add(AuthCredInfo item) {
        return items.add(item);
    }
}
