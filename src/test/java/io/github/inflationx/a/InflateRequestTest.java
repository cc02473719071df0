/*
 * Robolectric test of b's equality, hashing and constructor check, built from one shared context,
 * attribute set, parent view and creator: identical arguments must compare equal, changing any
 * single argument must not, and the mask constructor must match the plain one with attrs or parent
 * null.
 */
package io.github.inflationx.a;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertThrows;

import android.content.Context;
import android.content.ContextWrapper;
import android.util.AttributeSet;
import android.view.View;

import io.github.inflationx.viewpump.FallbackViewCreator;

import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class InflateRequestTest {

    @Test
    public void equalityAndHashCoverAllFiveFieldsAndNameIsRequired() {
        Context context = RuntimeEnvironment.getApplication();
        AttributeSet attrs = Robolectric.buildAttributeSet().build();
        View parent = new View(context);
        FallbackViewCreator creator = (viewParent, name, viewContext, viewAttrs) -> null;
        b request = new b("TextView", context, attrs, parent, creator);
        assertEquals(request, new b("TextView", context, attrs, parent, creator));
        // JUnit's assertNotEquals calls request.equals(null) here, so that call must give false
        // rather than throw.
        assertNotEquals(request, null);

        // Each record differs from request in exactly one argument; the ContextWrapper is a new
        // object around the same application, and the last lambda is a separate expression, so it
        // is a different object from creator though it does the same.
        b[] differing = {
            new b("Button", context, attrs, parent, creator),
            new b("TextView", new ContextWrapper(context), attrs, parent, creator),
            new b("TextView", context, null, parent, creator),
            new b("TextView", context, attrs, null, creator),
            new b("TextView", context, attrs, parent, (viewParent, name, viewContext, viewAttrs) -> null),
        };
        for (b other : differing) {
            assertNotEquals(request, other);
        }
        // The records with a null attrs or parent are included because Arrays.hashCode counts a
        // null element as 0.
        for (b r : Arrays.asList(request, differing[2], differing[3])) {
            // Arrays.hashCode folds from 1 instead of 0, which adds 31^5
            assertEquals(Arrays.hashCode(new Object[] {r.a(), r.b(), r.c(), r.d(), r.e()}) - 28629151, r.hashCode());
        }

        // mask bit 4 drops attrs, bit 8 drops parent; other bits are ignored
        assertEquals(differing[2], new b("TextView", context, attrs, parent, creator, 1 | 2 | 4 | 16, null));
        assertEquals(differing[3], new b("TextView", context, attrs, parent, creator, 8, null));

        // A null name must be refused at construction.
        assertThrows(IllegalArgumentException.class, () -> new b(null, context, attrs, parent, creator));
    }
}
