/*
 * Robolectric tests of m, of the set q, and of o.a(root, m). Listeners write into one shared list,
 * and each test compares that list with an exact order. Move captures and animates translationX.
 * Step starts no animators, so a test ends each of its runs by calling j(). Every test starts from
 * a laid-out root holding child and other, and idle(ms) advances the main looper so that animators
 * progress.
 */
package androidx.i;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.animation.Animator;
import android.animation.ObjectAnimator;
import android.animation.TimeInterpolator;
import android.app.Activity;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.LinearInterpolator;
import android.widget.FrameLayout;

import androidx.collection.ArrayMap;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class TransitionTest {

    /** Logs "<name> start|end|pause|resume". */
    static class Events extends n {
        /**
         * Shared with the test, so events from captures and from several listeners interleave in
         * the order they happen.
         */
        final List<String> log;
        final String name;

        Events(List<String> log, String name) {
            this.log = log;
            this.name = name;
        }

        @Override public void d(m t) { log.add(name + " start"); }
        @Override public void a(m t) { log.add(name + " end"); }
        @Override public void b(m t) { log.add(name + " pause"); }
        @Override public void c(m t) { log.add(name + " resume"); }
    }

    /** Moves its target along translationX; logs each capture as "start|end <x>". */
    static class Move extends m {
        final List<String> log;

        /**
         * Registers the target and an Events listener, so its runs log "<name> start" and "<name>
         * end".
         */
        Move(List<String> log, String name, View target) {
            this.log = log;
            b(target);
            a(new Events(log, name));
        }

        @Override public void a(s v) { capture(v, "start "); }
        @Override public void b(s v) { capture(v, "end "); }

        private void capture(s v, String when) {
            // Stored under "x" as a Float; a(root, start, end) casts it back.
            v.a.put("x", v.b.getTranslationX());
            log.add(when + v.b.getTranslationX());
        }

        @Override public Animator a(ViewGroup root, s start, s end) {
            // Needs both sides; each test keeps the target under root for both captures.
            return ObjectAnimator.ofFloat(end.b, View.TRANSLATION_X, (Float) start.a.get("x"), (Float) end.a.get("x"));
        }
    }

    /** A child that starts when told to and ends only when the test calls j(). */
    static class Step extends m {
        @Override public void a(s v) {}
        @Override public void b(s v) {}
        /**
         * Takes one count and starts nothing, so the run stays open until the test calls j().
         */
        @Override protected void e() { start(); }
    }

    private final List<String> log = new ArrayList<>();
    private FrameLayout root;
    private View child;
    private View other;

    @Before
    public void layOut() {
        // A real activity, so that root gets attached; idle(0) runs the work already due.
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        root = new FrameLayout(activity);
        child = new View(activity);
        other = new View(activity);
        root.addView(child, 10, 10);
        root.addView(other, 10, 10);
        activity.setContentView(root);
        idle(0);
    }

    private static void idle(long ms) {
        // Advances the main looper's clock by ms and runs what becomes due; animators only
        // progress through this.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
    }

    /** Begins "A" on other (0 to 100) and starts it (it runs once the looper idles). */
    private void runA() {
        // A is begun on other, and 100 is set before the pre-draw, so its end value differs from
        // the start value 0.
        o.a(root, new Move(log, "A", other));
        other.setTranslationX(100);
        root.getViewTreeObserver().dispatchOnPreDraw();
        // Cleared so the callers see only their own events.
        log.clear();
    }

    @Test
    public void delayedTransitionCapturesNowAndAtDrawThenRunsToItsEnd() {
        // Makes an l current for root, so the test can check that its exit action runs when a
        // transition begins.
        l.a(root, new l(root, () -> log.add("scene exit")));
        o.a(root, new Move(log, "T", child));
        assertTrue(o.a.contains(root));
        assertNull(l.a(root)); // the current scene was left
        child.setTranslationX(100);
        // Start capture and the exit action both happen inside o.a; the 100 set afterwards is only
        // read at the pre-draw.
        assertEquals(List.of("start 0.0", "scene exit"), log);

        // Stands in for the frame: the end values are captured, then the run starts.
        root.getViewTreeObserver().dispatchOnPreDraw();
        assertFalse(o.a.contains(root));
        assertEquals(List.of("start 0.0", "scene exit", "end 100.0", "T start"), log);
        ArrayMap<ViewGroup, ArrayList<m>> running = o.a();
        assertEquals(1, running.get(root).size());
        assertEquals(0, child.getTranslationX(), 0); // the animator starts from the start value

        // 2000 ms is well past the default ObjectAnimator duration of 300 ms.
        idle(2000);
        assertEquals(100, child.getTranslationX(), 0);
        assertEquals(List.of("start 0.0", "scene exit", "end 100.0", "T start", "T end"), log);
        // The list taken earlier is checked after the end: the test expects the ended transition
        // to have been removed from it.
        assertTrue(running.get(root).isEmpty());
    }

    @Test
    public void secondCallBeforeDrawAndRootNotLaidOutAreIgnored() {
        List<String> ignored = new ArrayList<>();
        o.a(root, new Move(log, "first", child));
        // A second call on the same root before its pre-draw is expected to capture nothing, which
        // is why the ignored log stays empty.
        o.a(root, new Move(ignored, "second", child));
        FrameLayout loose = new FrameLayout(root.getContext());
        // loose was never attached, and the test expects it to be refused.
        o.a(loose, new Move(ignored, "loose", loose));
        assertFalse(o.a.contains(loose));
        root.getViewTreeObserver().dispatchOnPreDraw();
        idle(1000);
        // Both values are 0 because child never moved.
        assertEquals(List.of("start 0.0", "end 0.0", "first start", "first end"), log);
        assertEquals(List.of(), ignored);
    }

    @Test
    public void newTransitionPausesRunningOnesUntilItsDraw() {
        runA();
        o.a(root, new Move(log, "B", child));
        // A is paused before B captures its start values.
        assertEquals(List.of("A pause", "start 0.0"), log);
        child.setTranslationX(50);
        root.getViewTreeObserver().dispatchOnPreDraw();
        // A resumes at B's pre-draw, after B's end capture and before B starts.
        assertEquals(List.of("A pause", "start 0.0", "end 50.0", "A resume", "B start"), log);
        assertEquals(2, o.a().get(root).size());
        idle(1000);
        // Only checks that both runs end, not the order in which they end.
        assertTrue(log.containsAll(List.of("A end", "B end")));
    }

    @Test
    public void detachBeforeDrawDropsPendingAndResumesRunning() {
        runA();
        o.a(root, new Move(log, "B", child));
        ((ViewGroup) root.getParent()).removeView(root);
        assertFalse(o.a.contains(root));
        idle(1000);
        // There is no end capture and no "B start": B was dropped, and A continued from its pause.
        assertEquals(List.of("A pause", "start 0.0", "A resume", "A end"), log);
    }

    @Test
    public void setPlaysChildrenTogetherOrInSequence() {
        Step first = new Step();
        Step second = new Step();
        first.a(new Events(log, "A"));
        second.a(new Events(log, "B"));
        q set = new q().a(first).a(second);
        set.a(new Events(log, "set"));
        // b(n) returns the n-th child, and null for indexes outside the range on either side.
        assertSame(second, set.b(1));
        assertNull(set.b(2));
        assertNull(set.b(-1));

        for (int run = 0; run < 2; run++) { // a second run counts afresh
            log.clear();
            set.e();
            first.j();
            second.j();
            // With the default ordering, the set's start comes after the first child's start, and
            // its end comes after both children end. The second pass shows the counts start from
            // zero again.
            assertEquals(List.of("A start", "set start", "B start", "A end", "B end", "set end"), log);
        }

        log.clear();
        // a(1) switches to sequence: B starts only after A's j().
        set.a(1).e();
        assertEquals(List.of("A start", "set start"), log);
        first.j();
        assertEquals(List.of("A start", "set start", "A end", "B start"), log);
        second.j();
        assertEquals(List.of("A start", "set start", "A end", "B start", "B end", "set end"), log);

        log.clear();
        q empty = new q();
        empty.a(new Events(log, "empty"));
        // A set with no children reports start and end at once.
        empty.e();
        assertEquals(List.of("empty start", "empty end"), log);
    }

    /** duration, interpolator, propagation, path motion, epicenter of a child. */
    private static List<Object> settings(m child) {
        // child.a is the duration field, read directly.
        return Arrays.asList(child.a, child.d(), child.m(), child.k(), child.l());
    }

    private static List<Object> handedOn(q set, m child) {
        set.a(child);
        return settings(child);
    }

    @Test
    public void setHandsItsSettingsOnToChildrenAddedLater() {
        TimeInterpolator interpolator = new LinearInterpolator();
        p propagation = new p() { @Override public void a(s v) {} };
        g path = new g() {};
        m.b epicenter = new m.b() {};
        q set = new q();
        Step before = new Step();
        set.a(before);
        // The test expects c(200) and b(interpolator) to reach both the child added before and the
        // one added after.
        set.c(200).b(interpolator);
        set.a(propagation);
        set.a(path);
        set.a(epicenter);
        List<Object> all = List.of(200L, interpolator, propagation, path, epicenter);
        assertEquals(all, settings(before));
        assertEquals(all, handedOn(set, new Step()));

        // each bit hands on only its own setting; what the set has not set stays the child's own
        TimeInterpolator own = new LinearInterpolator();
        q one = new q();
        one.a(propagation);
        // The child's own 50 and interpolator survive a set that only set a propagation; -1 and
        // null below are the defaults.
        assertEquals(Arrays.asList(50L, own, propagation, null, null), handedOn(one, new Step().a(50).a(own)));
        one = new q();
        one.a(path);
        assertEquals(Arrays.asList(-1L, null, null, path, null), handedOn(one, new Step()));
        one = new q();
        one.a(epicenter);
        assertEquals(Arrays.asList(-1L, null, null, null, epicenter), handedOn(one, new Step()));
    }

    @Test
    public void setStartDelayGoesToTheChildrenThatStartWithIt() {
        for (int ordering = 0; ordering < 2; ordering++) {
            Step first = new Step();
            Step second = new Step();
            first.b(50);
            q set = new q().a(ordering).a(first).a(second);
            set.b(100L);
            // The pairing step is called with no values, and the test expects the set to pass its
            // delay on here.
            set.a(root, new t(), new t(), new ArrayList<>(), new ArrayList<>());
            // 150 is the set's 100 plus the child's own 50.
            assertEquals(150, first.c());
            // Together, the second child also starts with the set and gets 100 in place of -1. In
            // sequence it does not start with the set and keeps -1.
            assertEquals(ordering == 0 ? 100 : -1, second.c());
        }
        Step own = new Step();
        own.b(50);
        new q().a(own).a(root, new t(), new t(), new ArrayList<>(), new ArrayList<>());
        // A set without a delay leaves the child's 50 as it was.
        assertEquals(50, own.c());
    }
}
