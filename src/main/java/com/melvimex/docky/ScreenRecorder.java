/*
 * Captures the screen through a MediaProjection virtual display and turns each captured frame into
 * data that a sender thread passes to deviceLink in frame-index order. When MainActivity.isHuawei
 * is set, the display feeds a MediaCodec AVC encoder whose output buffers go into encodedFrames.
 * Otherwise an ImageReader yields RGBA images, and each one is JPEG-compressed either whole or as
 * an upper and a lower part built on two threads. A high-priority capture thread produces the
 * frames and a sender thread consumes them. The two coordinate only through synchronized maps
 * keyed by frame index and the static counters MainActivity.lastFrameIndex, frameIndex and
 * sessionState. The service lock guards the display, reader and encoder against setResolution and
 * releaseResources, and the stopped flag ends the capture, slice and sender loops.
 */
package com.melvimex.docky;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.PixelFormat;
import android.hardware.display.DisplayManager;
import android.hardware.display.VirtualDisplay;
import android.media.Image;
import android.media.ImageReader;
import android.media.MediaCodec;
import android.media.MediaCodecInfo;
import android.media.MediaFormat;
import android.media.projection.MediaProjection;
import android.media.projection.MediaProjectionManager;
import android.os.Binder;
import android.os.Build;
import android.os.IBinder;
import android.util.Log;
import android.view.Surface;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.Objects;
import java.util.concurrent.Semaphore;
import java.util.concurrent.atomic.AtomicBoolean;

public class ScreenRecorder extends Service {


    /**
     * useImageReader is set only at class initialization, from the default false of useJpegStream,
     * so it starts true. Assigning useJpegStream later does not update it.
     */
    static boolean useJpegStream;
    static boolean useImageReader = !useJpegStream;
    /**
     * Quality passed to every TjCompress call, for the whole frame and for both parts.
     */
    private static int jpegQuality = 98;
    /**
     * Producer-side limit: a new frame is dropped when lastFrameIndex runs more than this many
     * frames ahead of frameIndex. maxDelayFrames, one larger, is the sender-side limit on
     * sessionState minus frameIndex, and setMaxDelay keeps the two in step.
     */
    private static int maxQueueDelay = 1;
    private static int maxDelayFrames = maxQueueDelay+1;

    static boolean debugEnabled = false;
    static boolean paused = false;

    static boolean forceKeyFrames = false;
    static boolean allowInterframes = true;
    /**
     * Static, so the count of frames dropped by either drop check carries across service instances
     * in the same process.
     */
    static int droppedFrames = 0;
    /**
     * configPending is set when the encoder emits a codec-config buffer and cleared when that
     * config is prepended to the next frame. configMerged then tells encodeOutputLoop to pause
     * after that frame.
     */
    static int configPending = 0;
    static int configMerged = 0;
    /**
     * When false, both drop checks pass every frame through regardless of queue depth.
     */
    private static boolean dropEnabled = true;

    // Video recording
    private int screenDpi;
    /**
     * Multiplier of 8 Mi bits/s that initConfig turns into bitrate. bitrate stays 0 unless the
     * encoder path is chosen.
     */
    private int bitrateScale = 8;
    private int bitrate = 0;
    /**
     * Current capture size, set in initConfig from MainActivity and changed by setResolution. The
     * sender threads also read it for the geometry of each JPEG part.
     */
    static int screenWidth = 0;
    static int screenHeight = 0;

    private MediaCodec encoder;
    private MediaCodec spareCodec;
    private MediaProjection mediaProjection;

    private VirtualDisplay virtualDisplay;
    /**
     * Shared stop flag. It is only ever set, by requestStop, and never cleared in this class.
     */
    private AtomicBoolean stopped = new AtomicBoolean(false);
    /**
     * Reused for every dequeue: dequeueOutputBuffer fills it and saveEncodedBuffer reads and edits
     * it. It has to be consumed before the next dequeue, which the single capture thread ensures.
     */
    private MediaCodec.BufferInfo bufferInfo = new MediaCodec.BufferInfo();

    private MediaProjectionManager projectionManager;
    private ImageReader imageReader;

    private Surface inputSurface;

    private CaptureCallback deviceLink;
    private boolean ready = false;
    private ByteBuffer[] inputBuffers = null;
    private ByteBuffer[] outputBuffers = null;
    /**
     * Queues from the capture thread to the sender thread, keyed by MainActivity.lastFrameIndex at
     * creation. encodedFrames holds encoder output, jpegFrames whole frames or upper parts, and
     * sliceFrames lower parts. Senders delete the entry before the one they send, so each map
     * normally holds only a few frames.
     */
    private Map<Integer, byte[]> encodedFrames = Collections.synchronizedMap(new HashMap<>());
    private Map<Integer, byte[]> jpegFrames = Collections.synchronizedMap(new HashMap<Integer, byte[]>());
    private Map<Integer, byte[]> sliceFrames = Collections.synchronizedMap(new HashMap<Integer, byte[]>());
    /**
     * Latest codec-config bytes, kept until they are prepended to the next encoded frame.
     */
    private byte[] codecConfig;

    private Thread encodeThread;
    private Thread jpegThread;
    private Thread sliceThread;

    /**
     * Handoff from compressImageOnMain to the slice thread. splitRow is the first row of the lower
     * part, and rowStride and sliceBuffer describe the current image. They are written before the
     * volatile sliceReady is set, so a slice thread that reads true also sees them.
     */
    private int splitRow;
    private int rowStride;
    private ByteBuffer sliceBuffer;
    private static volatile boolean sliceReady = false;
    /**
     * Starts with no permits, so acquire blocks until the slice thread releases one after storing
     * a lower part.
     */
    private Semaphore frameSemaphore;

    /**
     * Result of the most recent send. The sender threads overwrite it on each send and stop the
     * service when it signals failure.
     */
    private int transferResult = 0;

    /**
     * Keeps maxDelayFrames one above maxQueueDelay. For example, a delay of 2 lets the sender run
     * up to 3 frames ahead of frameIndex.
     */
    private void setMaxDelay( int delay)
    {
        maxQueueDelay = delay;
        maxDelayFrames = maxQueueDelay + 1;
    }

    /**
     * Whole-frame JPEG path, called on the capture thread under the service lock. A frame gets an
     * index and a jpegFrames entry only when compression returns data starting with 0xFF. Dropped,
     * failed or malformed frames leave lastFrameIndex unchanged, and the image is closed on every
     * path.
     */
    private void compressImage(Image image) {
        if (image == null) {
            return;
        }
        // Example with maxQueueDelay 2: lastFrameIndex 10 and frameIndex 7 differ by 3, so the
        // image is closed and discarded before any compression work.
        if ((MainActivity.lastFrameIndex - MainActivity.frameIndex) > maxQueueDelay) {
            if(dropEnabled) {
                droppedFrames += 1;
                image.close();
                logError("ScreenRecorder", "drop " + droppedFrames);
                return;
            }
        }
        long compressStart = System.currentTimeMillis();
        int width = image.getWidth();
        int height = image.getHeight();
        final Image.Plane[] planes = image.getPlanes();
        final ByteBuffer buffer = planes[0].getBuffer();
        int rowStride = planes[0].getRowStride();
        int[] param = new int[]{0, 0};
        // param[0] and param[1] come back filled and are only logged, as the size in KB and as the
        // internal cost.
        byte[] jpeg = TjCompress.compressARGB2JPEG3(buffer, width, rowStride, height, param, jpegQuality);
        long compressEnd = System.currentTimeMillis();
        String msg = "JNI internal cost:  " + param[1];
        logError("ScreenRecorder", msg);
        if (null == jpeg) {
            msg = "JNI TjCompress failed!";
            logError("ScreenRecorder", msg);
        } else {
            // A JPEG stream starts with the 0xFF byte of its start-of-image marker, so any other
            // output is logged as bad and discarded.
            if (jpeg[0] == (byte) 0xff) {
                // Indices grow by exactly one per stored frame, so a sender walking sessionState
                // upward meets them in order.
                MainActivity.lastFrameIndex += 1;
                msg = "TJ: " + MainActivity.lastFrameIndex + "  captureScreenTJ size:  " + (param[0] / 1024) + "K";
                logError("ScreenRecorder", msg);
                MainActivity.compressTimeTotal += (compressEnd - compressStart);
                msg = "TJencode:  " + (compressEnd - compressStart) + "  "
                        + "Avg :  " + (MainActivity.compressTimeTotal / MainActivity.lastFrameIndex);
                logError("ScreenRecorder", msg);
                jpegFrames.put(MainActivity.lastFrameIndex, jpeg);
            } else {
                msg = "JNI output date error!";
                logError("ScreenRecorder", msg);
            }
        }
        // The reader was created with room for one image, so this close is what frees it for the
        // next acquireLatestImage.
        image.close();
    }

    private void logError(String tag, String msg) {
        Log.e(tag, msg);
    }

    /**
     * Copies one encoder output buffer into encodedFrames, reading offset, size and flags from the
     * bufferInfo filled by the preceding dequeue. A codec-config buffer is not stored as a frame.
     * It is kept in codecConfig and prepended to the next frame.
     */
    private void saveEncodedBuffer(int bufferIndex) {
        ByteBuffer b = encoder.getOutputBuffer(bufferIndex);
        byte[] data = null;
        byte[] merged;
        // Example: a config buffer with offset 0 and size 30 yields a 30-byte codecConfig. size is
        // then forced to 0 so the code below treats the buffer as empty.
        if ((bufferInfo.flags & MediaCodec.BUFFER_FLAG_CODEC_CONFIG) != 0) {
            b.position(bufferInfo.offset);
            b.limit(bufferInfo.offset + bufferInfo.size);
            codecConfig = new byte[b.remaining()];
            b.get(codecConfig, 0, codecConfig.length);
            configPending = 1;
            // for now, don't process sps/pps block
            bufferInfo.size = 0;
        }
        if (bufferInfo.size == 0) {
            b = null;
        } else {
            Log.d("ScreenRecorder", "got buffer, info: size="
                    + bufferInfo.size
                    + ", presentationTimeUs="
                    + bufferInfo.presentationTimeUs
                    + ", offset=" + bufferInfo.offset);
        }

        if (b != null) {
            // This drop happens after the encoder has already produced the data. The caller
            // releases the buffer either way, and no index is used.
            if (((MainActivity.lastFrameIndex - MainActivity.frameIndex) > maxQueueDelay) && (dropEnabled)) {
                droppedFrames += 1;
                logError("ScreenRecorder", "drop frame " + droppedFrames);
            } else {
                b.position(bufferInfo.offset);
                b.limit(bufferInfo.offset + bufferInfo.size);
                // Timestamps for the newest 256 indices go in a ring indexed by index modulo 256,
                // so index 300 lands in slot 44.
                MainActivity.lastFrameIndex += 1;
                if (MainActivity.lastFrameIndex > 0) {
                    MainActivity.unusedTimestamps[(MainActivity.lastFrameIndex) % 256] = System.currentTimeMillis();
                }
                try {
                    // Example: a 30-byte config and a 5000-byte frame give a 5030-byte entry with
                    // the config first. configMerged makes encodeOutputLoop pause after releasing
                    // this buffer.
                    if (configPending == 1) {
                        // Combine with SPS and PPS
                        configPending = 0;
                        configMerged = 1;
                        data = new byte[b.remaining()];
                        b.get(data, 0, data.length);
                        merged = new byte[data.length + codecConfig.length];
                        System.arraycopy(codecConfig, 0, merged, 0, codecConfig.length);
                        System.arraycopy(data, 0, merged, codecConfig.length, data.length);
                    } else {
                        data = new byte[b.remaining()];
                        b.get(data, 0, data.length);
                        merged = data;
                    }
                    // The index was already taken above, so if the copy throws, that index gets no
                    // entry.
                    encodedFrames.put(MainActivity.lastFrameIndex, merged);
                } catch (Exception e) {
                    logError("ScreenRecorder", "saveEncodeData Error:" + e.getMessage());
                }
            }
        }
    }

    /**
     * Split-frame JPEG path, run on the capture thread under the service lock. It takes the next
     * index and hands the rows from splitRow down to the slice thread. It compresses the rows
     * above splitRow itself, then blocks on frameSemaphore until the lower part is stored. Both
     * parts therefore share one index, and the image is closed only after both compressions are
     * done.
     */
    private void compressImageOnMain(Image image) {
        if (image == null) {
            return;
        }
        if ((MainActivity.lastFrameIndex - MainActivity.frameIndex) > maxQueueDelay) {
            if(dropEnabled) {
                droppedFrames += 1;
                image.close();
                logError("ScreenRecorder", "drop " + droppedFrames);
                return;
            }
        }
        // Incremented before the handoff, because the slice thread keys its part by the current
        // lastFrameIndex.
        MainActivity.lastFrameIndex += 1;
        long compressStart = System.currentTimeMillis();
        int width = image.getWidth();
        final int height = image.getHeight();
        final Image.Plane[] planes = image.getPlanes();
        final ByteBuffer buffer = planes[0].getBuffer();
        rowStride = planes[0].getRowStride();
        // The lower part is compressed by the slice thread
        sliceBuffer = planes[0].getBuffer();
        sliceReady = true;
        int[] param = new int[]{0, 0};
        // Compresses only the first splitRow rows, while the slice thread works on the rest of the
        // same image.
        byte[] upperJpeg = TjCompress.compressARGB2JPEG3(buffer, width, rowStride, splitRow, param, jpegQuality);
        String msg = "main Thread internal cost:  "+ param[1];
        logError("ScreenRecorder", msg);
        acquireSemaphore();
        // Stored after the semaphore wait, so when the sender finds an upper part, the matching
        // lower part is normally already in sliceFrames.
        jpegFrames.put(MainActivity.lastFrameIndex, upperJpeg);
        long compressEnd = System.currentTimeMillis();
        msg = "TJ: " + MainActivity.lastFrameIndex + "  captureScreenTJ size:  " + (param[0] / 1024) + "K";
        logError("ScreenRecorder", msg);
        MainActivity.compressTimeTotal += (compressEnd - compressStart);
        msg = "TJencode:  " + (compressEnd - compressStart) + "  "
                + "Avg :  " + (MainActivity.compressTimeTotal / MainActivity.lastFrameIndex);
        logError("ScreenRecorder", msg);
        image.close();
    }

    /**
     * Puts the service in the foreground with an ongoing notification whose tap opens
     * MainActivity. From Android O a notification channel must exist before it is used, which is
     * why only that branch sets one up.
     */
    private void startForegroundNotification() {
        PendingIntent pendingIntent = null;
        Notification notification = null;
        String appName = getResources().getString(R.string.app_name);

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // 第一个参数是渠道ID, 第二个参数是渠道名称
            String NOTIFICATION_CHANNEL_ID = "com.smi.cn";
            NotificationChannel androidChannel = new NotificationChannel(NOTIFICATION_CHANNEL_ID,
                    appName, NotificationManager.IMPORTANCE_HIGH);
            // 设置渠道描述
            androidChannel.setDescription("");
            androidChannel.enableLights(true);
            // 闪光
            androidChannel.setLightColor(Color.RED);
            // 是否显示角标
            androidChannel.setShowBadge(true);
            androidChannel.setLockscreenVisibility(Notification.VISIBILITY_PUBLIC);
            NotificationManager notificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
            notificationManager.createNotificationChannel(androidChannel);
            Notification.Builder builder = null;

            pendingIntent = PendingIntent.getActivity(this, 0, new Intent(this, MainActivity.class), 0);

            builder = new Notification.Builder(this, NOTIFICATION_CHANNEL_ID);
            builder.setTicker(getResources().getString(R.string.app_name));
            builder.setSmallIcon(R.drawable.ic_willpower_stat_sys_launcher);
            builder.setContentTitle(getResources().getString(R.string.app_name));
            builder.setContentText(getResources().getString(R.string.run));
            builder.setContentIntent(pendingIntent);
            notification = builder.build();
            // Replaces the flags set by the builder with the ongoing, no-clear and
            // foreground-service flags. The older branch instead adds only no-clear to the
            // existing flags.
            notification.flags = Notification.FLAG_ONGOING_EVENT | Notification.FLAG_NO_CLEAR
                    | Notification.FLAG_FOREGROUND_SERVICE;

        }else {
            pendingIntent = PendingIntent.getActivity(this, 0, new Intent(this, MainActivity.class), 0);
            Notification.Builder builder = new Notification.Builder(this);
            builder.setTicker(getResources().getString(R.string.app_name));
            builder.setSmallIcon(R.drawable.ic_willpower_stat_sys_launcher);
            builder.setContentTitle(getResources().getString(R.string.app_name));
            builder.setContentText(getResources().getString(R.string.run));
            builder.setContentIntent(pendingIntent);
            notification = builder.build();
            notification.flags = notification.flags | Notification.FLAG_NO_CLEAR;
        }

        // Id 1 identifies this notification, and stopForeground(true) in onDestroy removes it.
        startForeground(1, notification);

    }

    @Override
    public IBinder onBind(Intent intent) {
        // Returns a new binder for each bind. Every binder acts on this one service instance, so
        // all clients share its state.
        return new ScreenRecorder.ScreenRecorderBinder();
    }

    /**
     * initConfig runs before the worker threads are built. The threads made here and in initConfig
     * are only started by startVirtualDisplay, once onStartCommand has a projection.
     */
    @Override
    public void onCreate() {
        logError("ScreenRecorder","--------->onCreate: ");
        initConfig();
        setupWorkerThreads();
        super.onCreate();
    }

    @Override
    public void onDestroy() {
        // The stop flag is set before releaseResources, which takes the service lock, so the
        // capture loop leaves its locked section instead of using a released encoder or reader.
        requestStop();
        stopSelf();
        releaseResources();
        super.onDestroy();
        stopForeground(true);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        logError("ScreenRecorder","--------->onStartCommand: ");
        startForegroundNotification();
        Intent data = null;
        // -1 is the default when the extra is absent.
        int resultCode = intent.getIntExtra("code", -1);
        data = intent.getParcelableExtra("data");
        mediaProjection = projectionManager.getMediaProjection(resultCode, Objects.requireNonNull(data));
        Log.e("ScreenRecorder", "mMediaProjection created: " + mediaProjection);
        startVirtualDisplay();
        return super.onStartCommand(intent, flags, startId);
    }

    /**
     * Control interface for bound clients. setResolution rebuilds the capture chain at a new size.
     */
    class ScreenRecorderBinder extends Binder {
        public void stop() {
            requestStop();
        }

        public void setResolution(int targetWidth, int targetHeight) {
            logError("ScreenRecorder", "resetMediaResolution: " + targetWidth + " x " + targetHeight);
            // The capture thread takes each frame under the same lock, so the size, the reader
            // and the encoder never change while a frame is being taken.
            synchronized (ScreenRecorder.this) {
                // Equal sizes return at once. Example: with a current size of 1920x1080 and a
                // target of 0x0, the sizes differ, so MainActivity's screen size is used and the
                // chain is rebuilt even if that size equals the current one.
                if ((screenWidth != targetWidth) ||  (screenHeight != targetHeight) ) {
                    if ((targetWidth == 0) || (targetHeight == 0)) {
                        screenWidth = MainActivity.screenWidth;
                        screenHeight = MainActivity.screenHeight;
                    } else {
                        screenWidth = targetWidth;
                        screenHeight = targetHeight;
                    }
                } else {
                    return;
                }
                // The old display is released first, so nothing renders into the reader or encoder
                // surface being replaced.
                if (virtualDisplay != null) {
                    virtualDisplay.release();
                }
                if (MainActivity.notHuawei) {
                    if (imageReader != null) {
                        imageReader.close();
                    }
                    if (useImageReader) {
                        // Example: a height of 1080 gives 16 * (540 / 16 + 1) = 16 * 34 = 544
                        // upper rows and 536 lower rows.
                        splitRow = 16 * (screenHeight / 2 / 16 + 1);
                        logError("ScreenRecorder", "upper screen : " + screenWidth + "x" + splitRow);
                        logError("ScreenRecorder", "lower screen : " + screenWidth + "x" + (screenHeight - splitRow));
                    }
                    // One image at a time: each image must be closed before the next can be
                    // acquired.
                    imageReader = ImageReader.newInstance(screenWidth, screenHeight, PixelFormat.RGBA_8888, 1);
                    virtualDisplay = mediaProjection.createVirtualDisplay("ScreenRecorder-display", screenWidth, screenHeight, screenDpi,
                            DisplayManager.VIRTUAL_DISPLAY_FLAG_AUTO_MIRROR, imageReader.getSurface(), null, null);
                    logError("ScreenRecorder", "created ImageReader virtual display: " + virtualDisplay);
                } else if (MainActivity.isHuawei) {
                    logError("ScreenRecorder", "CONTROL_VIDEO_CONTROL: OFF");
                    // Sent before the encoder is torn down. sendVideoControlOn, after the new
                    // display exists, sends the same command with last argument 0 instead of 3.
                    deviceLink.sendSimpleCommand(Constants.CharCodes.controlVideoControl, 30,
                            screenWidth, screenHeight, (byte) 3);
                    if (encoder != null) {
                        encoder.stop();
                        encoder.release();
                        encoder = null;
                    }
                    // An IOException from encoder setup becomes an unchecked exception thrown to
                    // the binder caller. By then the lock is released and the old display and
                    // encoder are already gone.
                    try {
                        configureEncoder();
                    } catch (IOException e) {
                        throw new RuntimeException(e);
                    }
                    virtualDisplay = mediaProjection.createVirtualDisplay("ScreenRecorder-display",
                            screenWidth, screenHeight, screenDpi,
                            DisplayManager.VIRTUAL_DISPLAY_FLAG_AUTO_MIRROR,
                            inputSurface,
                            null,
                            null);
                    logError("ScreenRecorder", "created MediaCodec virtual display: " + virtualDisplay);
                    sendVideoControlOn();
                }
            }
        }
    }

    /**
     * Reads the projection manager and capture callback from the application object and picks the
     * capture size. It then chooses per-mode settings: a bitrate and a delay of 1 for the encoder
     * path, or a delay of 2 plus the slice thread for the image path.
     */
    private void initConfig() {
        // Fixed density for every virtual display this service creates.
        screenDpi = 480;
        projectionManager = ((MyApplication) this.getApplication()).getProjectionManager();
        deviceLink = ((MyApplication) this.getApplication()).getCaptureCallback();

        frameSemaphore = new Semaphore(0);
        // A zero in either target dimension selects the screen size kept in MainActivity.
        if ((MainActivity.targetWidth == 0) || (MainActivity.targetHeight == 0)) {
            screenWidth = MainActivity.screenWidth;
            screenHeight = MainActivity.screenHeight;
        } else {
            screenWidth = MainActivity.targetWidth;
            screenHeight = MainActivity.targetHeight;
        }
        if (MainActivity.isHuawei) {
            // The scale stays 8 unless the manufacturer matches, and for the first case also the
            // Android version or the model.
            switch (Build.MANUFACTURER){
                case "HUAWEI":
                    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.P) {
                        bitrateScale = 1;
                        logError("ScreenRecorder", "Android version < 9.0");
                    } else {
                        if(Build.MODEL.equals("JSN-AL00a")){
                            bitrateScale = 1;
                            logError("ScreenRecorder","Support Honor 8X");
                        }
                        if(Build.MODEL.equals("HLK-AL00")){
                            bitrateScale = 1;
                            logError("ScreenRecorder","Support Honor 9X");
                        }
                    }
                    break;

                case "Xiaomi":
                    bitrateScale = 20;
                    break;

                default:
                    break;
            }
            // Example: scale 8 gives 8 * 8 * 1024 * 1024 = 67,108,864 bits/s, scale 1 gives
            // 8,388,608 and scale 20 gives 167,772,160.
            bitrate = bitrateScale * 8 * 1024 * 1024;
            setMaxDelay(1);
        } else if (MainActivity.notHuawei){
            setMaxDelay(2);
            setupSliceThread();
        } else {
            logError("ScreenRecorder", "ALG not support");
        }
    }

    /**
     * Builds, but does not start, the thread that compresses the lower part of each split frame.
     * The thread exists only when useImageReader is set.
     */
    private void setupSliceThread() {
        if (useImageReader) {
            // Rounds half the height up to a multiple of 16 rows. Example: 1080 gives 540, which
            // is 33 blocks plus 12 rows, so 34 blocks and a split at 544. 1024 gives exactly 32
            // blocks and a split at 512.
            int rowBlocks = screenHeight / 2 / 16;
            rowBlocks = (screenHeight / 2) % 16 == 0 ? rowBlocks : rowBlocks + 1;
            splitRow = 16 * rowBlocks;
            logError("ScreenRecorder", "upper screen : " + screenWidth + "x" + splitRow);
            logError("ScreenRecorder", "lower screen : " + screenWidth + "x" + (screenHeight - splitRow));
            sliceThread = new Thread(new Runnable() {
                @Override
                public void run() {
                    // Spins without sleeping until compressImageOnMain sets sliceReady. The entry
                    // is stored before the flag is cleared and the permit released. The producer
                    // therefore never closes the image or stores the top half before the lower
                    // half exists. A permit is also released on exit, for a half left pending
                    // when stop was requested.
                    while (!stopped.get()) {
                        if(sliceReady) {
                            int[] param = new int[]{0, 0};
                            // Compresses screenHeight - splitRow rows starting at splitRow,
                            // reading the buffer with the stride of the same image.
                            byte[] lowerJpeg = TjCompress.compressJPEGbyDivision(sliceBuffer,
                                    splitRow,
                                    screenWidth,
                                    rowStride,
                                    screenHeight - splitRow,
                                    param,
                                    jpegQuality);
                            logError("ScreenRecorder", "child Thread internal cost:  " + param[1]);
                            // Keyed by the index that compressImageOnMain already took for this
                            // frame.
                            sliceFrames.put(MainActivity.lastFrameIndex, lowerJpeg);
                            sliceReady = false;
                            // Resets the buffer's position and limit before the producer goes on
                            // to close the image.
                            sliceBuffer.clear();
                            releaseSemaphore();
                        }
                    }
                    releaseSemaphore();
                }
            });
        }
    }

    /**
     * Builds the one sender thread for the active mode, which startVirtualDisplay starts later.
     * Each sender polls its map at MainActivity.sessionState. Outside a mode set it never advances
     * sessionState itself, so the same entry is looked up again on the next pass.
     */
    private void setupWorkerThreads() {
        if (MainActivity.isHuawei) {
            encodeThread = new Thread(new Runnable() {
                @Override
                public void run() {
                    while (!stopped.get()) {
                        // During a mode set, frames are discarded in index order. The entry at
                        // sessionState is removed, frameIndex moves to it and sessionState steps
                        // on, so the queue drains without sending.
                        if (MainActivity.setModeInProgress) {
                            if (encodedFrames.containsKey(MainActivity.sessionState)) {
                                logError("ScreenRecorder", "Clear frame: " + MainActivity.sessionState);
                                encodedFrames.remove(MainActivity.sessionState);
                                MainActivity.frameIndex = MainActivity.sessionState;
                                MainActivity.sessionState += 1;
                            }
                        } else {
                            byte[] frame = encodedFrames.get(MainActivity.sessionState);
                            if (frame != null) {
                                try {
                                    // Waits in 1 ms steps while sessionState is more than
                                    // maxDelayFrames ahead of frameIndex. Example with
                                    // maxDelayFrames 2: sessionState 9 and frameIndex 6 differ by
                                    // 3, so it waits until frameIndex reaches 7. A stop request
                                    // ends the wait early, and the frame is still sent.
                                    while (true) {
                                        int delay = MainActivity.sessionState - MainActivity.frameIndex;
                                        if (delay <= maxDelayFrames) {
                                            break;
                                        }
                                        Thread.sleep(1);
                                        if (stopped.get()) {
                                            break;
                                        }
                                    }
                                } catch (Exception e) {
                                    logError("ScreenRecorder", "Error:" + e.getMessage());
                                }
                                // The frame is sent with sessionState as its index.
                                transferResult = deviceLink.sendBulkBuffer(Constants.CharCodes.frameBulkCode, MainActivity.sessionState, frame);
                                // Only the entry before the one just sent is removed. The sent
                                // entry stays until sessionState has moved on.
                                encodedFrames.remove(MainActivity.sessionState - 1);
                                // Any negative result from the bulk send stops the service. The
                                // JPEG senders below stop only on exactly -1.
                                if (transferResult < 0) {
                                    requestStop();
                                }
                            }
                        }
                    }
                }
            });
        } else if (MainActivity.notHuawei) {
            // Whole-frame JPEG sender: one send per frame, or two when both monitors are on.
            if (useJpegStream) {
                jpegThread = new Thread(new Runnable() {
                    @Override
                    public void run() {
                        while (!stopped.get()) {
                            if (MainActivity.setModeInProgress) {
                                if (jpegFrames.containsKey(MainActivity.sessionState)) {
                                    logError("ScreenRecorder", "Clear frame: " + MainActivity.sessionState);
                                    jpegFrames.remove(MainActivity.sessionState);
                                    MainActivity.frameIndex = MainActivity.sessionState;
                                    MainActivity.sessionState += 1;
                                }
                            } else {
                                byte[] frame = jpegFrames.get(MainActivity.sessionState);
                                if (frame != null) {
                                    try {
                                        while (true) {
                                            int delay = MainActivity.sessionState - MainActivity.frameIndex;
                                            if (delay <= maxDelayFrames) {
                                                break;
                                            }
                                            Thread.sleep(1);
                                            if (stopped.get()) {
                                                break;
                                            }
                                        }
                                    } catch (Exception e) {
                                        logError("ScreenRecorder", "Error:" + e.getMessage());
                                    }
                                    long t1 = System.currentTimeMillis();
                                    byte flag;
                                    // With one monitor on, the flag is 0xA0 or 0xB0 depending on
                                    // which slot of monitorStates holds that monitor's value (4
                                    // for primary, 1 for secondary), checking slot 0 first. No
                                    // match falls back to 0xA0 and is logged.
                                    if(!(MainActivity.primaryMonitorOn && MainActivity.secondaryMonitorOn)){
                                        if (MainActivity.primaryMonitorOn) {
                                            if (MainActivity.monitorStates[0] == 4) {
                                                flag = (byte) 0xA0;
                                            }else if(MainActivity.monitorStates[1] == 4) {
                                                flag = (byte) 0xB0;
                                            }else {
                                                flag = (byte) 0xA0;
                                                logError("ScreenRecorder", "Topo not match!");
                                            }
                                        } else if (MainActivity.secondaryMonitorOn) {
                                            if (MainActivity.monitorStates[0] == 1) {
                                                flag = (byte) 0xA0;
                                            }else if(MainActivity.monitorStates[1] == 1) {
                                                flag = (byte) 0xB0;
                                            }else {
                                                flag = (byte) 0xA0;
                                                logError("ScreenRecorder", "Topo not match!");
                                            }
                                        } else {
                                            flag = (byte) 0xA0;
                                            logError("ScreenRecorder", "Error:no monitor connect!");
                                        }
                                    }else {
                                        // Both monitors: sent with 0xA0 here and again with 0xB0 below
                                        flag = (byte) 0xA0;
                                    }
                                    transferResult = deviceLink.sendCommandWithByte(Constants.CharCodes.frameModeCode,
                                            MainActivity.sessionState,
                                            frame, flag);
                                    if (MainActivity.primaryMonitorOn && MainActivity.secondaryMonitorOn) {
                                        transferResult = deviceLink.sendCommandWithByte(Constants.CharCodes.frameModeCode,
                                                MainActivity.sessionState,
                                                frame, (byte) 0xB0);
                                    }
                                    long t2 = System.currentTimeMillis();
                                    MainActivity.transferTimeTotal += t2 - t1;
                                    // The average divides by lastFrameIndex, the count of produced
                                    // frames, not the count of frames sent.
                                    logError("ScreenRecorder", "Data Package + Bulk Transfer cost: " + (t2 - t1) + " Avg :" + (MainActivity.transferTimeTotal / MainActivity.lastFrameIndex));
                                    jpegFrames.remove(MainActivity.sessionState - 1);
                                    // Only the result of the last send is checked, which is the
                                    // 0xB0 send when both monitors are on.
                                    if (transferResult == -1) {
                                        requestStop();
                                    }
                                }
                            }
                        }
                    }
                });
            } else if (useImageReader) {
                // Split-frame sender. It sends the upper part from row 0 with last byte 0x21 and
                // the lower part from splitRow with 0x22. When both monitors are on, it repeats
                // both sends with flag 0xB0.
                jpegThread = new Thread(new Runnable() {
                    @Override
                    public void run() {
                        while (!stopped.get()) {
                            if (MainActivity.setModeInProgress) {
                                if (jpegFrames.containsKey(MainActivity.sessionState)) {
                                    logError("ScreenRecorder", "Clear frame1: " + MainActivity.sessionState);
                                    jpegFrames.remove(MainActivity.sessionState);
                                    // The lower part is removed and the index advanced only when
                                    // it exists. An upper part without one is removed, but
                                    // sessionState stays put.
                                    if (sliceFrames.containsKey(MainActivity.sessionState)) {
                                        logError("ScreenRecorder", "Clear frame2: " + MainActivity.sessionState);
                                        sliceFrames.remove(MainActivity.sessionState);
                                        MainActivity.frameIndex = MainActivity.sessionState;
                                        MainActivity.sessionState += 1;
                                    }
                                }
                            } else {
                                byte[] firstJpegFrame = jpegFrames.get(MainActivity.sessionState);
                                if (firstJpegFrame != null) {
                                    long t1 = System.currentTimeMillis();
                                    byte flag;
                                    if(MainActivity.primaryMonitorOn && MainActivity.secondaryMonitorOn){
                                        // Both monitors: sent with 0xA0 here and again with 0xB0 below
                                        flag = (byte) 0xA0;
                                    } else if (MainActivity.primaryMonitorOn) {
                                        if (MainActivity.monitorStates[0] == 4) {
                                            flag = (byte) 0xA0;
                                        }else if(MainActivity.monitorStates[1] == 4) {
                                            flag = (byte) 0xB0;
                                        }else {
                                            flag = (byte) 0xA0;
                                        }
                                    } else if (MainActivity.secondaryMonitorOn) {
                                        if (MainActivity.monitorStates[0] == 1) {
                                            flag = (byte) 0xA0;
                                        }else if(MainActivity.monitorStates[1] == 1) {
                                            flag = (byte) 0xB0;
                                        }else {
                                            flag = (byte) 0xA0;
                                        }
                                    } else {
                                        flag = (byte) 0xA0;
                                        logError("ScreenRecorder", "Error:no monitor connect!");
                                    }
                                    // Part geometry is passed as x, y, width and height: the upper
                                    // part spans the full width from row 0 for splitRow rows.
                                    transferResult = deviceLink.sendCommandWithData(Constants.CharCodes.frameModeCode,
                                            0, 0, screenWidth, splitRow, MainActivity.sessionState,
                                            firstJpegFrame, flag, (byte) 0x21);
                                    // A missing lower part is logged and skipped; the upper part
                                    // has already gone out.
                                    byte[] secondJpegFrame = sliceFrames.get(MainActivity.sessionState);
                                    if (null != secondJpegFrame) {
                                        transferResult = deviceLink.sendCommandWithData(Constants.CharCodes.frameModeCode,
                                                0, splitRow, screenWidth, screenHeight - splitRow,
                                                MainActivity.sessionState, secondJpegFrame, flag, (byte) 0x22);
                                    } else {
                                        logError("ScreenRecorder", "JPEGstream2nd data Null: " + MainActivity.sessionState);
                                    }
                                    if (MainActivity.primaryMonitorOn && MainActivity.secondaryMonitorOn) {
                                        transferResult = deviceLink.sendCommandWithData(Constants.CharCodes.frameModeCode,
                                                0, 0, screenWidth, splitRow, MainActivity.sessionState,
                                                firstJpegFrame, (byte) 0xB0, (byte) 0x21);
                                        if (null != secondJpegFrame) {
                                            transferResult = deviceLink.sendCommandWithData(Constants.CharCodes.frameModeCode,
                                                    0, splitRow, screenWidth, screenHeight - splitRow,
                                                    MainActivity.sessionState, secondJpegFrame, (byte) 0xB0, (byte) 0x22);
                                        } else {
                                            logError("ScreenRecorder", "JPEGstream2nd data Null: " + MainActivity.sessionState);
                                        }
                                    }
                                    long t2 = System.currentTimeMillis();
                                    MainActivity.transferTimeTotal += t2 - t1;
                                    logError("ScreenRecorder", "Data Package + Bulk Transfer cost: " + (t2 - t1) + " Avg :" + (MainActivity.transferTimeTotal / MainActivity.lastFrameIndex));
                                    // As in the other senders, the previous index is removed from
                                    // both maps and the current one is kept.
                                    jpegFrames.remove(MainActivity.sessionState - 1);
                                    sliceFrames.remove(MainActivity.sessionState - 1);
                                    if (transferResult == -1) {
                                        requestStop();
                                    }
                                }
                            }
                        }
                    }
                });
            } else {
                logError("ScreenRecorder", "JPEG Transfer init failed");
            }
        } else {
            logError("ScreenRecorder", "ALG not support");
        }
    }

    /**
     * Starts the high-priority capture thread. It waits for a monitor, builds the encoder or
     * reader chain, starts the sender thread (and the slice thread when used) and then runs the
     * producer loop until stop. When that loop ends or throws, the finally block asks the service
     * to stop.
     */
    private void startVirtualDisplay() {
        Thread captureThread = new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    // Polls every 1 ms with no stop check, so nothing is captured or sent until
                    // MainActivity.monitorWasConnected becomes true.
                    while (!MainActivity.monitorWasConnected) {
                        try {
                            Thread.sleep(1);
                        } catch (InterruptedException e) {
                        }
                    }

                    // The encoder is configured first because its input surface becomes the
                    // display's target.
                    if (MainActivity.isHuawei) {
                        try {
                            configureEncoder();
                        } catch (IOException e) {
                            throw new RuntimeException(e);
                        }
                        virtualDisplay = mediaProjection.createVirtualDisplay("ScreenRecorder-display",
                                screenWidth, screenHeight, screenDpi,
                                DisplayManager.VIRTUAL_DISPLAY_FLAG_AUTO_MIRROR,
                                inputSurface,
                                null,
                                null);
                        logError("ScreenRecorder", "created MediaCodec virtual display: " + virtualDisplay);
                        sendVideoControlOn();
                        // The sender starts only after the display exists, and the capture thread
                        // itself then becomes the encoder output loop.
                        encodeThread.start();
                        encodeOutputLoop();
                    } else {
                        imageReader = ImageReader.newInstance(screenWidth, screenHeight,
                                PixelFormat.RGBA_8888, 1);
                        virtualDisplay = mediaProjection.createVirtualDisplay("ScreenRecorder-display",
                                screenWidth,
                                screenHeight,
                                screenDpi,
                                DisplayManager.VIRTUAL_DISPLAY_FLAG_AUTO_MIRROR,
                                imageReader.getSurface(),
                                null,
                                null);
                        logError("ScreenRecorder", "created ImageReader virtual display: " +
                                virtualDisplay);
                        // The sender and slice threads start before the first frame is taken, so
                        // compressImageOnMain does not wait on a slice thread that is not running.
                        jpegThread.start();
                        if (useImageReader) {
                            sliceThread.setPriority(Thread.MAX_PRIORITY);
                            sliceThread.start();
                        }
                        imageReaderLoop();
                    }
                } finally {
                    // Asks the platform to stop this service. Once it is destroyed, onDestroy
                    // releases the codecs, display, projection and reader.
                    stopSelf();
                }
            }
        });
        captureThread.setPriority(Thread.MAX_PRIORITY);
        captureThread.start();
    }

    /**
     * Announces 30 fps and the current size with last argument 0. setResolution sends the same
     * command with 3 before it rebuilds.
     */
    private void sendVideoControlOn() {
        logError("ScreenRecorder", "CONTROL_VIDEO_CONTROL: FPS: 30 " +
                screenWidth + "x" + screenHeight);
        deviceLink.sendSimpleCommand(Constants.CharCodes.controlVideoControl, 30,
                screenWidth, screenHeight, (byte) 0);
    }

    /**
     * Producer loop of the image path. Until stop, it waits out an unplugged monitor, then takes
     * the newest image under the service lock and compresses it by the active mode. A null image
     * just falls through to the 1 ms sleep.
     */
    private void imageReaderLoop() {
        while (!stopped.get()) {
            try {
                // Polls every 10 ms, and a stop request breaks out so the outer loop can end.
                while (MainActivity.monitorPluggedOut) {
                    Thread.sleep(10);
                    if (stopped.get()) {
                        break;
                    }
                }
            } catch (Exception e) {
                logError("ScreenRecorder", "Error:" + e.getMessage());
            }
            try {
                // Under the lock that setResolution and releaseResources take: the reader is not
                // closed while its image is compressed.
                synchronized (this) {
                    Image image;
                    // acquireLatestImage skips older queued images and returns the newest, or null
                    // when none is waiting.
                    image = imageReader.acquireLatestImage();
                    if (null != image) {
                        if (useJpegStream) {
                            compressImage(image);
                        } else if (useImageReader) {
                            compressImageOnMain(image);
                        } else {
                            continue;
                        }
                    }
                }
                // Sleeping outside the lock gives setResolution and releaseResources a chance to
                // take it between frames.
                Thread.sleep(1);

            } catch (Exception  e) {
                // Any exception, including one from a reader that setResolution closed, is logged
                // and the loop tries again.
                logError("ScreenRecorder", "mImageReader Error:" + e.getMessage());
            }
        }
    }

    /**
     * Producer loop of the encoder path, run on the capture thread. It drains encoder output into
     * encodedFrames until stop, backing off while the monitor is unplugged or no output is ready.
     */
    private void encodeOutputLoop() {
        while (!stopped.get()) {
            try {
                while (MainActivity.monitorPluggedOut) {
                    Thread.sleep(10);
                    if (stopped.get()) {
                        break;
                    }
                }
            } catch (Exception e) {
                logError("ScreenRecorder", "Error:" + e.getMessage());
            }
            // Under the lock that setResolution and releaseResources take: the encoder is not
            // replaced or released between taking a buffer and releasing it. Once stop is
            // requested, releaseResources may already have released it.
            synchronized (this) {
                if (stopped.get()) {
                    break;
                }
                int bufferIndex = -1;

                try {
                    // The timeout is in microseconds, so 10000 is 10 ms. If the codec is in the
                    // wrong state, the exception leaves bufferIndex at -1. That equals
                    // INFO_TRY_AGAIN_LATER, so the loop backs off 10 ms and retries.
                    bufferIndex = encoder.dequeueOutputBuffer(bufferInfo, 10000);
                } catch (IllegalStateException e) {
                    logError("ScreenRecorder", "IllegalStateException Error:" + e.getMessage());
                }
                // The new format is only logged; nothing else here depends on it.
                if (bufferIndex == MediaCodec.INFO_OUTPUT_FORMAT_CHANGED) {
                    onOutputFormatChanged();
                } else if (bufferIndex == MediaCodec.INFO_TRY_AGAIN_LATER) {
                    Log.d("ScreenRecorder", "retrieving buffers time out!");
                    try {
                        Thread.sleep(10);
                    } catch (InterruptedException  e) {
                        logError("ScreenRecorder", "InterruptedException Error:" + e.getMessage());
                    }
                } else if (bufferIndex >= 0) {
                    // The data is copied out before the release. Releasing with false returns the
                    // buffer to the codec without rendering it.
                    saveEncodedBuffer(bufferIndex);
                    encoder.releaseOutputBuffer(bufferIndex, false);
                    try {
                        // After the frame that carried the merged config, the loop pauses 400 ms,
                        // except on model SM-G960U; otherwise it pauses 1 ms. These sleeps hold
                        // the service lock, so setResolution and releaseResources wait too.
                        if (configMerged == 1) {
                            configMerged = 0;
                            if (!Build.MODEL.equals("SM-G960U")) {
                                Thread.sleep(400);
                            }
                        } else {
                            Thread.sleep(1);
                        }
                    } catch (InterruptedException  e) {
                        logError("ScreenRecorder", "InterruptedException Error:" + e.getMessage());
                    }
                }
            }
        }
    }

    /**
     * Only logs the encoder's new output format.
     */
    private void onOutputFormatChanged() {
        MediaFormat format = encoder.getOutputFormat();
        Log.i("ScreenRecorder", "output format changed.\n new format: " + format.toString());
    }

    /**
     * Creates and starts an AVC encoder fed by a surface, at the current size and bitrate and 30
     * fps. The input surface must be created after configure and before start, and the caller
     * points a virtual display at it.
     */
    private void configureEncoder() throws IOException {
        MediaFormat format = MediaFormat.createVideoFormat(
                MediaFormat.MIMETYPE_VIDEO_AVC, screenWidth, screenHeight);
        format.setInteger(MediaFormat.KEY_COLOR_FORMAT,
                MediaCodecInfo.CodecCapabilities.COLOR_FormatSurface);
        format.setInteger(MediaFormat.KEY_BIT_RATE, bitrate);
        format.setInteger(MediaFormat.KEY_FRAME_RATE, 30);
        // The interval is in seconds: 0 asks for every frame to be a key frame, and 1 for one key
        // frame per second.
        if (forceKeyFrames || (!allowInterframes)) {
            format.setInteger(MediaFormat.KEY_I_FRAME_INTERVAL, 0);
        } else {
            format.setInteger(MediaFormat.KEY_I_FRAME_INTERVAL, 1);
        }
        if(Build.MANUFACTURER.equals("Xiaomi")) {
            format.setInteger(MediaFormat.KEY_BITRATE_MODE, MediaCodecInfo.EncoderCapabilities.BITRATE_MODE_VBR);
        }
        logError("ScreenRecorder", "created video format: " + format);
        // A creation failure is only logged, leaving encoder as it was.
        try {
            encoder = MediaCodec.createEncoderByType(MediaFormat.MIMETYPE_VIDEO_AVC);
        } catch (IOException e) {
            e.printStackTrace();
            logError("ScreenRecorder", "createEncoderByType Error:" + e.getMessage());
        }
        try {
            encoder.configure(format, null, null, MediaCodec.CONFIGURE_FLAG_ENCODE);
        } catch (Exception e) {
            e.printStackTrace();
            logError("ScreenRecorder", "mEncoder configure Error:" + e.getMessage());
            // If the configuration is rejected, it retries once at 8 Mi bits/s (8,388,608). A
            // second failure propagates to the caller.
            bitrate = 8 * 1024 * 1024;
            format.setInteger(MediaFormat.KEY_BIT_RATE, bitrate);
            encoder.configure(format, null, null, MediaCodec.CONFIGURE_FLAG_ENCODE);
        }
        inputSurface = encoder.createInputSurface();
        logError("ScreenRecorder", "created input surface: " + inputSurface);
        encoder.start();
    }

    /**
     * Blocks until the slice thread releases a permit. An interruption is printed, and the wait
     * ends without a permit.
     */
    private void acquireSemaphore() {
        try {
            frameSemaphore.acquire();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * One permit per stored lower part, plus one when the slice thread exits.
     */
    private void releaseSemaphore() {
        frameSemaphore.release();
    }

    /**
     * Synchronized, so it waits for the capture thread to leave its locked section and never
     * releases the encoder or reader mid-frame. It stops the codecs, releases the display, stops
     * the projection, closes the reader and empties all three frame queues.
     */
    private synchronized void releaseResources() {
        logError("ScreenRecorder", "--------->release: ");
        if (encoder != null) {
            encoder.stop();
            encoder.release();
            encoder = null;
        }
        if (spareCodec != null) {
            spareCodec.stop();
            spareCodec.release();
            spareCodec = null;
        }
        if (virtualDisplay != null) {
            virtualDisplay.release();
        }
        if(mediaProjection != null) {
            mediaProjection.stop();
        }
        if (imageReader != null) {
            imageReader.close();
        }
        // Clearing the maps drops frames that were produced but not yet sent.
        jpegFrames.clear();
        encodedFrames.clear();
        sliceFrames.clear();
    }

    /**
     * Only sets the flag. The capture, slice and sender loops notice it on their next check, so
     * threads may still be inside a send or a compression when this returns.
     */
    public final void requestStop() {
        stopped.set(true);
        logError("ScreenRecorder", "quit");
    }
}
