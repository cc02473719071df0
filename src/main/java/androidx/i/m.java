/*
 * Captures values of target views, turns each start/end pair into an animator, and counts running
 * pieces so listeners hear one start and one end per run. A caller captures with a(ViewGroup,
 * true), then a(ViewGroup, false); these walk the tree and fill j and k through the hooks a(s) and
 * b(s). a(ViewGroup) then pairs both maps, collects animators in l, and e() starts them. The
 * counter r is shared by e(), the end listeners it installs, and any subclass or set calling
 * start() and j() itself. Pause and resume touch o only while v says the run is live.
 */
package androidx.i;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.TimeInterpolator;
import android.view.View;
import android.view.ViewGroup;

import java.util.ArrayList;
import java.util.Map;

/**
 * Base of the transitions. It captures start and end values (s, kept in t) of the scene root's
 * target views, asks a(ViewGroup, s, s) for one animator per view and runs them, telling its
 * listeners when the run starts (d) and ends (a), and when it is paused (b) or resumed (c).
 */
public abstract class m implements Cloneable {

    // Duration in ms; negative leaves each animator its own.
    long a = -1;
    // The set this transition was added to, or null.
    q d;
    // Start delay in ms; negative leaves each animator its own.
    private long b = -1;
    /**
     * Null keeps each animator's own interpolator.
     */
    private TimeInterpolator c;
    // Target views; empty means every view under the scene root.
    private ArrayList<View> e = new ArrayList<View>();
    /**
     * Stays null until the first a(c), so a transition with no listeners allocates no list.
     */
    private ArrayList<c> f = null;
    /**
     * Path motion, epicenter callback and propagation are only stored and returned here; of the
     * three, only i is used, by c(s).
     */
    private g g_;
    private b h;
    private p i;
    // Start and end values of the current run.
    private t j = new t();
    private t k = new t();
    // Animators made by createAnimators and not yet started, and the ones running.
    private ArrayList<Animator> l = new ArrayList<Animator>();
    private ArrayList<Animator> o = new ArrayList<Animator>();
    // start() calls not yet matched by j(); the listeners hear of a start at 0 and an end at 0.
    private int r = 0;
    /**
     * Set by d(View) and cleared by e(View), so a resume that was not preceded by a pause does
     * nothing.
     */
    private boolean u = false;
    /**
     * Becomes true when r falls back to 0, which blocks pausing or resuming a finished run;
     * start() clears it again when a new run begins.
     */
    private boolean v = false;

    /**
     * Listens to a transition's run.
     */
    public interface c {
        /**
         * Heard when r goes from 0 to 1.
         */
        void d(m transition);

        /**
         * Heard when r falls back to 0.
         */
        void a(m transition);

        /**
         * Heard from d(View), unless the run has already ended.
         */
        void b(m transition);

        /**
         * Heard from e(View), only after a pause and while the run is live.
         */
        void c(m transition);
    }

    /**
     * Tells a transition where its epicenter is.
     */
    public static abstract class b {
    }

    /**
     * Hook that fills transitionValues.a for transitionValues.b; w calls it on each target during
     * a start capture.
     */
    public abstract void a(s transitionValues);

    /**
     * Same as a(s), but called during an end capture.
     */
    public abstract void b(s transitionValues);

    /**
     * Makes the animator for one view from its start and end values; either may be null. Null
     * means nothing to animate, which is what this base class answers.
     */
    public Animator a(ViewGroup sceneRoot, s startValues, s endValues) {
        return null;
    }

    /**
     * The default -1, like any negative value, leaves the animators' durations untouched in e().
     */
    public m a(long duration) {
        a = duration;
        return this;
    }

    /**
     * In e() this is added to each animator's own delay; for example, 100 on an animator already
     * delayed by 20 gives 120.
     */
    public m b(long startDelay) {
        b = startDelay;
        return this;
    }

    public long c() {
        return b;
    }

    public m a(TimeInterpolator interpolator) {
        c = interpolator;
        return this;
    }

    public TimeInterpolator d() {
        return c;
    }

    /**
     * The same view may be added twice; c(View) removes one occurrence per call.
     */
    public m b(View target) {
        e.add(target);
        return this;
    }

    public m c(View target) {
        e.remove(target);
        return this;
    }

    /**
     * Duplicates are kept, so a listener added twice hears every event twice.
     */
    public m a(c listener) {
        if (f == null) {
            f = new ArrayList<c>();
        }
        f.add(listener);
        return this;
    }

    public m b(c listener) {
        if (f != null) {
            f.remove(listener);
        }
        return this;
    }

    public void a(g pathMotion) {
        g_ = pathMotion;
    }

    public g k() {
        return g_;
    }

    public void a(b epicenterCallback) {
        h = epicenterCallback;
    }

    public b l() {
        return h;
    }

    public void a(p transitionPropagation) {
        i = transitionPropagation;
    }

    public p m() {
        return i;
    }

    /**
     * Whether this transition acts on the view: any view when it has no targets.
     */
    boolean a(View target) {
        return e.isEmpty() || e.contains(target);
    }

    /**
     * Lets the propagation add its own values.
     */
    void c(s values) {
        if (i != null) {
            i.a(values);
        }
    }

    /**
     * Captures the start (true) or end (false) values of the targets under the scene root,
     * replacing the ones captured before.
     */
    void a(ViewGroup sceneRoot, boolean start) {
        // Clearing first means a view that has left the root keeps no stale values.
        a(start);
        w(sceneRoot, start);
    }

    /**
     * Depth-first walk. Every child is visited whether or not its parent is a target, so a target
     * nested under an untargeted group is still found.
     */
    private void w(View view, boolean start) {
        if (a(view)) {
            s values = new s();
            values.b = view;
            if (start) {
                a(values);
            } else {
                b(values);
            }
            // Marks this transition as the capturer; the pairing step ignores values that do not
            // carry this mark.
            values.c.add(this);
            // Runs after the subclass hook, so the propagation sees the values that hook wrote.
            c(values);
            (start ? j : k).a.put(view, values);
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int n = 0; n < group.getChildCount(); n++) {
                w(group.getChildAt(n), start);
            }
        }
    }

    /**
     * Drops the start (true) or end (false) values.
     */
    void a(boolean start) {
        (start ? j : k).a.clear();
    }

    /**
     * Pairs the start and end values of each view and asks this transition for its animators.
     */
    protected void a(ViewGroup sceneRoot, t startValues, t endValues,
                     ArrayList<s> startValuesList, ArrayList<s> endValuesList) {
        // The two lists are parallel: index n holds one view's start and end values, and either
        // may be null.
        for (int n = 0; n < startValuesList.size(); n++) {
            s start = startValuesList.get(n);
            s end = endValuesList.get(n);
            // Values captured by another transition count as absent, so this transition never
            // animates from another's data.
            if (start != null && !start.c.contains(this)) {
                start = null;
            }
            if (end != null && !end.c.contains(this)) {
                end = null;
            }
            if (start == null && end == null) {
                continue;
            }
            Animator animator = a(sceneRoot, start, end);
            // A null animator means there is no change for that view.
            if (animator != null) {
                l.add(animator);
            }
        }
    }

    /**
     * Plays this transition from the values captured on the scene root.
     */
    void a(ViewGroup sceneRoot) {
        // The first pass pairs every view that has start values with its end values, or with null.
        // The second adds views that have only end values. Example: start holds A and B and end
        // holds B and C, giving the pairs A/null, B/B and null/C.
        ArrayList<s> startList = new ArrayList<s>();
        ArrayList<s> endList = new ArrayList<s>();
        for (Map.Entry<View, s> entry : j.a.entrySet()) {
            startList.add(entry.getValue());
            endList.add(k.a.get(entry.getKey()));
        }
        for (Map.Entry<View, s> entry : k.a.entrySet()) {
            if (!j.a.containsKey(entry.getKey())) {
                startList.add(null);
                endList.add(entry.getValue());
            }
        }
        a(sceneRoot, j, k, startList, endList);
        // Starts only once every pair has produced its animator.
        e();
    }

    /**
     * Starts the animators with this transition's duration, delay and interpolator. The run ends
     * when the last of them has ended, at once when there are none.
     */
    protected void e() {
        // This outer count keeps r above 0 while the animators are being started, so one that ends
        // at once cannot end the run early; the j() at the end releases it. With no animators, r
        // goes 0, 1, 0 and listeners hear start and then end immediately.
        start();
        // Copy, then clear, so that l is empty for the next run.
        ArrayList<Animator> animators = new ArrayList<Animator>(l);
        l.clear();
        for (Animator animator : animators) {
            if (a >= 0) {
                animator.setDuration(a);
            }
            if (b >= 0) {
                // The delay is added even when it is 0, which leaves the animator's delay as it
                // was.
                animator.setStartDelay(b + animator.getStartDelay());
            }
            if (c != null) {
                animator.setInterpolator(c);
            }
            animator.addListener(new AnimatorListenerAdapter() {
                @Override
                public void onAnimationEnd(Animator ended) {
                    // Removing this listener stops a restarted animator from calling j() a second
                    // time.
                    ended.removeListener(this);
                    o.remove(ended);
                    j();
                }
            });
            // One count per animator, released in its onAnimationEnd.
            start();
            // Added to o before start(), so an animator that ends synchronously is already present
            // for its listener to remove.
            o.add(animator);
            animator.start();
        }
        j();
    }

    protected void start() {
        // Only the step from 0 to 1 notifies listeners; it also clears v so a new run can be
        // paused.
        if (r == 0) {
            v = false;
            for (c listener : listeners()) {
                listener.d(this);
            }
        }
        r++;
    }

    protected void j() {
        r--;
        // v is set before listeners are told, so a listener that pauses from its end callback sees
        // a finished run.
        if (r == 0) {
            v = true;
            for (c listener : listeners()) {
                listener.a(this);
            }
        }
    }

    /**
     * Pauses the running animators, unless the run has ended.
     */
    public void d(View sceneRoot) {
        if (!v) {
            // Iterates a copy so that callbacks removing animators from o do not disturb the loop.
            for (Animator animator : new ArrayList<Animator>(o)) {
                animator.pause();
            }
            for (c listener : listeners()) {
                listener.b(this);
            }
            // Set even when o is empty, so the next e(View) still tells listeners of a resume.
            u = true;
        }
    }

    /**
     * Resumes what d(View) paused.
     */
    public void e(View sceneRoot) {
        if (u) {
            if (!v) {
                for (Animator animator : new ArrayList<Animator>(o)) {
                    animator.resume();
                }
                for (c listener : listeners()) {
                    listener.c(this);
                }
            }
            // Cleared even if the run ended in the meantime, so a second resume does nothing.
            u = false;
        }
    }

    // A copy, so a listener may remove itself while being told.
    private ArrayList<c> listeners() {
        return f == null ? new ArrayList<c>() : new ArrayList<c>(f);
    }

    /**
     * A copy with the same settings, listeners and targets, and no captured values or animators.
     */
    public m n() {
        // super.clone() copies fields shallowly. The lists and value maps are replaced so the copy
        // shares no run state, while the duration, delay, interpolator, path motion, epicenter,
        // propagation and d keep the same values.
        try {
            m clone = (m) super.clone();
            clone.e = new ArrayList<View>(e);
            clone.f = f == null ? null : new ArrayList<c>(f);
            clone.j = new t();
            clone.k = new t();
            clone.l = new ArrayList<Animator>();
            clone.o = new ArrayList<Animator>();
            clone.r = 0;
            clone.u = false;
            clone.v = false;
            return clone;
        } catch (CloneNotSupportedException e) {
            // m implements Cloneable, so Object.clone does not throw here.
            throw new AssertionError(e);
        }
    }

    /**
     * Debug text with an indent prefix. For example, duration 300 and nothing else gives the
     * indent, the class name, "@", the hex hash, then ": dur(300) ". Only -1 is left unprinted.
     */
    String a(String indent) {
        String result = indent + getClass().getSimpleName() + "@" + Integer.toHexString(hashCode()) + ": ";
        if (a != -1) {
            result += "dur(" + a + ") ";
        }
        if (b != -1) {
            result += "dly(" + b + ") ";
        }
        if (c != null) {
            result += "interp(" + c + ") ";
        }
        if (!e.isEmpty()) {
            result += "tgts(" + e + ")";
        }
        return result;
    }

    @Override
    public String toString() {
        return a("");
    }
}
