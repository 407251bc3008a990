/*
 * STAND-IN for the native PJSIP stack (pjsua2), not part of the app: a list of ints.
 */
package org.pjsip.pjsua2;

public class IntVector {
    final int[] items;

    public IntVector(int[] items) {
        this.items = items.clone();
    }
}
