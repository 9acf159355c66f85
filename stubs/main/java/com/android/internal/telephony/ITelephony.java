/*
 * Stand-in (stubs/) for the phone's telephony service interface: android-all's ITelephony has no
 * endCall(), which the app calls to hang up a blocked call. The device behind it is
 * stubs/test/.../ShadowPhone.
 */
package com.android.internal.telephony;

public interface ITelephony {
    void endCall();
}
