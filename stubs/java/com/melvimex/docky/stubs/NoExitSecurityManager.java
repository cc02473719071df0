/*
 * Stand-in for the phone's process end: App.exitApp's System.exit would end the whole host JVM
 * (surefire's fork or the start), so it is recorded here instead. Surefire's own booter and the
 * start's final exit go through. Set JVM-wide with -Djava.security.manager=<this class>.
 */
package com.melvimex.docky.stubs;

import java.security.Permission;

/**
 * Lets every permission check pass, unlike SecurityManager, which throws on a denied one; only the
 * app's exit becomes a recorded SecurityException.
 */
public final class NoExitSecurityManager extends SecurityManager {
    // A system property, as Robolectric loads a second copy of this class for the app's side.
    static final String APP_EXITED = "docky.appExited";
    private static volatile boolean hostExit;

    @Override
    public void checkPermission(Permission perm) {
    }

    @Override
    public void checkPermission(Permission perm, Object context) {
    }

    @Override
    public void checkExit(int status) {
        boolean fromSurefire = StackWalker.getInstance().walk(frames ->
                frames.anyMatch(f -> f.getClassName().startsWith("org.apache.maven.surefire.booter.")));
        if (fromSurefire || hostExit) {
            return;
        }
        System.setProperty(APP_EXITED, "true");
        throw new SecurityException("System.exit(" + status + ") of the app, recorded by the host");
    }

    /** The host (the start) ends the JVM itself. */
    public static void exitHost(int status) {
        hostExit = true;
        System.exit(status);
    }
}
