/*
 * m.w fills one s per captured view; the pairing step ignores an s whose list c lacks that
 * transition.
 */
package androidx.i;

import android.view.View;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

/**
 * The values captured for one view, and the transitions that captured them.
 */
public class s {
    public final Map<String, Object> a = new HashMap<String, Object>();
    public View b;
    final ArrayList<m> c = new ArrayList<m>();
}
