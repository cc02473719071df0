/*
 * Stand-in for the phone's AVC (H.264) encoder, a device Robolectric lacks. Its input surface is an
 * ImageReader's; each frame the virtual display paints there becomes one output buffer: a
 * codec-config buffer (SPS/PPS stand-in) comes first, then one buffer a frame holding a NAL start
 * code, the frame's number and its first pixel. Not real H.264.
 */
package com.melvimex.docky.stubs;

import android.graphics.PixelFormat;
import android.media.Image;
import android.media.ImageReader;
import android.media.MediaCodec;
import android.media.MediaCrypto;
import android.media.MediaFormat;
import android.view.Surface;

import java.nio.ByteBuffer;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadow.api.Shadow;

@Implements(MediaCodec.class)
public class Encoder {
    static final byte[] CONFIG = {0, 0, 0, 1, 0x67, 0x42, 0, 0x1F, 0, 0, 0, 1, 0x68, (byte) 0xCE, 0x3C, (byte) 0x80};
    private static final Map<Surface, Encoder> bySurface = new ConcurrentHashMap<>();

    private MediaFormat format;
    private ImageReader reader;
    private final LinkedBlockingQueue<Object[]> output = new LinkedBlockingQueue<>();
    private final Map<Integer, ByteBuffer> buffers = new ConcurrentHashMap<>();
    private int nextIndex, frames;
    private volatile boolean started;

    @Implementation
    protected static MediaCodec createEncoderByType(String type) {
        // The type is ignored, so any MIME type gives an encoder, where the real
        // createEncoderByType throws when no encoder supports the type.
        return Shadow.newInstanceOf(MediaCodec.class);
    }

    @Implementation
    protected void configure(MediaFormat format, Surface surface, MediaCrypto crypto, int flags) {
        // Only the format is kept; the surface, crypto and flags, which a real MediaCodec uses,
        // are ignored.
        this.format = format;
    }

    @Implementation
    protected Surface createInputSurface() {
        reader = ImageReader.newInstance(format.getInteger(MediaFormat.KEY_WIDTH),
                format.getInteger(MediaFormat.KEY_HEIGHT), PixelFormat.RGBA_8888, 1);
        Surface surface = reader.getSurface();
        bySurface.put(surface, this);
        return surface;
    }

    @Implementation
    protected void start() {
        started = true;
        emit(CONFIG, MediaCodec.BUFFER_FLAG_CODEC_CONFIG);
    }

    static void framePainted(Surface surface) {
        Encoder encoder = bySurface.get(surface);
        if (encoder != null && encoder.started) {
            encoder.encode();
        }
    }

    private void encode() {
        Image image = reader.acquireLatestImage();
        if (image == null) {
            return;
        }
        ByteBuffer pixels = image.getPlanes()[0].getBuffer();
        int frame = ++frames;
        byte[] data = {0, 0, 0, 1, 0x65, (byte) (frame >> 8), (byte) frame, pixels.get(0), pixels.get(1), pixels.get(2)};
        image.close();
        emit(data, frame == 1 ? MediaCodec.BUFFER_FLAG_KEY_FRAME : 0);
    }

    private synchronized void emit(byte[] data, int flags) {
        int index = nextIndex++;
        buffers.put(index, ByteBuffer.wrap(data));
        output.add(new Object[] {index, flags, data.length});
    }

    @Implementation
    protected int dequeueOutputBuffer(MediaCodec.BufferInfo info, long timeoutUs) throws InterruptedException {
        // A negative timeout makes poll return at once, so this gives INFO_TRY_AGAIN_LATER where a
        // real MediaCodec waits without limit.
        Object[] next = output.poll(timeoutUs, TimeUnit.MICROSECONDS);
        if (next == null) {
            return MediaCodec.INFO_TRY_AGAIN_LATER;
        }
        info.set(0, (Integer) next[2], System.nanoTime() / 1000, (Integer) next[1]);
        return (Integer) next[0];
    }

    @Implementation
    protected ByteBuffer getOutputBuffer(int index) {
        return buffers.get(index);
    }

    @Implementation
    protected void releaseOutputBuffer(int index, boolean render) {
        buffers.remove(index);
    }

    @Implementation
    protected MediaFormat getOutputFormat() {
        return format;
    }

    @Implementation
    protected void stop() {
        started = false;
    }

    @Implementation
    protected void release() {
        started = false;
        if (reader != null) {
            bySurface.remove(reader.getSurface());
            reader.close();
        }
    }
}
