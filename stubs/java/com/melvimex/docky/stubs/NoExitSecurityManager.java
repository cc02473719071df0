/*
 * Stand-in for the phone's process end: App.exitApp's System.exit would end the whole host JVM
 * (surefire's fork or the start), so it is recorded here instead. Surefire's own booter and the
 * start's final exit go through. Set JVM-wide with -Djava.security.manager=<this class>.
 */
package com.melvimex.docky.stubs;

import java.security.Permission;
import java.util.concurrent.CountDownLatch;

public final class NoExitSecurityManager extends SecurityManager {
    /** Counted down by every exit the app asks for; the start and the tests wait on it. */
    public static volatile CountDownLatch appExit = new CountDownLatch(1);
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
        appExit.countDown();
        throw new SecurityException("System.exit(" + status + ") of the app, recorded by the host");
    }

    /** The host (the start) ends the JVM itself. */
    public static void exitHost(int status) {
        hostExit = true;
        System.exit(status);
    }
}
