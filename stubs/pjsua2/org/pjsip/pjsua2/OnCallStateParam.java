/*
 * STAND-IN for the native PJSIP stack (pjsua2), not part of the app: parameter of onCallState (the state is read
 * through Call.getInfo()).
 */
package org.pjsip.pjsua2;

public class OnCallStateParam {}
