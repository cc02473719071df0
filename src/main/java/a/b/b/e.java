/*
 * A class that cannot be instantiated, because its only constructor is private.
 */
package a.b.b;

/**
 * Marker parameter of synthetic default-argument constructors; always passed as null.
 */
public final class e {
    private e() {
    }
}
