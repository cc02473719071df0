/*
 * Application subclass that holds a MediaProjectionManager and a CaptureCallback so other
 * components in the process can share them through the getters and setters. Both stay null until
 * set, and onCreate adds nothing beyond the framework's own setup.
 */
package com.melvimex.docky;

import android.app.Application;
import android.content.Intent;
import android.media.projection.MediaProjectionManager;

public class MyApplication extends Application {
    public CaptureCallback getCaptureCallback() {
        return captureCallback;
    }

    private MediaProjectionManager projectionManager;
    private CaptureCallback captureCallback;
    private Intent projectionIntent = null;
    private int resultCode = 0;

    public MediaProjectionManager getProjectionManager() {
        return projectionManager;
    }

    public void setProjectionManager(MediaProjectionManager manager) {
        this.projectionManager = manager;
    }

    public void setCaptureCallback(CaptureCallback callback) {
        this.captureCallback = callback;
    }

    @Override
    public void onCreate() {
        super.onCreate();
    }
}
