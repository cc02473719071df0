/*
 * Implements all four m.c callbacks as empty bodies, so an instance added through m.a(c) hears
 * events without reacting.
 */
package androidx.i;

/**
 * A listener that ignores every event; subclasses override the ones they need.
 */
public class n implements m.c {
    @Override
    public void d(m transition) {
    }

    @Override
    public void a(m transition) {
    }

    @Override
    public void b(m transition) {
    }

    @Override
    public void c(m transition) {
    }
}
