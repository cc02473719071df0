/*
 * Each test plugs or assigns a stub Adapter, launches the activity through Host, and then answers
 * the privacy and permission prompts. The adapter's log shows what the app sent, and a "received
 * heartbeat on; answered" entry marks an opened session. Host.exited and the activity's finishing
 * state show whether the app ended.
 */
package com.melvimex.docky;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.widget.TextView;

import com.melvimex.docky.stubs.Adapter;
import com.melvimex.docky.stubs.Host;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The adapter is found, asked for, opened; attach and detach. */
@RunWith(RobolectricTestRunner.class)
public class ConnectionTest {
    private final Host host = new Host();

    @After
    public void quit() {
        host.quit();
    }

    private String usbLabel() {
        // Label showing the adapter's USB version.
        return ((TextView) host.activity.findViewById(R.id.usb_version)).getText().toString();
    }

    @Test
    public void listedAdapterIsOpenedOncePermitted() {
        // false: the adapter is only listed; the next test passes true together with launch(true).
        Adapter adapter = host.plugAdapter(new Adapter(1896), false);
        host.launch(false);
        host.privacy(true);
        assertTrue("nothing is sent before permission", adapter.takeLog().isEmpty());
        host.permit(true);
        // The heartbeat answer shows the session opened once permission was given.
        assertTrue(adapter.takeLog().contains("received heartbeat on; answered"));
        // Adapter.usb3 is left at its default here; the next test clears it and expects USB2.0.
        assertEquals("USB3.0", usbLabel());
        assertFalse(host.exited());
    }

    @Test
    public void adapterInTheLaunchIntentIsOpenedAtOnce() {
        Adapter adapter = new Adapter(1888);
        adapter.usb3 = false;
        host.plugAdapter(adapter, true);
        host.launch(true);
        // Opened without any privacy or permission step.
        assertTrue(adapter.takeLog().contains("received heartbeat on; answered"));
        assertEquals("USB2.0", usbLabel());
    }

    @Test
    public void attachWhileRunningStartsTheSession() {
        // The adapter is set before launch and attached only after the privacy answer.
        host.adapter = new Adapter(1896);
        host.launch(false);
        host.privacy(true);
        host.attach();
        assertTrue(host.adapter.takeLog().contains("received heartbeat on; answered"));
    }

    @Test
    public void anotherAdapterAttachedDuringASessionIsLeftAlone() {
        host.startSession(new Adapter(1896));
        host.adapter = new Adapter(1896);
        host.attach();
        // The second adapter receives nothing while the first session runs.
        assertTrue(host.adapter.takeLog().isEmpty());
        assertFalse(host.exited());
    }

    @Test
    public void deniedPermissionEndsTheApp() {
        host.plugAdapter(new Adapter(1896), false);
        host.launch(false);
        host.permit(false);
        assertTrue(host.exited());
        // A denial both exits and finishes the activity.
        assertTrue(host.activity.isFinishing());
    }

    @Test
    public void detachEndsTheApp() {
        host.startSession(new Adapter(1896));
        // Detaching the adapter of a running session ends the app.
        host.detach();
        assertTrue(host.exited());
    }
}
