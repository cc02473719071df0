package io.github.inflationx.a;

/**
 * Creates a view when no interceptor does; an inflate request carries one.
 */
public interface a_2 {
}
