/*
 * The test treats d as an ordered list of state sets, each paired with an animator. a(int[],
 * animator) adds a pair, and a(int[] state) starts the animator of the first matching set,
 * replacing the running one. a() jumps that animator to its end, and field a holds the animator
 * currently running. The log records each animator callback.
 */
package com.google.android.material.internal;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ValueAnimator;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class StateListAnimatorTest {

    private final List<String> log = new ArrayList<>();

    private ValueAnimator animator(String name) {
        // 1000 ms long, so nothing ends by itself during the test.
        ValueAnimator animator = ValueAnimator.ofFloat(0, 1).setDuration(1000);
        animator.addListener(new AnimatorListenerAdapter() {
            @Override public void onAnimationStart(Animator a) { log.add(name + " start"); }
            @Override public void onAnimationCancel(Animator a) { log.add(name + " cancel"); }
            @Override public void onAnimationEnd(Animator a) { log.add(name + " end"); }
        });
        return animator;
    }

    @Test
    public void firstMatchingTupleStartsAndReplacesThePreviousOne() {
        ValueAnimator pressed = animator("pressed");
        ValueAnimator any = animator("any");
        d states = new d();
        states.a(new int[] {android.R.attr.state_pressed}, pressed);
        // Added second, so it wins only when pressed does not match.
        states.a(new int[0], any); // matches every state
        int[] pressedState = {android.R.attr.state_enabled, android.R.attr.state_pressed};

        states.a(pressedState);
        states.a(pressedState); // same match: not restarted
        assertEquals(List.of("pressed start"), log);
        // The repeated match leaves the same animator running.
        assertSame(pressed, states.a);

        states.a(new int[] {android.R.attr.state_enabled});
        // Cancelling a ValueAnimator reports both cancel and end, and then the new match starts.
        assertEquals(List.of("pressed start", "pressed cancel", "pressed end", "any start"), log);
        assertSame(any, states.a);
        pressed.end(); // a late end of the old animator leaves the running one
        assertSame(any, states.a);

        states.a(); // jumps to the end
        // 1 is the end value of the 0-to-1 animator.
        assertEquals(1f, (Float) any.getAnimatedValue(), 0);
        assertNull(states.a);
    }
}
