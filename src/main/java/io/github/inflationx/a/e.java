/*
 * Holds two int id constants whose names begin with viewpump.
 */
package io.github.inflationx.a;

public final class e {
    public static final class a_2 {
        public static final int viewpump_layout_res = 2131296479;
        public static final int viewpump_tag_id = 2131296480;
    }
}
