/*
 * Covers the two ways the app asks the adapter for USB 2.0. Five quick taps on the status text
 * store "usb2" in smi_usb_patch, and the next session reads that value, sends the speed command
 * and exits. A listed phone model gets the same command and exit with no taps.
 */
package com.melvimex.docky;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import com.melvimex.docky.stubs.Adapter;
import com.melvimex.docky.stubs.Host;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The USB speed switch. */
@RunWith(RobolectricTestRunner.class)
public class UsbSpeedTest {

    @Test
    public void fiveQuickTapsStoreUsb2AndTheNextSessionSlowsTheLink() {
        Host host = new Host();
        host.startSession(new Adapter(1896));
        for (int i = 0; i < 5; i++) {
            // The taps come back to back with no settle between them. The toast is checked only
            // after a one-second settle.
            host.activity.findViewById(R.id.devices_status).performClick();
        }
        host.settle(1000);
        assertTrue(host.newToasts().contains("Slow down to USB2.0, need to re-plug device!"));
        assertEquals("usb2", host.app.getSharedPreferences("smi_usb_patch", Context.MODE_PRIVATE).getString("speed", null));
        host.quit();

        // The new Host and Adapter share nothing with the first session except the stored
        // preference.
        Host next = new Host();
        Adapter adapter = next.plugAdapter(new Adapter(1896), true);
        next.launch(false);
        assertTrue(adapter.takeLog().contains("received set USB speed: USB2.0 from the next plug"));
        assertTrue(next.exited());
        next.quit();
    }

    @Test
    public void listedModelOnUsb3SlowsTheLinkAndExits() {
        Host host = new Host();
        host.phone("Google", "Pixel 3", "google");
        Adapter adapter = host.plugAdapter(new Adapter(1896), true);
        host.launch(false);
        assertTrue(adapter.takeLog().contains("received set USB speed: USB2.0 from the next plug"));
        assertTrue(host.exited());
        host.quit();
    }
}
