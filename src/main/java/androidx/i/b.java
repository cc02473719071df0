/*
 * Builds a q that has already been switched to ordering 1 by a(1).
 */
package androidx.i;

/**
 * The transition used when none is given: a set playing its children in sequence.
 */
public class b extends q {
    public b() {
        a(1);
    }
}
