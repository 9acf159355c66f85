package com.brivimex.telephonymanager;

import static org.robolectric.Shadows.shadowOf;

import android.widget.ListView;

import com.brivimex.telephonymanager.stubs.CarrierServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/**
 * The start (README): MainActivity as the launcher runs it, with the service it asks for, in
 * Robolectric; prints the toolbar's title and the rows of the list.
 */
@RunWith(RobolectricTestRunner.class)
public class Launch {
    @Test
    public void start() throws Exception {
        CarrierServer.start();
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).create().start().resume().get();
        Robolectric.buildService(TelePhonyService.class, shadowOf(activity).getNextStartedService()).create().startCommand(0, 1);
        System.out.println(activity.getSupportActionBar().getTitle());
        ListView list = activity.findViewById(R.id.list);
        for (int i = 0; i < list.getCount(); i++) {
            System.out.println(list.getItemAtPosition(i));
        }
    }
}
