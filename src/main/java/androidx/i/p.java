/*
 * Abstract hook that m.c(s) invokes on each newly captured s.
 */
package androidx.i;

/**
 * Staggers the start of each view's animation; it records what it needs with the values.
 */
public abstract class p {
    public abstract void a(s transitionValues);
}
