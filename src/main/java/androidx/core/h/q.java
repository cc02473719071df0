package androidx.core.h;

import android.view.View;

public class q {
    /**
     * Whether the view has been through at least one layout since it was last attached.
     */
    public static boolean w(View view) {
        return view.isLaidOut();
    }
}
