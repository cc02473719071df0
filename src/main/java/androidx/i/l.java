/*
 * Keeps a weak map from each scene root to its current l, so that a() runs the exit action only
 * while this instance is still current. a(View, l) sets that entry, and passing null removes it.
 */
package androidx.i;

import android.view.View;
import android.view.ViewGroup;

import java.util.WeakHashMap;

/**
 * A scene of a scene root, with the action to run when the root leaves it.
 */
public class l {
    /**
     * Weak keys let a root that is no longer referenced be collected together with its entry.
     */
    private static final WeakHashMap<View, l> a = new WeakHashMap<View, l>();
    private final ViewGroup b;
    private final Runnable c;

    public l(ViewGroup sceneRoot, Runnable exitAction) {
        b = sceneRoot;
        c = exitAction;
    }

    /**
     * Runs the exit action if this is still the current scene of its root.
     */
    public void a() {
        if (a(b) == this && c != null) {
            c.run();
        }
    }

    static void a(View sceneRoot, l scene) {
        if (scene == null) {
            a.remove(sceneRoot);
        } else {
            a.put(sceneRoot, scene);
        }
    }

    static l a(View sceneRoot) {
        return a.get(sceneRoot);
    }
}
