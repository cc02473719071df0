/*
 * Declares an interceptor that receives a chain and returns an InflateResult; the chain's a()
 * gives the request, and a(request) returns a result for a request.
 */
package io.github.inflationx.a;

import io.github.inflationx.viewpump.InflateResult;

public interface d {
    public static final d.b a_5 = d.b.a;

    InflateResult intercept(d.a_2 chain) throws Throwable;

    public interface a_2 {
        InflateResult a(io.github.inflationx.a.b request);

        io.github.inflationx.a.b a();
    }

    public static final class b {
        static final d.b a = new d.b();

        private b() {
        }
    }
}
