/*
 * Immutable value for one view inflation request: a name, a context, an optional attribute set and
 * parent, and a fallback view creator. Accessors a() to e() return the fields in that order, and
 * equals, hashCode and toString all cover the same five fields. The second constructor uses a bit
 * mask to null out the optional fields before it delegates to the first.
 */
package io.github.inflationx.a;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;

import io.github.inflationx.viewpump.FallbackViewCreator;
import kotlin.jvm.internal.Intrinsics;

public final class b {
    public static final a_2 a_5 = new a_2(null);
    private final String b;
    private final Context c;
    private final AttributeSet d;
    private final View e;
    private final FallbackViewCreator f;

    /**
     * Throws if name, context or fallbackViewCreator is null; attrs and parent may be null.
     */
    public b(String name, Context context, AttributeSet attrs, View parent, FallbackViewCreator fallbackViewCreator) {
        Intrinsics.checkParameterIsNotNull(name, "name");
        Intrinsics.checkParameterIsNotNull(context, "context");
        Intrinsics.checkParameterIsNotNull(fallbackViewCreator, "fallbackViewCreator");
        this.b = name;
        this.c = context;
        this.d = attrs;
        this.e = parent;
        this.f = fallbackViewCreator;
    }

    /**
     * Bit 4 of mask replaces attrs with null and bit 8 replaces parent; for example, mask 12 nulls
     * both, and other bits and the marker are ignored.
     */
    public b(String name, Context context, AttributeSet attrs, View parent, FallbackViewCreator fallbackViewCreator, int mask, a.b.b.e defaultConstructorMarker) {
        this(name, context, (mask & 4) != 0 ? null : attrs, (mask & 8) != 0 ? null : parent, fallbackViewCreator);
    }

    public final String a() {
        return this.b;
    }

    public final Context b() {
        return this.c;
    }

    public final AttributeSet c() {
        return this.d;
    }

    public final View d() {
        return this.e;
    }

    public final FallbackViewCreator e() {
        return this.f;
    }

    public boolean equals(Object other) {
        boolean result;
        if (this != other) {
            check:
            {
                if (other instanceof b) {
                    b request = (b) other;
                    // Intrinsics.areEqual treats two nulls as equal, so requests with no attrs or
                    // parent can still match; breaking out of the labeled block skips the false
                    // result and returns true.
                    if (Intrinsics.areEqual(this.b, request.b) && Intrinsics.areEqual(this.c, request.c) && Intrinsics.areEqual(this.d, request.d) && Intrinsics.areEqual(this.e, request.e) && Intrinsics.areEqual(this.f, request.f)) {
                        break check;
                    }
                }

                result = false;
                return result;
            }
        }

        result = true;
        return result;
    }

    public int hashCode() {
        String name = this.b;
        // Folds the five field hashes as (((h1*31+h2)*31+h3)*31+h4)*31+h5, with null counted as 0,
        // so equal requests hash equally.
        int result = (name != null ? name.hashCode() : 0) * 31;
        Context context = this.c;
        result = (result + (context != null ? context.hashCode() : 0)) * 31;
        AttributeSet attrs = this.d;
        result = (result + (attrs != null ? attrs.hashCode() : 0)) * 31;
        View parent = this.e;
        result = (result + (parent != null ? parent.hashCode() : 0)) * 31;
        FallbackViewCreator fallbackViewCreator = this.f;
        return result + (fallbackViewCreator != null ? fallbackViewCreator.hashCode() : 0);
    }

    public String toString() {
        return "InflateRequest(name=" + this.b + ", context=" + this.c + ", attrs=" + this.d + ", parent=" + this.e + ", fallbackViewCreator=" + this.f + ")";
    }

    /**
     * Has no fields or methods; a_5 holds an instance.
     */
    public static final class a_2 {
        private a_2() {
        }

        public a_2(a.b.b.e defaultConstructorMarker) {
            this();
        }
    }
}
