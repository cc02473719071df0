/*
 * The start: runs the app under Robolectric (its host here) through Session, with the actions
 * file named on the command line. Robolectric needs a JUnit runner, so the session is run as one.
 */
package com.melvimex.docky.stubs;

import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.notification.Failure;

public final class Start {
    public static void main(String[] args) {
        if (args.length != 1) {
            System.out.println("usage: ./start <actions file>");
            NoExitSecurityManager.exitHost(2);
        }
        System.setProperty("docky.actions", args[0]);
        Result result = new JUnitCore().run(Session.class);
        for (Failure failure : result.getFailures()) {
            System.out.println("The session failed: " + failure.getTrace());
        }
        NoExitSecurityManager.exitHost(result.wasSuccessful() ? 0 : 1);
    }
}
