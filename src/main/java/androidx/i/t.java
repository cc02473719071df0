/*
 * m keeps two of these, start and end, each cleared before recapture.
 */
package androidx.i;

import android.view.View;

import androidx.collection.ArrayMap;

/**
 * The captured values of one run, by view.
 */
public class t {
    final ArrayMap<View, s> a = new ArrayMap<View, s>();
}
