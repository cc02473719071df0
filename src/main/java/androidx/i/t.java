package androidx.i;

import android.view.View;

/**
 * The captured values of one run, by view.
 */
public class t {
    final androidx.c.a_2<View, s> a = new androidx.c.a_2<View, s>();
}
