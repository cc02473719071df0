/*
 * Tests three static helpers directly on the Robolectric application. ToastUtil keeps a static
 * lastShownTimes map, which the test reads by reflection and clears first, so toasts from earlier
 * tests cannot suppress these. Prefs picks the preference type from the value or default it is
 * given. BrandUtils reads the build brand, which ShadowBuild sets, and the background_pop
 * preference.
 */
package com.melvimex.docky;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;

import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowBuild;
import org.robolectric.util.ReflectionHelpers;

/** ToastUtil's three-second rule and pruning, Prefs' type dispatch, BrandUtils' brand checks. */
@RunWith(RobolectricTestRunner.class)
public class UtilRulesTest {
    private final Application app = RuntimeEnvironment.getApplication();

    @Test
    public void aToastTextShowsOnceInThreeSecondsAndOldTextsArePruned() {
        Map<String, Long> shown = ReflectionHelpers.getStaticField(ToastUtil.class, "lastShownTimes");
        shown.clear();
        ToastUtil.showToast(app, "a");
        ToastUtil.showToast(app, "a");
        assertEquals(1, shadowOf(app).getShownToasts().size());
        // Backdating the entry by 3001 ms, just past three seconds, lets the same text show again.
        shown.put("a", System.currentTimeMillis() - 3001);
        ToastUtil.showToast(app, "a");
        assertEquals(2, shadowOf(app).getShownToasts().size());
        // Twenty entries at time 0 are long expired. Showing "new" prunes them, leaving at most
        // "a" and "new".
        for (int i = 0; i < 20; i++) {
            shown.put("old" + i, 0L);
        }
        ToastUtil.showToast(app, "new");
        assertTrue(shown.size() <= 2);
        assertTrue(shown.containsKey("new"));
    }

    @Test
    public void prefsStoreAndReadByTheValuesType() {
        Prefs.putValue(app, "s", "text");
        Prefs.putValue(app, "i", 7);
        Prefs.putValue(app, "b", true);
        Prefs.putValue(app, "f", 1.5f);
        Prefs.putValue(app, "l", 9L);
        // A StringBuilder is read back with a String default as "other", so a value of any other
        // type is stored as a string.
        Prefs.putValue(app, "o", new StringBuilder("other"));
        assertEquals("text", Prefs.getValue(app, "s", ""));
        assertEquals(7, Prefs.getValue(app, "i", 0));
        assertEquals(true, Prefs.getValue(app, "b", false));
        assertEquals(1.5f, Prefs.getValue(app, "f", 0f));
        assertEquals(9L, Prefs.getValue(app, "l", 0L));
        assertEquals("other", Prefs.getValue(app, "o", ""));
        assertEquals(3L, Prefs.getValue(app, "missing", 3L));
        // With a null default no type matches, so null comes back even for a stored key.
        assertNull(Prefs.getValue(app, "s", null));
        try {
            // An int default on a key that holds a string must throw ClassCastException.
            Prefs.getValue(app, "s", 0);
            throw new AssertionError("a String read as an int");
        } catch (ClassCastException expected) {
        }
    }

    @Test
    public void brandChecksIgnoreCaseAndOnlyNoDisablesThePopup() {
        // Brands match regardless of case. A null brand matches none of them.
        ShadowBuild.setBrand("Honor");
        assertTrue(BrandUtils.isHuaweiOrHonor());
        ShadowBuild.setBrand("oppo");
        assertTrue(BrandUtils.isOppo());
        assertFalse(BrandUtils.isVivo());
        ShadowBuild.setBrand(null);
        assertFalse(BrandUtils.isHuaweiOrHonor() || BrandUtils.isOppo() || BrandUtils.isVivo());
        assertFalse(BrandUtils.isPopupDisabled(app));
        // "No" does not disable the popup; only the exact lowercase "no" does.
        app.getSharedPreferences("background_pop", Context.MODE_PRIVATE).edit().putString("pop", "No").commit();
        assertFalse(BrandUtils.isPopupDisabled(app));
        app.getSharedPreferences("background_pop", Context.MODE_PRIVATE).edit().putString("pop", "no").commit();
        assertTrue(BrandUtils.isPopupDisabled(app));
    }
}
