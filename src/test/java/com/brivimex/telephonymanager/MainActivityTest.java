/*
 * Robolectric tests drive MainActivity through its list, the add dialog behind the floating
 * button, the menu items and a long press, then check both the rows shown and the number table
 * itself. The static helpers seed, rows and waitFor are shared with TelePhonyServiceTest. seed
 * writes rows before the activity is built, so the activity shows them when it loads. Each test
 * assumes the table starts empty.
 */
package com.brivimex.telephonymanager;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.os.Looper;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.brivimex.telephonymanager.stubs.CarrierServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    /**
     * Returns the id from insert so a test can match it against the id shown in the row; add_time
     * is fixed at "1000".
     */
    static long seed(String num, int callCount, long callTime) {
        ContentValues values = new ContentValues();
        values.put("num", num);
        values.put("area", "中国移动");
        values.put("add_time", "1000");
        values.put("call_count", callCount);
        values.put("call_time", callTime);
        DBbridge db = new DBbridge(RuntimeEnvironment.getApplication());
        long id = db.insert("number", values);
        db.close();
        return id;
    }

    /**
     * Counts exact matches on num, so a test can check the table apart from what the list shows.
     */
    static int rows(String num) {
        DBbridge db = new DBbridge(RuntimeEnvironment.getApplication());
        Cursor c = db.query("number", new String[]{"id"}, "num=?", new String[]{num}, null, null, null);
        int count = c.getCount();
        c.close();
        db.close();
        return count;
    }

    /** Idles the main looper until done holds, for the look-up's background thread. */
    static void waitFor(java.util.function.BooleanSupplier done) throws InterruptedException {
        // Polls at most 200 times with 50 ms sleeps, about 10 seconds, and then returns without
        // failing, leaving the next assertion to catch a timeout. Idling the main looper runs
        // whatever the background look-up has posted back.
        for (int i = 0; i < 200 && !done.getAsBoolean(); i++) {
            Thread.sleep(50);
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    private MainActivity start() {
        // setup() runs create, start, postCreate, resume and visible, so the list and menu are
        // ready to use.
        return Robolectric.buildActivity(MainActivity.class).setup().get();
    }

    private View row(MainActivity activity, int position) {
        ListView list = activity.findViewById(R.id.list);
        // Builds a new view from the adapter with no view to reuse; it is not the child on screen,
        // but it holds the same texts.
        return list.getAdapter().getView(position, null, list);
    }

    private void clickRow(MainActivity activity, int position) {
        ListView list = activity.findViewById(R.id.list);
        // performItemClick calls the list's item-click listener as a tap would, with the position
        // also used as the id.
        list.performItemClick(row(activity, position), position, position);
    }

    private void confirm() {
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Idling runs the work the positive button queued, so its toast and list refresh are there
        // before the assertions.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private String text(View row, int id) {
        return ((TextView) row.findViewById(id)).getText().toString();
    }

    @Test
    public void openListsStoredNumbersAndStartsTheService() {
        long id = seed("13800138000", 0, 0);
        MainActivity activity = start();

        assertEquals(1, ((ListView) activity.findViewById(R.id.list)).getCount());
        View row = row(activity, 0);
        assertEquals(String.valueOf(id), text(row, R.id.list_id));
        assertEquals("13800138000", text(row, R.id.list_number));
        assertEquals("中国移动", text(row, R.id.list_area));
        // Compares with the app's own formatter rather than a fixed string, so the result does not
        // depend on the machine's time zone.
        assertEquals(new UtilsEx(activity).formatTimeByInt("1000"), text(row, R.id.list_time));
        assertNotNull(((Toolbar) activity.findViewById(R.id.toolbar)).getNavigationIcon());
        Intent service = shadowOf(activity).getNextStartedService();
        assertEquals(TelePhonyService.class.getName(), service.getComponent().getClassName());
    }

    private void addNumber(MainActivity activity, String number) {
        activity.findViewById(R.id.fab).performClick();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        ((EditText) dialog.findViewById(R.id.add_num)).setText(number);
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
    }

    @Test
    public void addLooksUpTheCarrierAndStoresTheNumberOnce() throws Exception {
        CarrierServer.start();
        MainActivity activity = start();
        ListView list = activity.findViewById(R.id.list);

        // A blank entry must store nothing and show no toast; the second wait below expects
        // exactly two toasts in all.
        addNumber(activity, "   ");
        addNumber(activity, "13912345678");
        waitFor(() -> ShadowToast.getTextOfLatestToast() != null);
        // The carrier comes from the local HTTPS server, which maps prefix 139 to the carrier
        // string checked below.
        assertEquals(activity.getString(R.string.add_ok), ShadowToast.getTextOfLatestToast());
        assertEquals(1, list.getCount());
        assertEquals("中国移动", text(row(activity, 0), R.id.list_area));
        assertEquals(1, rows("13912345678"));

        // Adding the same number again has to end in the is_exist toast, with the list and the
        // table both left at one row.
        addNumber(activity, "13912345678");
        waitFor(() -> ShadowToast.shownToastCount() == 2);
        assertEquals(activity.getString(R.string.is_exist), ShadowToast.getTextOfLatestToast());
        assertEquals(1, list.getCount());
        assertEquals(1, rows("13912345678"));
    }

    @Test
    public void deleteRemovesTheSelectedRowOnly() {
        seed("13800138000", 0, 0);
        seed("13300000000", 0, 0);
        MainActivity activity = start();
        ListView list = activity.findViewById(R.id.list);

        // With no row selected yet, delete must not open a confirmation dialog.
        shadowOf(activity).clickMenuItem(R.id.action_del);
        assertNull(ShadowAlertDialog.getLatestAlertDialog());

        // Selecting row 0 and confirming removes only 13800138000; the other row moves up to
        // position 0.
        clickRow(activity, 0);
        shadowOf(activity).clickMenuItem(R.id.action_del);
        confirm();
        assertEquals(activity.getString(R.string.del_ok), ShadowToast.getTextOfLatestToast());
        assertEquals(1, list.getCount());
        assertEquals("13300000000", text(row(activity, 0), R.id.list_number));
        assertEquals(0, rows("13800138000"));
    }

    @Test
    public void deleteOfARowAlreadyGoneKeepsTheList() {
        long id = seed("13800138000", 0, 0);
        MainActivity activity = start();
        clickRow(activity, 0);
        DBbridge db = new DBbridge(activity);
        // Removes the selected row behind the activity's back, so its delete matches nothing in
        // the table.
        db.delete("number", "id=?", new String[]{String.valueOf(id)});

        shadowOf(activity).clickMenuItem(R.id.action_del);
        confirm();
        assertEquals(activity.getString(R.string.del_fail), ShadowToast.getTextOfLatestToast());
        // After a failed delete the list is not refreshed, so it still shows the row that is gone.
        assertEquals(1, ((ListView) activity.findViewById(R.id.list)).getCount());
    }

    @Test
    public void longPressShowsHowOftenANumberWasBlocked() {
        // The first seeded row shows at position 0, with call_count 2 and call_time 5000.
        seed("13800138000", 2, 5000);
        seed("13300000000", 0, 0);
        MainActivity activity = start();
        ListView list = activity.findViewById(R.id.list);

        // Calls the long-click listener directly; a row whose call_count is 0 gets no toast.
        list.getOnItemLongClickListener().onItemLongClick(list, row(activity, 1), 1, 1);
        assertNull(ShadowToast.getTextOfLatestToast());
        list.getOnItemLongClickListener().onItemLongClick(list, row(activity, 0), 0, 0);
        // The toast is block_tip filled with the count, followed by the last blocked time
        // formatted like the list's times.
        assertEquals(activity.getString(R.string.block_tip, "2") + new UtilsEx(activity).formatTimeByInt("5000"),
                ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void aboutShowsTheVersionName() {
        MainActivity activity = start();
        shadowOf(activity).clickMenuItem(R.id.action_about);
        String message = shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString();
        // The message has to end with the version label shown in this assertion.
        assertTrue(message, message.endsWith("版本:V1.0"));
    }

    @Test
    public void updateOpensTheUpdatePage() {
        MainActivity activity = start();
        shadowOf(activity).clickMenuItem(R.id.action_update);
        Intent intent = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, intent.getAction());
        // The update item opens the update_url resource with an ACTION_VIEW intent.
        assertEquals(activity.getString(R.string.update_url), intent.getDataString());
    }
}
