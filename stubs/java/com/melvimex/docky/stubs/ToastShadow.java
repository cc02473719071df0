/*
 * Part of the host (Robolectric): Android makes a toast from a null text and takes the text later
 * (ToastUtil does so), where Robolectric's own Toast shadow throws. Registered in
 * robolectric.properties.
 */
package com.melvimex.docky.stubs;

import android.content.Context;
import android.widget.Toast;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowToast;

@Implements(Toast.class)
public class ToastShadow extends ShadowToast {
    @Implementation
    protected static Toast makeText(Context context, CharSequence text, int duration) {
        return ShadowToast.makeText(context, text == null ? "" : text, duration);
    }
}
