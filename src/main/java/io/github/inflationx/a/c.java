package io.github.inflationx.a;

/**
 * What an interceptor returns for an inflate request.
 */
public final class c {
}
