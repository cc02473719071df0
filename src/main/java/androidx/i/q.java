package androidx.i;

import android.animation.TimeInterpolator;
import android.util.AndroidRuntimeException;
import android.view.View;
import android.view.ViewGroup;

import java.util.ArrayList;

public class q extends m {

    // Child transitions of this set
    private ArrayList<m> j = new ArrayList<m>();
    // Whether the children play together (true) or in sequence (false)
    private boolean k = true;
    // Number of children that have not yet ended
    int h;
    /**
     * Whether start() was already called for the current run; reset once every child has ended.
     */
    boolean i = false;
    // Bits of the properties set on this set that are passed on to added children
    private int l = 0;

    @Override
    public m a(long duration) {
        return c(duration);
    }

    @Override
    public m a(TimeInterpolator interpolator) {
        return b(interpolator);
    }

    @Override
    public m a(m.c listener) {
        return c(listener);
    }

    /**
     * Sets the play order of this set's child transitions.
     *
     * @param ordering 0 to play this set's child transitions together,
     *                 1 to play the child transitions in sequence.
     * @return This set.
     */
    public q a(int ordering) {
        // Only 0 and 1 are accepted; any other value throws AndroidRuntimeException.
        switch (ordering) {
            case 1:
                k = false;
                break;
            case 0:
                k = true;
                break;
            default:
                throw new AndroidRuntimeException("Invalid parameter for TransitionSet " +
                        "ordering: " + ordering);
        }
        return this;
    }

    /**
     * Adds child transition to this set. The order in which this child transition
     * is added in relation to other transitions that are added, in addition to
     * the ordering, determines the order in which transitions are started.
     *
     * @param transition A non-null child transition to be added to this set.
     * @return This set.
     */
    public q a(m transition) {
        // The child is stored as given, not copied, and its d is set to this set.
        j.add(transition);
        transition.d = this;
        // Pushed to the child only when non-negative, the same rule c(long) uses.
        if (a >= 0) {
            transition.a(a);
        }
        // Replays settings made on the set before this child was added. For example, l == 5 (bits
        // 1 and 4) passes on d() and k().
        if ((l & 1) != 0) {
            transition.a(d());
        }
        if ((l & 2) != 0) {
            transition.a(m());
        }
        if ((l & 4) != 0) {
            transition.a(k());
        }
        if ((l & 8) != 0) {
            transition.a(l());
        }
        return this;
    }

    @Override
    String a(String indent) {
        String result = super.a(indent);
        for (int i = 0; i < j.size(); ++i) {
            result += "\n" + j.get(i).a(indent + "  ");
        }
        return result;
    }

    @Override
    protected void a(ViewGroup sceneRoot, t startValues,
                               t endValues,
                               ArrayList<s> startValuesList,
                               ArrayList<s> endValuesList) {
        // Example: a set delay of 100 and a child delay of 50 gives the child 150, while a child
        // with no delay gets 100.
        long startDelay = c();
        int numTransitions = j.size();
        for (int i = 0; i < numTransitions; ++i) {
            m childTransition = j.get(i);
            // Add the set's start delay to the children that start with the set
            if (startDelay > 0 && (k || i == 0)) {
                long childStartDelay = childTransition.c();
                if (childStartDelay > 0) {
                    childTransition.b(childStartDelay + startDelay);
                } else {
                    childTransition.b(startDelay);
                }
            }
            childTransition.a(sceneRoot, startValues, endValues, startValuesList,
                    endValuesList);
        }
    }

    @Override
    public void a(g pathMotion) {
        super.a(pathMotion);
        l |= 4;
        for (int i = 0; i < j.size(); ++i) {
            j.get(i).a(pathMotion);
        }
    }

    @Override
    public void a(m.b epicenterCallback) {
        super.a(epicenterCallback);
        l |= 8;
        int numTransitions = j.size();
        for (int i = 0; i < numTransitions; ++i) {
            j.get(i).a(epicenterCallback);
        }
    }

    @Override
    public void a(p transitionPropagation) {
        super.a(transitionPropagation);
        l |= 2;
        int numTransitions = j.size();
        for (int i = 0; i < numTransitions; ++i) {
            j.get(i).a(transitionPropagation);
        }
    }

    @Override
    public void a(s transitionValues) {
        // A child records values only if both the set and that child accept the view, and each
        // such child is added to transitionValues.c.
        if (a(transitionValues.b)) {
            for (m child : j) {
                if (child.a(transitionValues.b)) {
                    child.a(transitionValues);
                    transitionValues.c.add(child);
                }
            }
        }
    }

    /**
     * An out-of-range index returns null instead of throwing.
     */
    public m b(int transitionIndex) {
        if (transitionIndex < 0 || transitionIndex >= j.size()) {
            return null;
        }
        return j.get(transitionIndex);
    }

    @Override
    public m b(long startDelay) {
        return d(startDelay);
    }

    @Override
    public m b(View target) {
        return f(target);
    }

    @Override
    public m b(m.c listener) {
        return d(listener);
    }

    public q b(TimeInterpolator interpolator) {
        // Bit 1 makes children added later receive the interpolator too.
        l |= 1;
        if (j != null) {
            int numTransitions = j.size();
            for (int i = 0; i < numTransitions; ++i) {
                j.get(i).a(interpolator);
            }
        }
        return (q) super.a(interpolator);
    }

    @Override
    public void b(s transitionValues) {
        if (a(transitionValues.b)) {
            for (m child : j) {
                if (child.a(transitionValues.b)) {
                    child.b(transitionValues);
                    transitionValues.c.add(child);
                }
            }
        }
    }

    @Override
    public m c(View target) {
        return g(target);
    }

    /**
     * Sets the value on this set and, if it is not negative, on all child transitions.
     */
    public q c(long duration) {
        super.a(duration);
        // Children get the value only if a is non-negative after super.a.
        if (a >= 0) {
            int numTransitions = j.size();
            for (int i = 0; i < numTransitions; ++i) {
                j.get(i).a(duration);
            }
        }
        return this;
    }

    public q c(m.c listener) {
        return (q) super.a(listener);
    }

    @Override
    void c(s values) {
        super.c(values);
        int numTransitions = j.size();
        for (int i = 0; i < numTransitions; ++i) {
            j.get(i).c(values);
        }
    }

    @Override
    public Object clone() {
        return n();
    }

    public q d(long startDelay) {
        return (q) super.b(startDelay);
    }

    public q d(m.c listener) {
        return (q) super.b(listener);
    }

    @Override
    public void d(View view) {
        super.d(view);
        int numTransitions = j.size();
        for (int i = 0; i < numTransitions; ++i) {
            j.get(i).d(view);
        }
    }

    @Override
    protected void e() {
        // An empty set still reports a start and an end, back to back.
        if (j.isEmpty()) {
            start();
            j();
            return;
        }
        // The counting listener must be on every child before any child is started, or an early
        // end would be missed.
        q();

        if (!k) {
            // Setup sequence with listeners
            for (int i = 1; i < j.size(); ++i) {
                m previousTransition = j.get(i - 1);
                final m nextTransition = j.get(i);
                previousTransition.a(new n() {
                    @Override
                    public void a(m transition) {
                        nextTransition.e();
                        transition.b(this);
                    }
                });
            }
            // Only the first child is started here; the rest follow through the chain.
            m firstTransition = j.get(0);
            if (firstTransition != null) {
                firstTransition.e();
            }
        } else {
            for (m childTransition : j) {
                childTransition.e();
            }
        }
    }

    private void q() {
        // One shared listener for all children; h is reset to the child count on every run.
        a_2 listener = new a_2(this);
        for (m childTransition : j) {
            childTransition.a(listener);
        }
        h = j.size();
    }

    @Override
    public void e(View target) {
        super.e(target);
        int numTransitions = j.size();
        for (int i = 0; i < numTransitions; ++i) {
            j.get(i).e(target);
        }
    }

    /**
     * Adds a target to all children of this set and to the set itself.
     *
     * @param target The target to add.
     * @return This set.
     */
    public q f(View target) {
        for (int i = 0; i < j.size(); ++i) {
            j.get(i).b(target);
        }
        return (q) super.b(target);
    }

    /**
     * Removes a target from all children of this set and from the set itself.
     *
     * @param target The target to remove.
     * @return This set.
     */
    public q g(View target) {
        for (int i = 0; i < j.size(); ++i) {
            j.get(i).c(target);
        }
        return (q) super.c(target);
    }

    @Override
    public m n() {
        q clone = (q) super.n();
        // A fresh list, so the clone and the original never share child objects.
        clone.j = new ArrayList<m>();
        int numTransitions = j.size();
        for (int i = 0; i < numTransitions; ++i) {
            // a(m) also sets the clone as the parent
            clone.a(j.get(i).n());
        }
        return clone;
    }

    /**
     * Returns the number of child transitions in this set.
     *
     * @return The number of child transitions in this set.
     */
    public int p() {
        return j.size();
    }

    /**
     * Counts ended children. When h reaches 0 the set calls j(). Example: 3 children give h 3, 2,
     * 1, 0, and the set ends with the third.
     */
    static class a_2 extends n {

        q a;

        a_2(q parent) {
            this.a = parent;
        }

        @Override
        public void a(m transition) {
            --a.h;
            if (a.h == 0) {
                a.i = false;
                a.j();
            }
            // Detaches from the child so the next run does not count it twice.
            transition.b(this);
        }

        // The set is started when the first of its children starts.
        @Override
        public void d(m transition) {
            // i ensures start() runs once per run, however many children start.
            if (!a.i) {
                a.start();
                a.i = true;
            }
        }
    }

}
