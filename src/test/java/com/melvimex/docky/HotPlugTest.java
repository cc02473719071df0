/*
 * Checks monitor hot-plug. Adapter.plug takes a status code, Host.settle lets the app answer it,
 * and the test then reads the mode the app set per output slot from adapter.modeSet and the
 * visibility of the output views. As the asserts show, status 4 drives slot 4 and the hdmi view, 5
 * also drives slot 1 and the dvi view, and 0 brings back the status text.
 */
package com.melvimex.docky;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;

import android.view.View;

import com.melvimex.docky.stubs.Adapter;
import com.melvimex.docky.stubs.Host;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Monitor hot-plug sets each output's mode and shows which outputs are on. */
@RunWith(RobolectricTestRunner.class)
public class HotPlugTest {
    private final Host host = new Host();
    private final Adapter adapter = new Adapter(1896);

    @After
    public void quit() {
        host.quit();
    }

    /**
     * The settle after each plug lets the app finish reacting to the change before the asserts
     * read modeSet or the views.
     */
    private void plug(int status) {
        adapter.plug(status);
        host.settle(5000);
    }

    private int shown(int id) {
        return host.activity.findViewById(id).getVisibility();
    }

    @Test
    public void plugsSetPreferredModesAndShowTheOutputs() {
        host.startSession(adapter);
        host.capture(false);
        plug(4);
        // the monitor's best mode, 3840x2160, is capped at 1920x1080 60 Hz
        assertArrayEquals(new int[] {1920, 1080, 60, 32}, adapter.modeSet.get(4));
        assertEquals(View.VISIBLE, shown(R.id.hdmi));
        assertEquals(View.GONE, shown(R.id.dvi));
        plug(5);
        // both outputs take the best mode both monitors have
        assertArrayEquals(new int[] {1280, 720, 60, 32}, adapter.modeSet.get(4));
        assertArrayEquals(new int[] {1280, 720, 60, 32}, adapter.modeSet.get(1));
        assertEquals(View.VISIBLE, shown(R.id.dvi));
        // With status 0 the status text takes the place of the monitor image.
        plug(0);
        assertEquals(View.VISIBLE, shown(R.id.monitor_status));
        assertEquals(View.GONE, shown(R.id.monitor_image));
    }

    @Test
    public void huaweiDrivesOneOutputOnly() {
        // On the phone brand set here, status 5 still drives only slot 4 at 1920x1080. Slot 1 gets
        // no mode, stays unpowered and is not shown.
        host.phone("HUAWEI", "ELS-AN00", "HUAWEI");
        host.startSession(adapter);
        host.capture(false);
        plug(5);
        assertArrayEquals(new int[] {1920, 1080, 60, 32}, adapter.modeSet.get(4));
        assertNull(adapter.modeSet.get(1));
        assertFalse(adapter.powered.get(1));
        assertEquals(View.GONE, shown(R.id.dvi));
    }
}
