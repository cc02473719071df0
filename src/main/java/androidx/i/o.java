package androidx.i;

import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;

import androidx.collection.ArrayMap;
import androidx.core.view.ViewCompat;

import java.lang.ref.WeakReference;
import java.util.ArrayList;

public class o {

    /**
     * Transition used when no transition is given.
     */
    private static m b = new b();

    /**
     * The set of running transitions for each scene root
     */
    private static ThreadLocal<WeakReference<ArrayMap<ViewGroup, ArrayList<m>>>>
            c =
            new ThreadLocal<WeakReference<ArrayMap<ViewGroup, ArrayList<m>>>>();

    /**
     * The list of scene roots for which transitions are either currently running or
     * are pending (waiting for the next draw to start running).
     */
    static ArrayList<ViewGroup> a = new ArrayList<ViewGroup>();

    /**
     * Returns the currently-running transitions. The key of the map is the scene root
     * on which the transitions are running, and the value is the list of running
     * transitions, in the order they were started. A transition is removed from its
     * list by a listener as soon as it ends.
     */
    static ArrayMap<ViewGroup, ArrayList<m>> a() {
        // The map is held only through a per-thread weak reference. It can be collected between
        // calls while nothing else holds it, so callers must not cache it across frames.
        WeakReference<ArrayMap<ViewGroup, ArrayList<m>>> runningTransitions =
                c.get();
        if (runningTransitions != null) {
            ArrayMap<ViewGroup, ArrayList<m>> transitions = runningTransitions.get();
            if (transitions != null) {
                return transitions;
            }
        }
        // Either this thread never stored a map or the weakly held one was collected; start over
        // with an empty one.
        ArrayMap<ViewGroup, ArrayList<m>> transitions = new ArrayMap<ViewGroup, ArrayList<m>>();
        runningTransitions = new WeakReference<ArrayMap<ViewGroup, ArrayList<m>>>(transitions);
        c.set(runningTransitions);
        return transitions;
    }

    /**
     * Sets up listeners such that the given transition is automatically started the
     * next time the specified sceneRoot view is about to be drawn. The current view state
     * is the starting point for the transition.
     *
     * @param sceneRoot    The root of the View hierarchy to run the transition on.
     * @param transition   The transition to be started. A null transition uses the
     *                     default transition.
     */
    public static void a(final ViewGroup sceneRoot, m transition) {
        // Only one pending transition per scene root. A second call before the next draw is
        // ignored, as is a root for which q.w returns false.
        if (!a.contains(sceneRoot) && ViewCompat.isLaidOut(sceneRoot)) {
            a.add(sceneRoot);
            if (transition == null) {
                transition = b;
            }
            // From here on only the result of n() is captured and started; the passed transition
            // itself is never registered.
            m transitionClone = transition.n();
            // Must precede the listeners: running transitions get d() and start values are
            // captured from the current view state before the next draw.
            c(sceneRoot, transitionClone);
            l.a(sceneRoot, null);
            b(sceneRoot, transitionClone);
        }
    }

    /**
     * Add listeners for the transition.  The listeners consist of
     * an OnPreDrawListener to start the transition before the next draw and
     * a View OnAttachStateChangeListener to cancel pending transitions
     * when the scene root is detached before the transition starts.
     */
    private static void b(ViewGroup sceneRoot, m transition) {
        if (transition == null || sceneRoot == null) {
            return;
        }
        // One object serves as both listeners, so whichever callback fires first can unregister
        // both.
        a_2 listener = new a_2(transition, sceneRoot);
        sceneRoot.addOnAttachStateChangeListener(listener);
        sceneRoot.getViewTreeObserver().addOnPreDrawListener(listener);
    }

    /**
     * Pauses any currently running transitions on the scene root and captures the
     * start values of the new transition.
     */
    private static void c(ViewGroup sceneRoot, m transition) {
        ArrayList<m> runningTransitions = a().get(sceneRoot);
        if (runningTransitions != null && runningTransitions.size() > 0) {
            for (m runningTransition : runningTransitions) {
                runningTransition.d(sceneRoot);
            }
        }
        if (transition != null) {
            transition.a(sceneRoot, true);
        }
        l scene = l.a(sceneRoot);
        if (scene != null) {
            scene.a();
        }
    }

    /**
     * Single use. It acts on detach or on the first pre-draw, and either path removes both
     * registrations.
     */
    private static class a_2 implements View.OnAttachStateChangeListener, ViewTreeObserver.OnPreDrawListener {

        m a;
        ViewGroup b;

        a_2(m transition, ViewGroup sceneRoot) {
            this.a = transition;
            this.b = sceneRoot;
        }

        private void a() {
            b.getViewTreeObserver().removeOnPreDrawListener(this);
            b.removeOnAttachStateChangeListener(this);
        }

        @Override
        public void onViewAttachedToWindow(View v) {
        }

        @Override
        public void onViewDetachedFromWindow(View v) {
            // Detached before starting: the root leaves the pending list, running transitions get
            // e(b), and the pending one gets a(true).
            a();
            o.a.remove(b);
            ArrayList<m> runningTransitions = o.a().get(b);
            if (runningTransitions != null && runningTransitions.size() > 0) {
                for (m runningTransition : runningTransitions) {
                    runningTransition.e(b);
                }
            }
            a.a(true);
        }

        @Override
        public boolean onPreDraw() {
            a();

            // Don't start the transition if it has been removed from the pending list.
            if (!o.a.remove(b)) {
                // Returning true lets the frame draw as usual.
                return true;
            }
            // Add to running list, handle end to remove it
            final ArrayMap<ViewGroup, ArrayList<m>> runningTransitions = o.a();
            ArrayList<m> currentTransitions = runningTransitions.get(b);
            ArrayList<m> previousRunningTransitions = null;
            if (currentTransitions == null) {
                currentTransitions = new ArrayList<m>();
                runningTransitions.put(b, currentTransitions);
            } else if (currentTransitions.size() > 0) {
                // Snapshot taken before the new transition is added, so only the ones already
                // running get e(b) below.
                previousRunningTransitions = new ArrayList<m>(currentTransitions);
            }
            currentTransitions.add(a);
            a.a(new n() {
                @Override
                public void a(m transition) {
                    // Uses the map captured above, which the listener keeps reachable while the
                    // transition runs.
                    ArrayList<m> currentTransitions = runningTransitions.get(a_2.this.b);
                    currentTransitions.remove(transition);
                }
            });
            // End values are captured at draw time (false here, true for the start values), after
            // the scene change has been laid out.
            a.a(b, false);
            if (previousRunningTransitions != null) {
                for (m previousTransition : previousRunningTransitions) {
                    previousTransition.e(b);
                }
            }
            // Started only after every earlier transition on this root has had e(b).
            a.a(b);
            return true;
        }

    }

}
