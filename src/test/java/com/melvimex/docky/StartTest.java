package com.melvimex.docky;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.os.Looper;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class StartTest {

    @Test
    public void mainScreenAndPrivacyConsent() {
        ActivityController<MainActivity> first = Robolectric.buildActivity(MainActivity.class).setup();
        MainActivity activity = first.get();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(activity.getApplication() instanceof MyApplication);
        assertEquals("Adapter not connected", ((TextView) activity.findViewById(R.id.devices_status)).getText().toString());

        Dialog tips = ShadowDialog.getLatestDialog();
        assertTrue(tips instanceof PrivacyTipsDialog);
        assertTrue(tips.isShowing());
        tips.findViewById(R.id.btn_enter).performClick();
        assertFalse(tips.isShowing());
        assertEquals(true, Prefs.getValue(activity, "sp_privacy", false));
        first.pause().stop().destroy();

        ShadowDialog.reset();
        Robolectric.buildActivity(MainActivity.class).setup();
        assertNull(ShadowDialog.getLatestDialog());
    }
}
