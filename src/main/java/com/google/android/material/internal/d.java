package com.google.android.material.internal;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ValueAnimator;
import android.util.StateSet;

import java.util.ArrayList;

/** Starts the ValueAnimator that matches the current state of a stateful view. */
public final class d {

  /**
   * Tuples are kept in insertion order, and the first whose spec matches wins, so more specific
   * specs must be added first. An empty spec matches every state.
   */
  private final ArrayList<a_2> b = new ArrayList<>();

  private a_2 c = null;

  ValueAnimator a = null;

  private final Animator.AnimatorListener d =
      new AnimatorListenerAdapter() {
        @Override
        public void onAnimationEnd(Animator animator) {
          // Clears the field only if it still holds this animator, so a late end from an old
          // animator can't clear a newer one.
          if (d.this.a == animator) {
            d.this.a = null;
          }
        }
      };

  private void b() {
    if (a != null) {
      a.cancel();
      // the end listener will clear out the reference to the canceled animator
      a = null;
    }
  }

  private void start(a_2 tuple) {
    a = tuple.b;
    a.start();
  }

  /**
   * Ends the running animator, which jumps it to its final value. b() cancels instead.
   */
  public void a() {
    if (a != null) {
      a.end();
      a = null;
    }
  }

  public void a(int[] state) {
    a_2 match = null;
    // Check if any tuples match.
    for (int i = 0, count = b.size(); i < count; i++) {
      a_2 tuple = b.get(i);
      // Stop at the first matching tuple.
      if (StateSet.stateSetMatches(tuple.a, state)) {
        match = tuple;
        break;
      }
    }

    // The same tuple matched again, so its animator is left as it is rather than restarted.
    if (match == c) {
      return;
    }

    if (c != null) {
      // Make sure we cancel the old animator.
      b();
    }

    c = match;
    // Check if the specified state matches a tuple with an animation
    if (match != null) {
      start(match);
    }
  }

  /**
   * Registers the end listener so the field is cleared when this animator finishes.
   */
  public void a(int[] specs, ValueAnimator animator) {
    a_2 newTuple = new a_2(specs, animator);
    animator.addListener(d);
    b.add(newTuple);
  }

  static class a_2 {
    final int[] a;
    final ValueAnimator b;

    a_2(int[] states, ValueAnimator animator) {
      this.a = states;
      this.b = animator;
    }
  }
}
