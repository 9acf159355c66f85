/*
 * Robolectric tests feed call states to the TelephonyManager the service uses and check how
 * TelePhonyService reacts. For a ringing number that is not in the table, it looks up the carrier
 * over HTTPS and shows a floating window. For a number that is in the table, it hangs up, shows a
 * toast and updates that row's counters. Hanging up goes through ShadowPhone's getITelephony,
 * which puts the call state back to idle. Because the window appears only after the background
 * look-up, the tests poll for it with MainActivityTest.waitFor.
 */
package com.brivimex.telephonymanager;

import static com.brivimex.telephonymanager.MainActivityTest.seed;
import static com.brivimex.telephonymanager.MainActivityTest.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.database.Cursor;
import android.os.Looper;
import android.telephony.TelephonyManager;
import android.widget.RelativeLayout;

import com.brivimex.telephonymanager.stubs.CarrierServer;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowTelephonyManager;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class TelePhonyServiceTest {

    private TelePhonyService service;
    private TelephonyManager tm;

    @Before
    public void setUp() throws Exception {
        // The look-up server must be running before any ring, or the window never gets a carrier.
        CarrierServer.start();
        service = Robolectric.setupService(TelePhonyService.class);
        // The tests set call states on this instance; the service's reactions are then read from
        // mFloatLayout, the toast and the table.
        tm = (TelephonyManager) service.getSystemService(TelephonyManager.class);
    }

    private void setCallState(int state, String number) {
        ((ShadowTelephonyManager) Shadow.extract(tm)).setCallState(state, number);
        // Idling lets listener callbacks posted to the main looper run before the test reads the
        // result.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private RelativeLayout ring(String number) throws InterruptedException {
        setCallState(TelephonyManager.CALL_STATE_RINGING, number);
        // mFloatLayout is set only once the carrier answer has come back, so the test polls for
        // it.
        waitFor(() -> service.mFloatLayout != null);
        return service.mFloatLayout;
    }

    @Test
    public void unknownCallerGetsAWindowWithItsCarrier() throws Exception {
        // CarrierServer maps prefix 150 to the carrier string checked here.
        RelativeLayout first = ring("15012345678");
        assertEquals("中国移动", service.mFloatView.getText().toString());
        // The server does not know prefix 120 and answers without "carrier"; this second ring
        // replaces the first window and shows the fallback text instead.
        setCallState(TelephonyManager.CALL_STATE_RINGING, "12012345678");
        waitFor(() -> service.mFloatLayout != first);
        assertFalse(first.isAttachedToWindow());
        assertEquals("地区:未知", service.mFloatView.getText().toString());
        RelativeLayout window = service.mFloatLayout;
        // Going off-hook removes the window at once, with no wait needed.
        setCallState(TelephonyManager.CALL_STATE_OFFHOOK, null);
        assertFalse(window.isAttachedToWindow());

        window = ring("12012345678");
        window.performClick();
        // Two clicks leave the window attached; the test expects the third click to remove it.
        window.performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(window.isAttachedToWindow());
        window.performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(window.isAttachedToWindow());
    }

    @Test
    public void listedCallerIsCountedAndHungUp() {
        long id = seed("13800138000", 0, 0);
        long other = seed("13900139000", 0, 0);
        // Only the ringing number's row should change; the other row seeded alongside it has to
        // stay at 0.
        setCallState(TelephonyManager.CALL_STATE_RINGING, "13800138000");

        // Back at idle shows that endCall reached the phone, since ShadowPhone resets the state
        // only from there.
        assertEquals(TelephonyManager.CALL_STATE_IDLE, tm.getCallState());
        assertEquals(service.getString(R.string.end_call, "13800138000"), ShadowToast.getTextOfLatestToast());
        DBbridge db = new DBbridge(service);
        Cursor c = db.query("number", new String[]{"call_count", "call_time"}, "id=?", new String[]{String.valueOf(id)}, null, null, null);
        c.moveToNext();
        assertEquals(1, c.getInt(0));
        // call_time only has to be positive, because it records the moment of the hang-up.
        assertTrue(c.getLong(1) > 0);
        c.close();
        c = db.query("number", new String[]{"call_count"}, "id=?", new String[]{String.valueOf(other)}, null, null, null);
        c.moveToNext();
        assertEquals(0, c.getInt(0));
        c.close();
        db.close();
    }
}
