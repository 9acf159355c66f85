/*
 * Stand-in (stubs/) for the phone itself: Robolectric's TelephonyManager, whose hidden
 * getITelephony() gives a device that ends the ringing call (its state goes back to idle).
 * Registered for every run in src/test/resources/robolectric.properties.
 */
package com.brivimex.telephonymanager.stubs;

import android.telephony.TelephonyManager;

import com.android.internal.telephony.ITelephony;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowTelephonyManager;

@Implements(TelephonyManager.class)
public class ShadowPhone extends ShadowTelephonyManager {

    private static ShadowPhone ringing;

    @Override
    public void setCallState(int callState, String incomingPhoneNumber) {
        ringing = callState == TelephonyManager.CALL_STATE_RINGING ? this : null;
        super.setCallState(callState, incomingPhoneNumber);
    }

    @Implementation
    protected static ITelephony getITelephony() {
        return () -> {
            if (ringing != null) {
                ringing.setCallState(TelephonyManager.CALL_STATE_IDLE, null);
            }
        };
    }
}
