/*
 * Keeps one App instance with a list of registered activities, so exitApp can finish each of them
 * and then end the process.
 */
package com.melvimex.docky;

import android.app.Activity;
import android.app.Application;

import java.util.LinkedList;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

public class App extends Application {
    private final List<Activity> activities = new LinkedList<>();
    private static App instance;

    private App() {
    }

    public static synchronized App getInstance() {
        if (instance == null)
            instance = new App();

        return instance;
    }

    public void addActivity(Activity activity) {
        activities.add(activity);
    }

    public void exitApp() {
        try {
            for (Activity activity : activities) {
                if (activity != null)
                    activity.finish();
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            // The finally block schedules System.exit on a daemon timer 500 ms later, so the exit
            // happens even when finishing throws, and the finish calls get time to start first.
            new Timer(true).schedule(new TimerTask() {
                @Override
                public void run() {
                    System.exit(0);
                }
            }, 500);
        }
    }

    @Override
    public void onLowMemory() {
        super.onLowMemory();
        System.gc();
    }

}
