/*
 * Stand-in for the phone's USB host stack under Robolectric, whose own USB shadows can't carry a
 * device that talks back (pipes that die with their threads, a queue() that overflows a reused
 * buffer). Each bulk OUT transfer goes whole to the adapter stand-in (Adapter.current); its
 * 1024-byte notifications complete the interrupt IN request's queue(), filling the buffer from
 * index 0 like Android. A connection stays with the adapter that was plugged in when it was
 * opened. Registered for every run in robolectric.properties.
 */
package com.melvimex.docky.stubs;

import android.hardware.usb.UsbConstants;
import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbEndpoint;
import android.hardware.usb.UsbInterface;
import android.hardware.usb.UsbRequest;

import java.nio.ByteBuffer;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadow.api.Shadow;

public final class UsbShadows {
    private UsbShadows() {
    }

    // The request whose queue() last completed on this thread, as requestWait returns it.
    static final ThreadLocal<UsbRequest> lastCompleted = new ThreadLocal<>();

    @Implements(UsbDeviceConnection.class)
    public static class Connection {
        private final Adapter adapter = Adapter.current;

        /**
         * Always returns true whatever intf and force are, where Android returns false when the
         * claim fails.
         */
        @Implementation
        protected boolean claimInterface(UsbInterface intf, boolean force) {
            return true;
        }

        @Implementation
        protected boolean releaseInterface(UsbInterface intf) {
            return true;
        }

        @Implementation
        protected boolean setInterface(UsbInterface intf) {
            return true;
        }

        /**
         * Ignores timeout, unlike Android, which gives up once it passes; returns -1 when no
         * adapter is attached.
         */
        @Implementation
        protected int bulkTransfer(UsbEndpoint endpoint, byte[] buffer, int offset, int length, int timeout) {
            if (adapter == null || !adapter.attached) {
                return -1;
            }
            if (endpoint.getDirection() == UsbConstants.USB_DIR_IN) {
                return adapter.bulkReply(buffer, offset, length);
            }
            return adapter.fromHost(buffer, offset, length);
        }

        @Implementation
        protected int bulkTransfer(UsbEndpoint endpoint, byte[] buffer, int length, int timeout) {
            return bulkTransfer(endpoint, buffer, 0, length, timeout);
        }

        /**
         * Returns at once the request this thread's last queue() completed, or null, where Android
         * blocks until a queued request completes.
         */
        @Implementation
        protected UsbRequest requestWait() {
            return lastCompleted.get();
        }

        @Implementation
        protected UsbRequest requestWait(long timeout) {
            return requestWait();
        }

        @Implementation
        protected void close() {
        }
    }

    @Implements(UsbRequest.class)
    public static class Request {
        @RealObject
        private UsbRequest real;
        private UsbEndpoint endpoint;
        private UsbDeviceConnection connection;
        private Adapter adapter;
        private volatile boolean closed;

        @Implementation
        protected boolean initialize(UsbDeviceConnection connection, UsbEndpoint endpoint) {
            this.connection = connection;
            this.endpoint = endpoint;
            this.adapter = ((Connection) Shadow.extract(connection)).adapter;
            return true;
        }

        @Implementation
        protected void close() {
            closed = true;
        }

        /**
         * Finishes the transfer before returning, blocking IN until a notification arrives, where
         * Android's queue() returns at once and reports completion through requestWait().
         */
        @Implementation
        protected boolean queue(ByteBuffer buffer, int length) {
            lastCompleted.remove();
            if (closed) {
                return false;
            }
            int transferred = length;
            if (endpoint.getDirection() == UsbConstants.USB_DIR_OUT) {
                byte[] out = new byte[length];
                ByteBuffer src = buffer.duplicate();
                src.clear();
                src.get(out);
                if (connection.bulkTransfer(endpoint, out, length, 0) < 0) {
                    return false;
                }
            } else {
                byte[] data = null;
                // Blocks until the adapter sends a notification, or the request is closed.
                while (data == null) {
                    if (closed) {
                        return false;
                    }
                    try {
                        data = adapter == null ? null : adapter.nextNotification(50);
                        if (adapter == null) {
                            Thread.sleep(50);
                        }
                    } catch (InterruptedException e) {
                        Thread.currentThread().interrupt();
                        return false;
                    }
                }
                transferred = Math.min(length, data.length);
                ByteBuffer dst = buffer.duplicate();
                dst.clear();
                dst.put(data, 0, transferred);
            }
            buffer.position(transferred);
            lastCompleted.set(real);
            return true;
        }

        @Implementation
        protected boolean queue(ByteBuffer buffer) {
            return queue(buffer, buffer.remaining());
        }
    }
}
