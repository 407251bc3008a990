/*
 * STAND-IN for the native PJSIP stack (pjsua2), not part of the app: SIP transport types.
 */
package org.pjsip.pjsua2;

public final class pjsip_transport_type_e {
    public static final int PJSIP_TRANSPORT_TLS = 3;

    private pjsip_transport_type_e() {}
}
