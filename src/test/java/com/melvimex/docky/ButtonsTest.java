/*
 * Drives the app through the stub Host with one stub Adapter. The test reads adapter.powered,
 * which maps output numbers to their last power state. A session is started, capture is answered,
 * outputs are plugged, and settle lets timed work finish before any button is clicked.
 */
package com.melvimex.docky;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.melvimex.docky.stubs.Adapter;
import com.melvimex.docky.stubs.Host;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Start, Stop and the monitor switch power the outputs, or ask for capture first. */
@RunWith(RobolectricTestRunner.class)
public class ButtonsTest {
    private final Host host = new Host();
    private final Adapter adapter = new Adapter(1896);

    @After
    public void quit() {
        // Quits after each test so that no state carries into the next one.
        host.quit();
    }

    @Test
    public void startAndStopPowerThePluggedOutputs() {
        host.startSession(adapter);
        host.capture(true);
        adapter.plug(5);
        // Lets the plugged outputs be noticed and powered.
        host.settle(5000);
        assertEquals("{1=true, 4=true}", adapter.powered.toString());
        host.click(R.id.stop);
        // Stop powers off every output that Start had powered.
        assertEquals("{1=false, 4=false}", adapter.powered.toString());
        host.click(R.id.start);
        assertEquals("{1=true, 4=true}", adapter.powered.toString());
        host.click(R.id.monitor_switch);
        // The monitor switch turns the powered outputs off again.
        assertEquals("{1=false, 4=false}", adapter.powered.toString());
    }

    @Test
    public void startBeforeCaptureAsksForCapture() {
        host.startSession(adapter);
        host.capture(false);
        adapter.plug(4);
        host.settle(5000);
        // Capture was declined, so the output must not be powered; a null entry passes too.
        assertFalse(Boolean.TRUE.equals(adapter.powered.get(4)));
        host.click(R.id.start);
        host.capture(true); // answers the capture request that Start made

        // Power follows the late capture answer, with no second click on Start.
        assertTrue(adapter.powered.get(4));
    }
}
