/*
 * Checks UtilsEx helpers against fixed inputs: ModifyJson turns top-level JSON keys into Bundle
 * strings, md5 gives lowercase hex, and cpStr puts text on the clipboard. formatTimeByInt renders
 * epoch-millisecond strings in the default zone. addNumber and isBlock store and look up a number
 * in DBbridge.
 */
package com.brivimex.telephonymanager;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.ClipboardManager;
import android.content.Context;
import android.os.Bundle;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.TimeZone;

@RunWith(RobolectricTestRunner.class)
public class UtilsExTest {

    private final Context context = RuntimeEnvironment.getApplication();
    private final UtilsEx utilsEx = new UtilsEx(context);

    @Test
    public void publicHelpersDoTheirWork() {
        // A nested object comes back as its JSON text, and the number 1 comes back as "1".
        Bundle bundle = utilsEx.ModifyJson("{\"a\":1,\"b\":{\"c\":\"d\"}}");
        assertEquals("1", bundle.getString("a"));
        assertEquals("{\"c\":\"d\"}", bundle.getString("b"));

        assertEquals("0cc175b9c0f1b6a831c399e269772661", utilsEx.md5("a"));

        utilsEx.cpStr("13800138000");
        ClipboardManager cm = (ClipboardManager) context.getSystemService(Context.CLIPBOARD_SERVICE);
        assertEquals("13800138000", cm.getText().toString());

        TimeZone zone = TimeZone.getDefault();
        // The zone is fixed to GMT+8 so the text is known: 1462095000000 ms is 2016-05-01 09:30
        // UTC, which is 17:30 at +8. The finally block restores the zone for other tests.
        TimeZone.setDefault(TimeZone.getTimeZone("GMT+8"));
        try {
            assertEquals("2016-05-01 17:30", utilsEx.formatTimeByInt("1462095000000"));
        } finally {
            TimeZone.setDefault(zone);
        }

        DBbridge db = new DBbridge(context);
        assertTrue(utilsEx.addNumber(db, "13800138000", "中国移动").getAsLong("id") > 0);
        assertTrue(utilsEx.isBlock(db, "13800138000"));
        // Matching is exact, so a number one digit shorter is not blocked.
        assertFalse(utilsEx.isBlock(db, "1380013800"));
        db.close();
    }

    @Test
    public void modifyJsonGivesNullForNoTextAndEmptyForBadJson() {
        // Empty text gives null, while text that does not parse gives an empty Bundle.
        assertNull(utilsEx.ModifyJson(""));
        assertTrue(utilsEx.ModifyJson("not json").isEmpty());
    }
}
