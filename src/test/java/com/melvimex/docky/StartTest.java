/*
 * Launches the app twice. The first launch, with no stored consent, shows PrivacyTipsDialog over
 * the not-connected main screen, and accepting stores sp_privacy true. The second launch shows no
 * dialog and keeps running. The default passed at the read is false, so reading true proves the
 * value was stored, and the relaunch on the same host sees it.
 */
package com.melvimex.docky;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.widget.TextView;

import com.melvimex.docky.stubs.Host;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Started from the launcher: the main screen and the privacy tips on first start. */
@RunWith(RobolectricTestRunner.class)
public class StartTest {

    @Test
    public void mainScreenAndPrivacyConsent() {
        Host host = new Host();
        MainActivity activity = host.launch(false);
        assertTrue(activity.getApplication() instanceof MyApplication);
        assertEquals("Adapter not connected", ((TextView) activity.findViewById(R.id.devices_status)).getText().toString());
        assertTrue(host.screen().contains("toolbar: Docky | menu: About, Privacy policy"));
        assertTrue(host.showingDialog() instanceof PrivacyTipsDialog);
        host.privacy(true);
        assertNull(host.showingDialog());
        assertEquals(true, Prefs.getValue(activity, "sp_privacy", false));
        host.quit();

        host.launch(false);
        assertNull(host.showingDialog());
        assertFalse(host.activity.isFinishing());
        host.quit();
    }
}
