/*
 * Stand-in for the phone's screen capture, which Robolectric lacks: MediaProjectionManager gives a
 * MediaProjection for a granted request, and the projection's virtual display paints frames of a
 * test picture (upper half red, lower half blue) into the app's surface, as the system mirrors the
 * screen. Robolectric's NATIVE graphics stores RGBA_8888 pixels as B,G,R,A, so the picture is
 * painted with red and blue swapped to land in memory as on a device.
 */
package com.melvimex.docky.stubs;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.hardware.display.DisplayManager;
import android.hardware.display.VirtualDisplay;
import android.media.projection.IMediaProjection;
import android.media.projection.MediaProjection;
import android.media.projection.MediaProjectionManager;
import android.os.Binder;
import android.os.Handler;
import android.view.Surface;

import java.lang.reflect.Proxy;
import java.util.concurrent.atomic.AtomicInteger;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

public final class Capture {
    private Capture() {
    }

    /** The test picture's colours as a device stores them (R, G, B). */
    public static final int TOP = Color.rgb(220, 40, 40), BOTTOM = Color.rgb(40, 40, 220);
    public static volatile int frameIntervalMs = 30;
    // Virtual displays made, and those whose painting ended with their release.
    public static final AtomicInteger displays = new AtomicInteger(), released = new AtomicInteger();

    @Implements(MediaProjectionManager.class)
    public static class Manager {
        @Implementation
        protected MediaProjection getMediaProjection(int resultCode, Intent resultData) {
            if (resultCode != Activity.RESULT_OK || resultData == null) {
                return null;
            }
            Binder token = new Binder();
            IMediaProjection impl = (IMediaProjection) Proxy.newProxyInstance(IMediaProjection.class.getClassLoader(),
                    new Class<?>[] {IMediaProjection.class}, (proxy, method, args) -> {
                        switch (method.getName()) {
                            case "asBinder":
                                return token;
                            case "isValid":
                            case "canProjectVideo":
                                return true;
                            case "applyVirtualDisplayFlags":
                                return args[0];
                            default:
                                Class<?> r = method.getReturnType();
                                return r == boolean.class ? Boolean.FALSE : r == int.class ? Integer.valueOf(0) : null;
                        }
                    });
            return new MediaProjection(RuntimeEnvironment.getApplication(), impl);
        }
    }

    @Implements(MediaProjection.class)
    public static class Projection {
        private Pump pump;

        @Implementation
        protected VirtualDisplay createVirtualDisplay(String name, int width, int height, int dpi, int flags,
                                                      Surface surface, VirtualDisplay.Callback callback, Handler handler) {
            DisplayManager dm = (DisplayManager) RuntimeEnvironment.getApplication().getSystemService(Context.DISPLAY_SERVICE);
            VirtualDisplay display = dm.createVirtualDisplay(name, width, height, dpi, surface, flags, callback, handler);
            displays.incrementAndGet();
            if (surface != null) {
                pump = new Pump(surface, width, height, display);
                pump.paint(); // the display shows the screen from its start
                pump.start();
            }
            return display;
        }

        /**
         * The callback is dropped, so nothing registered here is ever told of a stop.
         */
        @Implementation
        protected void registerCallback(MediaProjection.Callback callback, Handler handler) {
        }

        /**
         * Only the painting thread is told to end; on a device, stopping the projection calls
         * onStop on the callbacks registered with it, which this stub never does.
         */
        @Implementation
        protected void stop() {
            if (pump != null) {
                pump.stopped = true;
            }
        }
    }

    /** Paints the picture into the display's surface until the display is released. */
    static final class Pump extends Thread {
        private final Surface surface;
        private final int width, height;
        private final VirtualDisplay display;
        volatile boolean stopped;

        Pump(Surface surface, int width, int height, VirtualDisplay display) {
            super("virtual-display");
            setDaemon(true);
            this.surface = surface;
            this.width = width;
            this.height = height;
            this.display = display;
        }

        void paint() {
            Paint paint = new Paint();
            Canvas canvas = surface.lockHardwareCanvas();
            try {
                paint.setColor(swap(TOP));
                canvas.drawRect(0, 0, width, height / 2f, paint);
                paint.setColor(swap(BOTTOM));
                canvas.drawRect(0, height / 2f, width, height, paint);
            } finally {
                surface.unlockCanvasAndPost(canvas);
            }
            Encoder.framePainted(surface);
        }

        @Override
        public void run() {
            try {
                while (!stopped && surface.isValid() && display.getDisplay() != null && display.getDisplay().isValid()) {
                    Thread.sleep(frameIntervalMs);
                    paint();
                }
            } catch (Throwable ignored) {
                // the surface went away with its reader or encoder
            }
            released.incrementAndGet();
        }

        private static int swap(int colour) {
            return Color.rgb(Color.blue(colour), Color.green(colour), Color.red(colour));
        }
    }
}
