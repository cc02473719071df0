package androidx.i;

/**
 * The path a transition moves views along.
 */
public abstract class g {
}
