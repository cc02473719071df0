/*
 * Checks the opening exchange and the update flags. Each case plugs a fresh stub Adapter with the
 * given firmware, BL1 and layout versions, launches, and compares the adapter's log and
 * MainActivity's four static flags. Every case builds its own Host and quits it before the next
 * starts.
 */
package com.melvimex.docky;

import static org.junit.Assert.assertEquals;

import com.melvimex.docky.stubs.Adapter;
import com.melvimex.docky.stubs.Host;

import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The session's commands, and the update flags the version answers set. */
@RunWith(RobolectricTestRunner.class)
public class SessionTest {

    private static Adapter adapter(String firmware, String bl1, int layout) {
        Adapter adapter = new Adapter(1896);
        adapter.firmwareVersion = firmware;
        adapter.bl1Version = bl1;
        adapter.layoutVersion = layout;
        return adapter;
    }

    @Test
    public void sessionStartsWithPowerStreamHeartbeatAndVersions() {
        Host host = new Host();
        Adapter adapter = host.plugAdapter(adapter("v 2.0.24.0", "v 00.01.0004", 2), true);
        host.launch(false);
        List<String> heard = adapter.takeLog();
        // The order is fixed: power, frame index, volume, stream start and heartbeat, then the
        // three version queries.
        assertEquals(Arrays.asList("received set power status; answered", "received zero frame index",
                "received audio volume 1", "received start stream; answered", "received heartbeat on; answered",
                "received version query (firmware); answered v 2.0.24.0",
                "received version query (BL1); answered v 00.01.0004",
                "received version query (layout); answered 2"), heard);
        assertEquals("[false, false, false, false]", flags());
        host.quit();
    }

    @Test
    public void versionAnswersSetTheUpdateFlags() {
        // firmware, BL1 and layout older; then a branch firmware ('n'), which is never updated
        String[][] cases = {{"v 2.0.20.0", "v 00.01.0003", "1", "[true, true, true, false]"},
                {"n 2.0.20.0", "V 00.01.0005", "2", "[false, false, false, true]"}};
        for (String[] c : cases) {
            Host host = new Host();
            // The second case gives a newer BL1 with a capital V and the current layout, so only
            // the 'n' prefix sets a flag.
            host.plugAdapter(adapter(c[0], c[1], Integer.parseInt(c[2])), true);
            host.launch(false);
            assertEquals(c[0], c[3], flags());
            host.quit();
        }
    }

    /**
     * Lists the flags in the order firmware, BL1, layout, branch, so that a case's expected string
     * lines up with them.
     */
    private static String flags() {
        return Arrays.toString(new boolean[] {MainActivity.firmwareNeedsUpdate, MainActivity.bl1NeedsUpdate,
                MainActivity.layoutNeedsUpdate, MainActivity.branchNoUpdate});
    }
}
