/*
 * Finds a USB display adapter by fixed vendor and product IDs, opens it, and drives it while a
 * screen-capture service streams the phone screen to it. Setup runs through initUsbDevice or
 * openDevice, then setupUsbInterface and findEndpoints. After that, initThread sends the start-up
 * commands, asks for capture permission, checks firmware and finally runs the monitor loop on its
 * own thread. A listener thread started by startUsbRequest reads interrupt responses into static
 * state such as frameIndex, monitorStatus, the target mode and the version flags, and calls
 * releaseWait after mode-list, version, SROM and monitor-setting responses. monitorThread turns
 * the plug changes flagged by that listener into per-output control commands, and refreshUi draws
 * the result from primaryMonitorOn and secondaryMonitorOn.
 */
package com.melvimex.docky;

import android.app.ActivityManager;
import android.app.AlertDialog;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.graphics.Color;
import android.hardware.usb.UsbConstants;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbEndpoint;
import android.hardware.usb.UsbInterface;
import android.hardware.usb.UsbManager;
import android.hardware.usb.UsbRequest;
import android.media.projection.MediaProjectionManager;
import android.os.Build;
import android.os.Bundle;
import android.os.IBinder;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.TextPaint;
import android.text.method.LinkMovementMethod;
import android.text.style.AbsoluteSizeSpan;
import android.text.style.ClickableSpan;
import android.text.style.ForegroundColorSpan;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Display;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.LinearLayout;
import android.widget.Switch;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import io.github.inflationx.calligraphy3.CalligraphyConfig;
import io.github.inflationx.calligraphy3.CalligraphyInterceptor;
import io.github.inflationx.viewpump.ViewPump;
import io.github.inflationx.viewpump.ViewPumpContextWrapper;

import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.nio.ByteBuffer;
import java.util.HashMap;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

public class MainActivity extends AppCompatActivity {


    Button startButton;
    Button stopButton;
    private Intent recorderIntent;
    private Intent musicIntent;
    Switch multiSwitch;
    Switch monitorSwitch;
    Switch monitorSwitchGray;
    TextView deviceStatusText;
    TextView detailsText;
    TextView monitorStatusText;
    TextView usbVersionText;
    TextView showMultiText;
    LinearLayout hdmiLayout;
    LinearLayout dviLayout;
    LinearLayout allLayout;
    LinearLayout monitorImageLayout;
    /**
     * Set by loadUsbSpeedSetting from the "smi_usb_patch" preference or the model list. In
     * initThread, together with a USB3.0 link, it triggers the USB speed command and closeService.
     */
    static boolean forceUsb2;

    /**
     * Both version strings are filled by the listener from offset 19 of a version response;
     * firmwareVersion is compared exactly, bl1Version lexically.
     */
    static String bl1Version;
    static String firmwareVersion;
    /**
     * Compared with the device's layout version, read as a little-endian int; a lower device value
     * sets layoutNeedsUpdate.
     */
    static final int latestLayoutVersion = Sizes.layoutVersion;

    /**
     * Static and replaced in every onCreate; checkFirmwareUpdate reads the firmware and bootloader
     * binaries from assets through it.
     */
    public static AssetReader firmwareLoader;
    private UsbManager usbManager;
    /**
     * "USB2.0" or "USB3.0" from the max packet size in setupUsbInterface, and null at the end of
     * onCreate when no device was opened. refreshUi hides the speed label while it is null.
     */
    String usbSpeedLabel;
    private UsbDevice usbDevice;
    /**
     * The last device from an ATTACHED broadcast. onPause uses it to retry initialisation once
     * permission exists.
     */
    private UsbDevice attachedUsbDevice;
    private UsbInterface usbInterface;
    private UsbEndpoint bulkInEndpoint, bulkOutEndpoint;
    private UsbEndpoint interruptInEndpoint, interruptOutEndpoint;
    private UsbDeviceConnection usbConnection;
    private UsbRequest interruptRequest, responseRequest;
    /**
     * Created only in setupUsbInterface after the connection opens, so it is null until a device
     * is set up. Every command path here goes through it.
     */
    private SmiDataTransfer usbController;
    private PendingIntent permissionIntent;
    /**
     * These are Thread objects, but most call sites invoke run() directly. The body then executes
     * on the caller's thread (the UI thread or initThread) rather than on a new thread.
     */
    private Thread startCaptureThread, stopCaptureThread;
    private MediaProjectionManager projectionManager;
    private ScreenRecorder screenRecorder;
    /**
     * The current output size defaults to 1920x1080. setLowResolution lowers it together with
     * maxWidth/maxHeight.
     */
    static int screenWidth = 1920;
    static int screenHeight = 1080;
    /**
     * The upper bound for the target mode: the listener clamps any larger target to these values.
     */
    static int maxWidth = 1920;
    static int maxHeight = 1080;
    /**
     * Raised one at a time around the two mode-list queries in controlMonitorPnp case 5, so the
     * listener knows which list buffer a response belongs to.
     */
    static boolean firstModeListEnabled = false;
    static boolean secondModeListEnabled = false;
    /**
     * The mode lists for outputs 4 and 1 when both are connected; the listener merges them through
     * mergeModeTable.
     */
    private byte[] modeListPrimary;
    private byte[] modeListSecondary;
    private Thread firmwareThread, monitorThread;
    private Thread initThread;
    private Thread restartThread;
    /**
     * A two-slot record of which output codes (0, 1 or 4) are active. The PnP handlers update it
     * and resetState clears it.
     */
    static byte[] monitorStates = new byte[2];
    private static final String TAG = MainActivity.class.getSimpleName();
    static boolean bl1NeedsUpdate = false;
    static boolean firmwareNeedsUpdate = false;
    static boolean layoutNeedsUpdate = false;
    static boolean firmwareChecked = false;
    static boolean firmwareUpToDate = false;
    static boolean branchNoUpdate = false;
    static int spareCounter = 0;
    /**
     * Reset to 1 by resetState, restartThread and closeConnectionToDevice; no other value is
     * assigned in this class.
     */
    static int sessionState = 1;
    /**
     * The latest frame number the device reported in a frame notification. It is reset to 0 on
     * restart, close and reset.
     */
    static int frameIndex = 0;
    static int lastFrameIndex = 0;
    /**
     * The target mode the listener clamps and forwards to usbController after a mode-list
     * response.
     */
    static int targetWidth = 0;
    static int targetHeight = 0;
    static int spareCounterA = 0;
    static int spareCounterB = 0;
    static int bitsPerPixel = 0;
    static int refreshRate = 0;
    /**
     * lastMonitorStatus holds the previous PnP status, so that only a real change raises
     * monitorStatusChanged.
     */
    static byte lastMonitorStatus = 0;
    static byte monitorStatus = 0;
    /**
     * The volatile handoff from the listener thread to monitorThread: the listener sets it on a
     * status change and monitorThread clears it before acting.
     */
    static volatile boolean monitorStatusChanged = false;
    /**
     * True from an approved capture result until a refusal; it decides whether start() powers
     * outputs directly or asks for capture first.
     */
    static boolean captureActive = false;
    static boolean monitorPluggedOut = false;
    static boolean setModeInProgress = false;
    static boolean monitorModeChanged = false;
    /**
     * Tracks whether output should be powered for streaming; start/stop and the monitor switch
     * flip it, and refreshUi mirrors it on the buttons.
     */
    static boolean recordingStarted = false;
    /**
     * Volatile, because monitorThread spins on it until onActivityResult sets it, so mode commands
     * wait until the capture dialog is answered.
     */
    static volatile boolean activityResultReceived = false;
    static boolean monitorWasConnected = false;
    static boolean usbAttached = false;
    /**
     * Both flags are false until initThread's manufacturer check sets exactly one of them. They
     * choose the PnP handler and the mode-list path.
     */
    static boolean notHuawei = false;
    static boolean isHuawei = false;
    /**
     * The time of frame 1, the start point for the frame-rate average.
     */
    static long firstFrameTime = 0;
    /**
     * A ring of arrival times indexed by frame number modulo 256.
     */
    static final long[] frameTimestamps = new long[256];
    static final long[] unusedTimestamps = new long[256];
    static double currentFrameRate = 0.0;
    static long spareTime1 = 0;
    static long compressTimeTotal = 0;
    static long transferTimeTotal = 0;
    static long spareTime4 = 0;
    static long spareTime5 = 0;
    static long spareTime6 = 0;
    /**
     * Volatile stop flag shared by the listener loop and monitorThread; the listener sets it on an
     * all-zero read or a missing connection.
     */
    private volatile boolean stopRequested = false;
    /**
     * 1 by default; findEndpoints sets it to 0 when a bulk IN endpoint exists, and initThread then
     * skips the command sequence.
     */
    static int usbReadType = 1;
    private boolean spareFlag = false;
    /**
     * State for the hidden tap gesture on the device status text that flips the stored USB speed
     * preference.
     */
    private int tapCount = 0;
    private long lastTapTime = 0L;
    /**
     * primaryMonitorOn follows output code 4 and is drawn as hdmiLayout; secondaryMonitorOn
     * follows code 1 and is drawn as dviLayout.
     */
    static boolean primaryMonitorOn = false;
    static boolean secondaryMonitorOn = false;

    /**
     * serviceBound records whether bindService succeeded, so unbindService is called only for a
     * live binding.
     */
    private boolean serviceBound = false;
    private MainActivity.RecorderServiceConnection serviceConnection = new MainActivity.RecorderServiceConnection();
    /**
     * Set in onServiceConnected and cleared after stop(); startCaptureThread returns early while
     * it is set.
     */
    private ScreenRecorder.ScreenRecorderBinder recorderBinder;

    /**
     * Comparing the stored version code with the current one shows the privacy dialog again after
     * an app update.
     */
    private long currentVersionCode;
    private long savedVersionCode;
    private String privacyPrefKey = "sp_privacy";
    private String versionPrefKey = "sp_version_code";
    private boolean privacyAccepted = false;
    /**
     * Armed for 2000 ms by the first back press in onBackPressed's brand branch.
     */
    private boolean exitPending = false;



    // Permissions APIs
    private static String[] storagePermissions = {
            "android.permission.READ_EXTERNAL_STORAGE",
            "android.permission.WRITE_EXTERNAL_STORAGE"
    };

    // Suppresses the hidden API warning dialog through reflection
    private void disableHiddenApiWarning() {
        // The first block only looks up a constructor and makes it accessible; nothing is invoked,
        // and any failure only prints a stack trace.
        try {
            Class<?> clazz = Class.forName("android.content.pm.PackageParser$Package");
            Constructor<?> constructor = clazz.getDeclaredConstructor(String.class);
            constructor.setAccessible(true);
        } catch (Exception e) {
            e.printStackTrace();
        }

        // The static currentActivityThread yields the running ActivityThread, whose
        // mHiddenApiWarningShown field is set to true; any reflection failure is printed and
        // ignored, so onCreate continues.
        try {
            Class<?> clazz = Class.forName("android.app.ActivityThread");
            Method currentActivityThread = clazz.getDeclaredMethod("currentActivityThread");
            currentActivityThread.setAccessible(true);
            Object activityThread = currentActivityThread.invoke(null);
            Field mHiddenApiWarningShown = clazz.getDeclaredField("mHiddenApiWarningShown");
            mHiddenApiWarningShown.setAccessible(true);
            mHiddenApiWarningShown.setBoolean(activityThread, true);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    // Initialising method, select the device that has been connected to the USB, and if it has permission, start the USB connection
    private void initUsbDevice() {
        logError(TAG, "initUsbDevice");
        // The manager is fetched again here, because resetState nulled usbManager and the receiver
        // later calls hasPermission on it.
        usbManager = (UsbManager) getSystemService(Context.USB_SERVICE);
        // If several matching devices are attached, the last one the map yields is kept. A
        // permission request answers through the "com.melvimex.docky.USB_PERMISSION" broadcast handled
        // in usbReceiver.
        final HashMap<String, UsbDevice> deviceList = usbManager.getDeviceList();
        for (UsbDevice thisDevice : deviceList.values()) {
            if (thisDevice.getVendorId() == 2316 &&
                    (thisDevice.getProductId() == 1896 ||
                            thisDevice.getProductId() == 1888)) {
                usbDevice = thisDevice;
                logError(TAG, usbDevice.toString());
            }
        }
        // With permission the interface is opened at once. Otherwise the answer arrives later as a
        // broadcast, usbConnection stays null, and onCreate's check does not start initThread yet.
        if (usbDevice != null) {
            if (usbManager.hasPermission(usbDevice)) {
                setupUsbInterface();
            } else {
                logError(TAG, "Request USB Permission");
                usbManager.requestPermission(usbDevice, permissionIntent);
            }
        } else {
            logError(TAG, "Not found Device");
        }
    }

    // Select the interface of the USB device, identify USB2.0 and USB3.0 by the packet size, and open the connection
    private void setupUsbInterface() {
        if (usbDevice == null) {
            return;
        }
        // Takes the first interface with alternate setting 1 whose id is 4 or that has no name. If
        // none matches, usbInterface keeps its earlier value.
        for (int i = 0; i < usbDevice.getInterfaceCount(); i++) {
            UsbInterface uIf = usbDevice.getInterface(i);
            if (uIf.getAlternateSetting() == 1) {
                if (uIf.getId() == 4 || uIf.getName() == null) {
                    usbInterface = uIf;
                    logError(TAG,"usbInterface" + usbInterface.toString());
                    break;
                }
            }
        }
        if (usbInterface != null) {
            findEndpoints(usbInterface);
            // Speed is judged from endpoint index 2's max packet size: 512 gives USB2.0, 1024
            // gives USB3.0, and any other size leaves usbSpeedLabel as it was. The interface is
            // expected to have at least three endpoints.
            if (usbInterface.getEndpoint(2).getMaxPacketSize() == 512) {
                usbSpeedLabel = "USB2.0";
            } else if (usbInterface.getEndpoint(2).getMaxPacketSize() == 1024) {
                usbSpeedLabel = "USB3.0";
            }
        } else {
            return;
        }
        try {
            // When openDevice returns null, usbConnection stays null and no controller is made;
            // onCreate tests usbConnection before starting initThread.
            usbConnection = usbManager.openDevice(usbDevice);
            if (usbConnection == null) {
                return;
            }
            // Claims without forcing a kernel driver off, then selects the interface so the
            // alternate setting 1 endpoints are active.
            usbConnection.claimInterface(usbInterface, false);
            usbConnection.setInterface(usbInterface);
            // The controller's request is bound to the interrupt OUT endpoint. monitorThread is
            // passed as it stands now; initThreads runs before any device lookup in onCreate.
            final UsbRequest usbRequest = new UsbRequest();
            usbRequest.initialize(usbConnection, interruptOutEndpoint);
            usbController = new SmiDataTransfer(usbConnection, bulkInEndpoint, bulkOutEndpoint, interruptInEndpoint, interruptOutEndpoint, usbRequest, monitorThread);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    // Start the thread waiting for the USB to respond to each command
    private void startUsbRequest() {
        logError(TAG, "startUsbRequest!");
        // interruptRequest reads from the interrupt IN endpoint. responseRequest is replaced by
        // whatever requestWait returns on each pass.
        interruptRequest = new UsbRequest();
        interruptRequest.initialize(usbConnection, interruptInEndpoint);
        responseRequest = new UsbRequest();
        if (usbConnection != null) {
            new Thread(new Runnable() {
                @Override
                public void run() {
                    // One 1024-byte buffer is reused for every response, so each field below is
                    // read by fixed offset before the next queue call refills it.
                    final ByteBuffer byteBuffer = ByteBuffer.allocate(1024);
                    while (!stopRequested) {
                        try {
                            interruptRequest.queue(byteBuffer,1024);
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                        if (usbConnection != null) {
                            try {
                                // requestWait blocks until a queued request on this connection
                                // completes. Its result is kept only so it can be closed when the
                                // loop stops.
                                responseRequest = usbConnection.requestWait();
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                            // Byte 16 carries the response code that selects the branch below; the
                            // later fields sit at fixed offsets from 17 on.
                            byte code = byteBuffer.get(16);
                            handleNotification:
                            {
                                if (code == (byte) Constants.CharCodes.frameNotifyCode) {
                                    // While monitorThread is setting a mode, frame numbers only
                                    // move frameIndex forward and record no timestamps, so a stale
                                    // lower number cannot pull it back.
                                    if (setModeInProgress) {
                                        final int frameNo = SmiHeader.readIntLE(byteBuffer.array(), 20);
                                        if (frameNo > frameIndex) { frameIndex = frameNo; };
                                        logError(TAG, "Received frame while set mode: " + frameNo);
                                    } else {
                                        frameIndex = SmiHeader.readIntLE(byteBuffer.array(), 20);
                                        if (frameIndex > 0) {
                                            if (frameIndex == 1) { firstFrameTime = System.currentTimeMillis(); };
                                            // The ring keeps the last 256 arrival times; for
                                            // example, frame 300 lands in slot 300 % 256 = 44.
                                            frameTimestamps[frameIndex % 256] = System.currentTimeMillis();
                                            if (frameIndex < 2000) {
                                                logError(TAG, "NOTIFICATION_FRAME_INDEX: " + frameIndex);
                                            } else {
                                                // From frame 2000 on, the rate is frames × 1000 /
                                                // milliseconds since frame 1, in long arithmetic.
                                                // For example, frame 2000 at 40000 ms gives 50,
                                                // stored in the double as a whole number.
                                                currentFrameRate = frameIndex * 1000L / (frameTimestamps[frameIndex % 256] - firstFrameTime);
                                                logError(TAG, "NOTIFICATION_FRAME_INDEX: " + frameIndex + " frameRate: " + currentFrameRate);
                                            };
                                        }
                                    }
                                } else if (code == (byte) Constants.CharCodes.monitorPnpNotifyCode) {
                                    // Byte 17 is the new PnP status. Only a value different from
                                    // the last one wakes monitorThread, so repeated identical
                                    // notices do nothing.
                                    monitorStatus = byteBuffer.get(17);
                                    logError(TAG, "NOTIFICATION_MONITOR_PNP:" + monitorStatus);
                                    if (monitorStatus != lastMonitorStatus) {
                                        lastMonitorStatus = monitorStatus;
                                        monitorStatusChanged = true;
                                        refreshUi();
                                    } else {
                                        logError(TAG, "MONITOR_STATUS_NOT_CHANGE");
                                    }
                                } else if (code == (byte) Constants.CharCodes.queryModeListCode) {
                                    logError(TAG, "QUERY_SUPPORTED_MODE_LIST:");
                                    // The single-list path runs unless notHuawei is set and the
                                    // status is 5. That case instead collects one list per query
                                    // sent by controlMonitorPnp case 5.
                                    if (!notHuawei || monitorStatus != 5) {
                                        // A zero at byte 17 means a list follows and byte 18 holds
                                        // the entry count. Entries start at offset 48, 16 bytes
                                        // each, and modeListLength keeps the copy inside the
                                        // buffer.
                                        if (byteBuffer.get(17) == 0) {
                                            byteBuffer.get(18);
                                            final byte modeNum = byteBuffer.get(18);
                                            logError(TAG, "modeNum:" + modeNum);
                                            final byte[] modeList = new byte[modeListLength(modeNum, byteBuffer.capacity())];
                                            System.arraycopy(byteBuffer.array(), 48, modeList, 0, modeList.length);
                                            usbController.getPreferMode(modeList);
                                        }
                                        // The clamp resets the whole mode. For example, a
                                        // 3840x2160 target with the 1920x1080 limit becomes
                                        // 1920x1080 at 60 with 32 bits per pixel.
                                        if (targetWidth > maxWidth || targetHeight > maxHeight) {
                                            targetWidth = maxWidth;
                                            targetHeight = maxHeight;
                                            refreshRate = 60;
                                            bitsPerPixel = 32;
                                        }
                                        // monitorModeChanged ends true only if the target differs
                                        // from ScreenRecorder's current size and that size is not
                                        // 0x0. monitorThread uses it to resize the recorder after
                                        // a re-plug.
                                        if (targetWidth != ScreenRecorder.screenWidth || targetHeight != ScreenRecorder.screenHeight) {
                                            monitorModeChanged = true;
                                            logError(TAG, "Monitor Mode Changed");
                                            if (ScreenRecorder.screenWidth != 0 || ScreenRecorder.screenHeight != 0) {
                                                monitorModeChanged = true;
                                            } else {
                                                monitorModeChanged = false;
                                            }
                                        } else {
                                            monitorModeChanged = false;
                                        }
                                    } else {
                                        // A nonzero status releases the waiting command and leaves
                                        // the block, so the target setters below are skipped for
                                        // this response.
                                        if (byteBuffer.get(17) != 0) {
                                            usbController.releaseWait();
                                            break handleNotification;
                                        }
                                        byteBuffer.get(18);
                                        final byte modeNum = byteBuffer.get(18);
                                        logError(TAG, "modeNum:" + modeNum);
                                        // The first query's response, sent while
                                        // firstModeListEnabled is set, fills modeListPrimary.
                                        // secondModeListEnabled is still false then, so that pass
                                        // stops at the next check.
                                        if (firstModeListEnabled) {
                                            modeListPrimary = new byte[modeListLength(modeNum, byteBuffer.capacity())];
                                            System.arraycopy(byteBuffer.array(), 48, modeListPrimary, 0, modeListPrimary.length);
                                        }
                                        if (!secondModeListEnabled) {
                                            usbController.releaseWait();
                                            break handleNotification;
                                        }
                                        // The second response fills modeListSecondary, and both
                                        // lists are merged before the same clamp and change test
                                        // as the single-list path.
                                        modeListSecondary = new byte[modeListLength(modeNum, byteBuffer.capacity())];
                                        System.arraycopy(byteBuffer.array(), 48, modeListSecondary, 0, modeListSecondary.length);
                                        usbController.mergeModeTable(modeListPrimary, modeListSecondary);
                                        if (targetWidth > maxWidth || targetHeight > maxHeight) {
                                            targetWidth = maxWidth;
                                            targetHeight = maxHeight;
                                            refreshRate = 60;
                                            bitsPerPixel = 32;
                                        }
                                        if (targetWidth != ScreenRecorder.screenWidth || targetHeight != ScreenRecorder.screenHeight) {
                                            monitorModeChanged = true;
                                            logError(TAG, "Monitor Mode Changed");
                                            if (ScreenRecorder.screenWidth != 0 || ScreenRecorder.screenHeight != 0) {
                                                monitorModeChanged = true;
                                            } else {
                                                monitorModeChanged = false;
                                            }
                                        } else {
                                            monitorModeChanged = false;
                                        }
                                    }
                                    // The final target is pushed into the controller before
                                    // releaseWait, so the settings are in place before the caller
                                    // that sent the query continues.
                                    usbController.setPreferredWidth(targetWidth);
                                    usbController.setPreferredHeight(targetHeight);
                                    usbController.setColorDepth(bitsPerPixel);
                                    usbController.setRefreshRate(refreshRate);
                                    usbController.releaseWait();
                                } else if (code == (byte) Constants.CharCodes.setPowerStatusCode || code == (byte) Constants.CharCodes.startStreamCode) {
                                    // These responses need no handling
                                } else if (code == (byte) Constants.CharCodes.heartbeatOnCode || code == (byte) Constants.CharCodes.monitorModeCode ||
                                        code == (byte) Constants.CharCodes.monitorTimingCode || code == (byte) Constants.CharCodes.monitorVideoCode ||
                                        code == (byte) Constants.CharCodes.monitorUpdateCode || code == (byte) Constants.CharCodes.monitorPowerCode) {
                                    // These monitor-setting and heartbeat responses carry nothing
                                    // to read; they only release the waiting command.
                                    usbController.releaseWait();
                                } else if (code == (byte) Constants.CharCodes.bl1UpdateStatusCode) {
                                    logError(TAG, "NOTIFICATION_BL1_UPDATE_STATUS:");
                                } else if (code == (byte) Constants.CharCodes.bulkSromAccessCode) {
                                    logError(TAG, "BULK_ACCESS_SROM_ACCESS:");
                                    // In an SROM response, byte 26 is the status (1 means success)
                                    // and byte 17 is the operation (2 program, 1 read). Failures
                                    // are only logged, and releaseWait runs either way.
                                    byte status = byteBuffer.get(26);
                                    byte operate = byteBuffer.get(17);
                                    if (status == 1) {
                                        if (operate == 2) {
                                            logError(TAG, ">>>>>>ProgramSROM success<<<<<<<: ");
                                        } else if (operate == 1) {
                                            // A read copies the bytes from offset 48 into
                                            // SmiDataTransfer.sromData; the length of that array
                                            // sets the copy size. The header object and the int
                                            // read here are not kept.
                                            new SmiHeader();
                                            SmiHeader.readIntLE(byteBuffer.array(), 12);
                                            System.arraycopy(byteBuffer.array(), 48, SmiDataTransfer.sromData, 0, SmiDataTransfer.sromData.length);
                                            logError(TAG, "SROM read: " + SmiDataTransfer.toHexString(SmiDataTransfer.sromData));
                                        }
                                    } else {
                                        logError(TAG, ">>>>>>BULK_ACCESS_SROM Failed<<<<<<<: ");
                                    }
                                    usbController.releaseWait();
                                } else if (code == (byte) Constants.CharCodes.queryVersionCode) {
                                    // Byte 17 names which version is reported; the version text or
                                    // number starts at offset 19.
                                    byte modeKey = byteBuffer.get(17);
                                    if (modeKey == (byte) Constants.Modes.firmwareVersion) {
                                        int i = 19;
                                        // The scan stops at the first zero byte or the buffer end.
                                        // For example, a zero at offset 29 gives a 10-byte version
                                        // string.
                                        while (i < byteBuffer.array().length && byteBuffer.get(i) != 0) { i++; }
                                        int versionLength = i - 19;
                                        final byte[] versionArray = new byte[versionLength];
                                        System.arraycopy(byteBuffer.array(), 19, versionArray, 0, versionLength);
                                        firmwareVersion = new String(versionArray);
                                        logError(TAG, "GET_firmwareVer: " + firmwareVersion);
                                        if (firmwareVersion.equals("v 2.0.24.0")) {
                                            firmwareNeedsUpdate = false;
                                        } else {
                                            logError(TAG, "latest_firmwareVer: v 2.0.24.0");
                                            firmwareNeedsUpdate = true;
                                        }
                                        // A first version byte of 110 overrides the comparison: no
                                        // update, and branchNoUpdate is set, which also skips
                                        // initThread's USB speed step.
                                        if (byteBuffer.get(19) == 110) {
                                            firmwareNeedsUpdate = false;
                                            branchNoUpdate = true;
                                            logError(TAG, "Branch_firmwareVer no need update!");
                                        }
                                    } else if (modeKey == (byte) Constants.Modes.bl1Version) {
                                        // The bootloader version is always 12 bytes and compared
                                        // lexically. For example, "v 00.01.0003" sorts before "v
                                        // 00.01.0004" and sets bl1NeedsUpdate.
                                        final byte[] version = new byte[12];
                                        System.arraycopy(byteBuffer.array(), 19, version, 0, 12);
                                        bl1Version = new String(version);
                                        logError(TAG, "GET_bl1Ver: " + bl1Version);
                                        logError(TAG, "latest_bl1Ver: v 00.01.0004");
                                        if (bl1Version.compareToIgnoreCase("v 00.01.0004") < 0) {
                                            bl1NeedsUpdate = true;
                                        } else {
                                            bl1NeedsUpdate = false;
                                            logError(TAG, "BL1 will not update");
                                        }
                                    } else if (modeKey == (byte) Constants.Modes.layoutVersion) {
                                        // Four bytes read as a little-endian int; a value below
                                        // latestLayoutVersion flags the full update, which
                                        // checkFirmwareUpdate handles first.
                                        final byte[] version = new byte[4];
                                        System.arraycopy(byteBuffer.array(), 19, version, 0, version.length);
                                        logError(TAG, "GET_LayoutVersion: " + SmiDataTransfer.toHexString(version));
                                        if (SmiHeader.readIntLE(version, 0) < latestLayoutVersion) {
                                            layoutNeedsUpdate = true;
                                        } else {
                                            layoutNeedsUpdate = false;
                                            logError(TAG, "layout will not update");
                                        }
                                    }
                                    usbController.releaseWait();
                                }
                            }
                            // An all-zero buffer sets stopRequested, so this pass is the last, and
                            // the request returned by requestWait is closed.
                            if (isAllZero(byteBuffer.array())) {
                                stopRequested = true;
                                try {
                                    if (responseRequest != null) {
                                        responseRequest.close();
                                    }
                                } catch (Exception e) {
                                    e.printStackTrace();
                                }
                            }
                        } else {
                            // A null connection, as left by closeConnectionToDevice, also ends the
                            // loop.
                            stopRequested = true;
                            if (responseRequest != null) {
                                responseRequest.close();
                            }
                        }
                    }
                }
            }).start();
        }
    }

    private void initThreads() {
        // Define the workflow to get projection and the UI button thread task
        startCaptureThread = new Thread(new Runnable() {
            @Override
            public void run() {
                if (usbDevice == null) {
                    return;
                }
                if (recorderBinder != null) {
                    return;
                }
                // Polls every 1 ms until the privacy dialog's enter button sets privacyAccepted,
                // so capture is not requested before consent.
                while (!privacyAccepted) {
                    try {
                        Thread.sleep(1);
                    } catch (InterruptedException e) { }
                }
                logError(TAG, "start captureIntent");
                // A helper intent to ask the System to start screen recording
                final Intent captureIntent = projectionManager.createScreenCaptureIntent();
                // Start a new Activity to ask for a permission from the user
                // Will open a window with a request for allowing screen casting
                startActivityForResult(captureIntent, 1);
            }
        });
        // Resets the frame counters and requests capture again; unlike startCaptureThread, it does
        // not check recorderBinder or privacyAccepted.
        restartThread = new Thread(new Runnable() {
            @Override
            public void run() {
                logError(TAG, "Restart Service");
                if (usbDevice == null) {
                    return;
                }
                sessionState = 1;
                frameIndex = 0;
                lastFrameIndex = 0;
                final Intent captureIntent = projectionManager.createScreenCaptureIntent();
                startActivityForResult(captureIntent, 1);
            }
        });
        // Stops the recorder through its binder, unbinds if bound, and stops the service only if
        // isServiceRunning finds it.
        stopCaptureThread = new Thread(new Runnable() {
            @Override
            public void run() {
                if (usbDevice == null) {
                    return;
                }
                logError(TAG, "stop captureIntent");
                if (recorderBinder != null) {
                    recorderBinder.stop();
                    recorderBinder = null;
                }
                if (isServiceRunning(getApplicationContext(), "com.melvimex.docky.ScreenRecorder")) {
                    if (serviceBound) {
                        unbindService(serviceConnection);
                        serviceBound = false;
                    }
                    stopService(recorderIntent);
                }
            }
        });
        // initThread calls its run() directly, so the firmware check runs on the init thread after
        // the version responses have set the flags.
        firmwareThread = new Thread(new Runnable() {
            @Override
            public void run() {
                if (usbDevice == null) {
                    return;
                }
                checkFirmwareUpdate();
            }
        });
        // Runs the whole start-up sequence. It ends in monitorThread.run(), so this thread stays
        // busy until stopRequested is set.
        initThread = new Thread(new Runnable() {
            @Override
            public void run() {
                if (usbDevice == null) {
                    return;
                }

                logError(TAG, "USBReadType: " + usbReadType);
                SmiPayload messageStruct;
                // One payload built with argument 0 is reused for every queryDevice call in this
                // sequence.
                messageStruct = (new MessageBuilder()).buildMessage(0);
                logError(TAG, "MANUFACTURER --- " + "name : " + Build.MANUFACTURER + " Android API Level: " + Build.VERSION.SDK_INT);
                logError(TAG, "MODEL : " + Build.MODEL);

                // The manufacturer and model comparison sets exactly one of isHuawei and notHuawei
                // before any mode or PnP handling reads them.
                if (Build.MANUFACTURER.equals("HUAWEI") || Build.MODEL.equals("PACM00")) {
                    isHuawei = true;
                } else {
                    notHuawei = true;
                }

                // With a bulk IN endpoint (usbReadType 0), no commands are sent and the listener
                // is not started. The firmware update is forced, then capture and the firmware
                // check run.
                if (usbReadType == 0) {
                    firmwareNeedsUpdate = true;
                    startCaptureThread.run();
                    if (!firmwareThread.isAlive()) {
                        firmwareThread.run();
                    }
                } else if (usbReadType == 1) {
                    // On the branch chosen by this manufacturer comparison, the listener starts
                    // before the first command. On the other branch, power, zero-frame and volume
                    // are sent first, then after 500 ms the listener starts and 100 ms more pass.
                    if (Build.MANUFACTURER.equals("samsung")) {
                        startUsbRequest();
                        logError(TAG, "CONTROL_SET_DEVICE_POWER_STATUS");
                        usbController.queryDevice(Constants.CharCodes.setPowerStatusCode, messageStruct, 0);
                        logError(TAG, "CONTROL_ZERO_FRAME_INDEX");
                        usbController.queryDevice(Constants.CharCodes.zeroFrameIndexCode, messageStruct, 0);
                        if (isHuawei) {
                            logError(TAG, "CONTROL_VIDEO_RENDER_ON");
                            // Sent only when isHuawei was set above, and with a fixed all-zero
                            // argument set.
                            usbController.sendSimpleCommand(Constants.CharCodes.videoRenderOnCode, 0, 0, 0, (byte) 0);
                        }
                        logError(TAG, "CONTROL_SET_AUDIO_VOLUME_MAXIMUM");
                        usbController.queryDevice(Constants.CharCodes.setAudioVolumeCode, messageStruct, 0);
                    } else {
                        logError(TAG, "CONTROL_SET_DEVICE_POWER_STATUS");
                        usbController.queryDevice(Constants.CharCodes.setPowerStatusCode, messageStruct, 0);
                        logError(TAG, "CONTROL_ZERO_FRAME_INDEX");
                        usbController.queryDevice(Constants.CharCodes.zeroFrameIndexCode, messageStruct, 0);
                        if (isHuawei) {
                            logError(TAG, "CONTROL_VIDEO_RENDER_ON");
                            usbController.sendSimpleCommand(Constants.CharCodes.videoRenderOnCode, 0, 0, 0, (byte) 0);
                        }
                        logError(TAG, "CONTROL_SET_AUDIO_VOLUME_MAXIMUM");
                        usbController.queryDevice(Constants.CharCodes.setAudioVolumeCode, messageStruct, 0);
                        try {
                            Thread.sleep(500);
                        } catch (InterruptedException e) { }

                        if (usbReadType == 1) {
                            startUsbRequest();
                            try {
                                Thread.sleep(100);
                            } catch (InterruptedException e) { }
                        }
                    }
                    // Start stream and heartbeat are followed by the three version queries. The
                    // update flags tested next are set by the listener when it handles those
                    // responses.
                    usbController.queryDevice(Constants.CharCodes.startStreamCode, messageStruct, 0);
                    logError(TAG, "CONTROL_HEARTBEAT_ON");
                    usbController.queryDevice(Constants.CharCodes.heartbeatOnCode, messageStruct, 0);
                    logError(TAG, "QUERY_VERSIONSMIPTC_FirmwareVersion");
                    usbController.queryDevice(Constants.CharCodes.queryVersionCode, messageStruct, Constants.Modes.firmwareVersion);
                    logError(TAG, "QUERY_VERSIONSMIPTC_BL1Version");
                    usbController.queryDevice(Constants.CharCodes.queryVersionCode, messageStruct, Constants.Modes.bl1Version);
                    logError(TAG, "QUERY_VERSIONSMIPTC_LayoutVersion");
                    usbController.queryDevice(Constants.CharCodes.queryVersionCode, messageStruct, Constants.Modes.layoutVersion);

                    // The speed command runs only when no update is pending and branchNoUpdate is
                    // clear. A USB3.0 link is then dropped if the model is listed or forceUsb2 is
                    // set, and closeService exits the app.
                    if (!layoutNeedsUpdate && !bl1NeedsUpdate && !firmwareNeedsUpdate && !branchNoUpdate) {
                        if ((isModelInList(Build.MODEL) && usbSpeedLabel.equals("USB3.0")) ||
                                (forceUsb2 && usbSpeedLabel.equals("USB3.0"))) {
                            logError(TAG, "CONTROL_SET_USB_SPEED");
                            usbController.queryDevice(Constants.CharCodes.setUsbSpeedCode, messageStruct, 0);
                            closeService();
                        }
                    }
                    // On this same thread and in order: the capture request, the firmware check,
                    // then the endless monitor loop.
                    startCaptureThread.run();
                    if (!firmwareThread.isAlive()) {
                        firmwareThread.run();
                    }
                    monitorThread.run();
                }
            }
        });
        monitorThread = new Thread(new Runnable() {
            @Override
            public void run() {
                // The loop polls monitorStatusChanged without sleeping; the flag is cleared before
                // the handling, so a change that arrives meanwhile is seen on the next pass.
                while (!stopRequested) {
                    if (monitorStatusChanged) {
                        monitorStatusChanged = false;
                        if (usbDevice == null) {
                            return;
                        }
                        // Mode commands wait until onActivityResult has run, whether capture was
                        // allowed or refused.
                        while (!activityResultReceived) {
                            try {
                                Thread.sleep(1);
                            } catch (InterruptedException e) { }
                        }
                        // setModeInProgress guards frame handling in the listener. It is cleared
                        // only for a nonzero status, so after status 0 frame notices keep only
                        // advancing frameIndex.
                        setModeInProgress = true;
                        if (isHuawei) {
                            // isHuawei selects the one-output state machine controlPd2MonitorPnp;
                            // otherwise controlMonitorPnp handles each status directly.
                            controlPd2MonitorPnp(monitorStatus);
                        } else {
                            controlMonitorPnp(monitorStatus);
                        }
                        if (monitorStatus != 0) {
                            setModeInProgress = false;
                        }
                        // The re-plug toast appears only for a nonzero status after a monitor was
                        // connected once, so the first connection shows none.
                        if (monitorStatus != 0 && monitorWasConnected) {
                            runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    ToastUtil.showToast(getApplicationContext(), getResources().getString(R.string.MontiorPNP));
                                }
                            });
                        }
                        // Statuses 1, 4 and 5 count as connected; any other value marks a plug-out
                        // for the next connection.
                        if (monitorStatus != 4 &&
                                monitorStatus != 1 &&
                                monitorStatus != 5) {
                            logError(TAG, "MONITOR_STATUS_PLUG_OUT");
                            monitorPluggedOut = true;
                        } else {
                            if (!monitorWasConnected) { monitorWasConnected = true; }
                            // A connection without an earlier plug-out ends here. After a plug-out
                            // with a changed mode, the recorder is resized and 500 ms pass before
                            // the plug-out mark is cleared.
                            if (!monitorPluggedOut) {
                                continue;
                            }
                            if (monitorModeChanged) {
                                // Both flags are false only if initThread's manufacturer check
                                // never ran; then monitorPluggedOut stays set.
                                if (!notHuawei && !isHuawei) {
                                    continue;
                                }
                                if (recorderBinder != null) {
                                    recorderBinder.setResolution(targetWidth, targetHeight);
                                }
                                try {
                                    Thread.sleep(500);
                                } catch (InterruptedException e) { }
                            }
                            monitorPluggedOut = false;
                        }
                    }
                }
            }
        });
    }

    private void checkFirmwareUpdate() {
        // Priority is layout first (full update through updateFirmware), then firmware only, then
        // bootloader. The flags come from the version responses.
        if (layoutNeedsUpdate) {
            logError(TAG, "LayoutVersion changed Start update FW full!");
            int ret = usbController.updateFirmware();
            // A positive return from updateFirmware shows the success toast; zero or a negative
            // value shows failure. The toast is posted to the UI thread, since this runs on the
            // init thread.
            if (ret > 0) {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        Toast.makeText(getApplicationContext(), getResources().getString(R.string.update_success), Toast.LENGTH_LONG).show();
                    }
                });
            } else {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        Toast.makeText(getApplicationContext(), getResources().getString(R.string.update_failed), Toast.LENGTH_LONG).show();
                    }
                });
            }
        } else if (firmwareNeedsUpdate) {
            logError(TAG, "Start update FW only!");
            // readAsset fills a char buffer of at most Sizes.firmwareSize. Each char is cut to its
            // low byte, and readLength sets the array size, so a short file gives a short array.
            char[] fwBuffer = new char[Sizes.firmwareSize];
            int readLength = firmwareLoader.readAsset("USBDisplay.bin", fwBuffer, Sizes.firmwareSize);
            byte[] fwArray = new byte[readLength];
            for(int i = 0; i < readLength; ++i) {
                fwArray[i] = (byte) fwBuffer[i];
            }
            logError(TAG, "UpdateFWOnly load binary: " + fwArray.length);
            usbController.writeSrom(Constants.CharCodes.fwUpdateCode, fwArray, readLength);
        } else {
            // The bootloader update runs only when layout and firmware are current, and
            // firmwareUpToDate is set on this branch whether or not the bootloader was written.
            if (bl1NeedsUpdate) {
                logError(TAG, "Start update BL1 only!");
                char[] dataBuffer = new char[Sizes.bufferLarge];
                int readLength = firmwareLoader.readAsset("Bootloader1.bin", dataBuffer, Sizes.bufferLarge);
                byte[] burnByte = new byte[readLength];
                for(int i = 0; i < readLength; ++i) {
                    burnByte[i] = (byte) dataBuffer[i];
                }
                logError(TAG, "UpdateBL1Only load binary: " + burnByte.length);
                usbController.writeSrom(Constants.CharCodes.bl1UpdateCode, burnByte, readLength);
            }
            logError(TAG, "Already latest FW!");
            firmwareUpToDate = true;
        }
    }

    private void logError(String tag, String msg) {
        // Every message in this class goes out at error level through this wrapper.
        Log.e(tag, msg);
    }

    private void updateConnectedLayout(final boolean isConnect) {
        // The window and colour are read before posting, and the work runs on the UI thread, so
        // receivers and worker threads can call this.
        final Window window = this.getWindow();
        final int statusColor = getResources().getColor(R.color.transparent);
        getResources().getColor(R.color.colorAccent);
        this.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // When connected, the main layout is hidden and the bars are drawn transparent.
                // Otherwise the white layout returns with the resource colour on the navigation
                // bar.
                if (isConnect) {
                    allLayout.setBackgroundResource(R.color.transparent);
                    allLayout.setVisibility(View.GONE);
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                        window.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
                        window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
                        window.setStatusBarColor(statusColor);
                        getWindow().setNavigationBarColor(Color.TRANSPARENT);
                    }
                } else {
                    allLayout.setBackgroundResource(R.color.white);
                    allLayout.setVisibility(View.VISIBLE);
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                        window.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
                        window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
                        getWindow().setNavigationBarColor(getResources().getColor(R.color.moren_back));
                    }
                }
            }
        });
    }

    // Open the device if its vendor and product IDs are supported
    private void openDevice(UsbDevice device) {
        // Unlike initUsbDevice, this does not check permission. Its callers are the
        // permission-granted branch of usbReceiver and onCreate's launch-intent device.
        logError(TAG, "opendevice");
        usbManager = (UsbManager) getSystemService(Context.USB_SERVICE);
        if (device.getVendorId() == 2316 &&
                (device.getProductId() == 1896 ||
                        device.getProductId() == 1888)) {
            usbDevice = device;
            logError(TAG, usbDevice.toString());
            setupUsbInterface();
        }
    }

    // Assign the bulk and interrupt endpoints of the interface
    private void findEndpoints(UsbInterface usbInterface) {
        // A later endpoint of the same type and direction overwrites an earlier one, so the last
        // match wins.
        for (int n = 0; n < usbInterface.getEndpointCount(); n++) {
            UsbEndpoint endpoint = usbInterface.getEndpoint(n);
            // Finding a bulk IN endpoint sets usbReadType to 0, which changes the path taken in
            // initThread.
            if (endpoint.getType() == UsbConstants.USB_ENDPOINT_XFER_BULK) {
                if (endpoint.getDirection() == UsbConstants.USB_DIR_OUT) {
                    bulkOutEndpoint = endpoint;
                } else if (endpoint.getDirection() == UsbConstants.USB_DIR_IN) {
                    bulkInEndpoint = endpoint;
                    usbReadType = 0;
                    logError(TAG, "USBReadType: USBReadType_BULK");
                }
            } else if (endpoint.getType() == UsbConstants.USB_ENDPOINT_XFER_INT) {
                if (endpoint.getDirection() == UsbConstants.USB_DIR_OUT) {
                    interruptOutEndpoint = endpoint;
                } else if (endpoint.getDirection() == UsbConstants.USB_DIR_IN) {
                    interruptInEndpoint = endpoint;
                }
            }
        }
    }

    // Define what to do when the USB monitor plugs in and plugs out
    private void controlMonitorPnp(byte monitorStatus) {
        logError(TAG, "controlVWMonitorPNP");
        // Status 0 means no monitor, 1 and 4 one output each, and 5 both. In this class,
        // monitorPowerCode with first argument 0 goes with streaming to an output and with 1 goes
        // with stopping it.
        switch (monitorStatus) {
            case 0:
                // With no monitor both outputs get the power command with argument 1 and both
                // flags drop, so refreshUi shows the no-monitor text.
                monitorStates[0] = 0;
                monitorStates[1] = 0;
                usbController.sendControlCommand(Constants.CharCodes.monitorPowerCode, (byte) 1, (byte) 4);
                usbController.sendControlCommand(Constants.CharCodes.monitorPowerCode, (byte) 1, (byte) 1);
                primaryMonitorOn = false;
                secondaryMonitorOn = false;
                break;
            case 1:
                // The monitorStates bookkeeping keeps a slot-1 value of 1 when the same code was
                // already recorded there; otherwise output 1 becomes slot 0.
                if (monitorStates[1] == 1) {
                    monitorStates[0] = 0;
                } else {
                    monitorStates[0] = 1;
                    monitorStates[1] = 0;
                }
                usbController.sendControlCommand(Constants.CharCodes.queryModeListCode, (byte) 0, (byte) 1);
                usbController.sendControlCommand(Constants.CharCodes.monitorModeCode, (byte) 0, (byte) 1);
                usbController.sendControlCommand(Constants.CharCodes.monitorTimingCode, (byte) 0, (byte) 1);
                usbController.sendControlCommand(Constants.CharCodes.monitorVideoCode, (byte) 0, (byte) 1);
                usbController.sendControlCommand(Constants.CharCodes.monitorUpdateCode, (byte) 0, (byte) 1);
                // An output is powered only while both recordingStarted and captureActive hold;
                // otherwise start() or onActivityResult powers it later.
                if (recordingStarted && captureActive) {
                    usbController.sendControlCommand(Constants.CharCodes.monitorPowerCode, (byte) 0, (byte) 1);
                }
                secondaryMonitorOn = true;
                // Selecting output 1 sends the stop power command to output 4 and clears
                // primaryMonitorOn, so only one output is active.
                usbController.sendControlCommand(Constants.CharCodes.monitorPowerCode, (byte) 1, (byte) 4);
                primaryMonitorOn = false;
                break;
            case 4:
                if (monitorStates[1] == 4) {
                    monitorStates[0] = 0;
                } else {
                    monitorStates[0] = 4;
                    monitorStates[1] = 0;
                }
                usbController.sendControlCommand(Constants.CharCodes.queryModeListCode, (byte) 0, (byte) 4);
                usbController.sendControlCommand(Constants.CharCodes.monitorModeCode, (byte) 0, (byte) 4);
                usbController.sendControlCommand(Constants.CharCodes.monitorTimingCode, (byte) 0, (byte) 4);
                usbController.sendControlCommand(Constants.CharCodes.monitorVideoCode, (byte) 0, (byte) 4);
                usbController.sendControlCommand(Constants.CharCodes.monitorUpdateCode, (byte) 0, (byte) 4);
                if (recordingStarted && captureActive) {
                    usbController.sendControlCommand(Constants.CharCodes.monitorPowerCode, (byte) 0, (byte) 4);
                }
                primaryMonitorOn = true;
                usbController.sendControlCommand(Constants.CharCodes.monitorPowerCode, (byte) 1, (byte) 1);
                secondaryMonitorOn = false;
                break;
            case 5:
                // For status 5, monitorStates records 4 and 1 in whichever slots are free, given
                // what was already there.
                if (monitorStates[0] == 4) {
                    monitorStates[1] = 1;
                } else if (monitorStates[1] == 1) {
                    monitorStates[0] = 4;
                } else {
                    monitorStates[0] = 1;
                    monitorStates[1] = 4;
                }
                // Each flag is set only around its own query, so the listener must handle each
                // mode-list response while its flag is still raised.
                firstModeListEnabled = true;
                usbController.sendControlCommand(Constants.CharCodes.queryModeListCode, (byte) 0, (byte) 4);
                firstModeListEnabled = false;
                secondModeListEnabled = true;
                usbController.sendControlCommand(Constants.CharCodes.queryModeListCode, (byte) 0, (byte) 1);
                secondModeListEnabled = false;
                // The mode command goes once with argument 5, then timing, video and update go
                // once for each output.
                usbController.sendControlCommand(Constants.CharCodes.monitorModeCode, (byte) 0, (byte) 5);
                usbController.sendControlCommand(Constants.CharCodes.monitorTimingCode, (byte) 0, (byte) 4);
                usbController.sendControlCommand(Constants.CharCodes.monitorVideoCode, (byte) 0, (byte) 4);
                usbController.sendControlCommand(Constants.CharCodes.monitorUpdateCode, (byte) 0, (byte) 4);
                usbController.sendControlCommand(Constants.CharCodes.monitorTimingCode, (byte) 0, (byte) 1);
                usbController.sendControlCommand(Constants.CharCodes.monitorVideoCode, (byte) 0, (byte) 1);
                usbController.sendControlCommand(Constants.CharCodes.monitorUpdateCode, (byte) 0, (byte) 1);
                if (recordingStarted && captureActive) {
                    usbController.sendControlCommand(Constants.CharCodes.monitorPowerCode, (byte) 0, (byte) 4);
                    usbController.sendControlCommand(Constants.CharCodes.monitorPowerCode, (byte) 0, (byte) 1);
                }
                primaryMonitorOn = true;
                secondaryMonitorOn = true;
                break;
            default:
                break;
        }
        // Runs once after any status, unknown values included, so the display follows the flags.
        refreshUi();
    }

    private void controlPd2MonitorPnp(byte monitorStatus){
        logError(TAG, "controlPD2MonitorPNP");
        // One output at a time: the branch depends on which flag is on now. For example, with
        // output 1 on and status 4, output 1 is stopped and output 4 is set up.
        if (!primaryMonitorOn) {
            if (secondaryMonitorOn) {
                if (monitorStatus == 0) {
                    monitorStates[0] = 0;
                    // With output 1 on and status 0, output 1 gets the stop power command and both
                    // flags end false.
                    usbController.sendControlCommand(Constants.CharCodes.monitorPowerCode, (byte) 1, (byte) 1);
                    secondaryMonitorOn = false;
                } else {
                    switch (monitorStatus) {
                        case 4:
                            usbController.sendControlCommand(Constants.CharCodes.monitorPowerCode, (byte) 1, (byte) 1);
                            secondaryMonitorOn = false;
                            monitorStates[0] = 4;
                            usbController.sendControlCommand(Constants.CharCodes.queryModeListCode, (byte) 0, (byte) 4);
                            usbController.sendControlCommand(Constants.CharCodes.monitorModeCode, (byte) 0, (byte) 4);
                            usbController.sendControlCommand(Constants.CharCodes.monitorTimingCode, (byte) 0, (byte) 4);
                            usbController.sendControlCommand(Constants.CharCodes.monitorVideoCode, (byte) 0, (byte) 4);
                            usbController.sendControlCommand(Constants.CharCodes.monitorUpdateCode, (byte) 0, (byte) 4);
                            if (recordingStarted && captureActive) {
                                usbController.sendControlCommand(Constants.CharCodes.monitorPowerCode, (byte) 0, (byte) 4);
                            }
                            primaryMonitorOn = true;
                            break;
                        case 5:
                            // Status 5 while output 1 is on keeps output 1 and sends nothing.
                            primaryMonitorOn = false;
                            secondaryMonitorOn = true;
                            break;
                        default:
                            break;
                    }
                }
            } else {
                // With neither output on, status 1 or 4 selects that output, and status 5 selects
                // output 4 and stops output 1.
                switch (monitorStatus) {
                    case 0:
                        primaryMonitorOn = false;
                        secondaryMonitorOn = false;
                        break;
                    case 1:
                        usbController.sendControlCommand(Constants.CharCodes.monitorPowerCode, (byte) 1, (byte) 4);
                        primaryMonitorOn = false;
                        monitorStates[0] = 1;
                        usbController.sendControlCommand(Constants.CharCodes.queryModeListCode, (byte) 0, (byte) 1);
                        usbController.sendControlCommand(Constants.CharCodes.monitorModeCode, (byte) 0, (byte) 1);
                        usbController.sendControlCommand(Constants.CharCodes.monitorTimingCode, (byte) 0, (byte) 1);
                        usbController.sendControlCommand(Constants.CharCodes.monitorVideoCode, (byte) 0, (byte) 1);
                        usbController.sendControlCommand(Constants.CharCodes.monitorUpdateCode, (byte) 0, (byte) 1);
                        if (recordingStarted && captureActive) {
                            usbController.sendControlCommand(Constants.CharCodes.monitorPowerCode, (byte) 0, (byte) 1);
                        }
                        secondaryMonitorOn = true;
                        break;
                    case 4:
                        usbController.sendControlCommand(Constants.CharCodes.monitorPowerCode, (byte) 1, (byte) 1);
                        secondaryMonitorOn = false;
                        monitorStates[0] = 4;
                        usbController.sendControlCommand(Constants.CharCodes.queryModeListCode, (byte) 0, (byte) 4);
                        usbController.sendControlCommand(Constants.CharCodes.monitorModeCode, (byte) 0, (byte) 4);
                        usbController.sendControlCommand(Constants.CharCodes.monitorTimingCode, (byte) 0, (byte) 4);
                        usbController.sendControlCommand(Constants.CharCodes.monitorVideoCode, (byte) 0, (byte) 4);
                        usbController.sendControlCommand(Constants.CharCodes.monitorUpdateCode, (byte) 0, (byte) 4);
                        if (recordingStarted && captureActive) {
                            usbController.sendControlCommand(Constants.CharCodes.monitorPowerCode, (byte) 0, (byte) 4);
                        }
                        primaryMonitorOn = true;
                        break;
                    case 5:
                        monitorStates[0] = 4;
                        usbController.sendControlCommand(Constants.CharCodes.queryModeListCode, (byte) 0, (byte) 4);
                        usbController.sendControlCommand(Constants.CharCodes.monitorModeCode, (byte) 0, (byte) 4);
                        usbController.sendControlCommand(Constants.CharCodes.monitorTimingCode, (byte) 0, (byte) 4);
                        usbController.sendControlCommand(Constants.CharCodes.monitorVideoCode, (byte) 0, (byte) 4);
                        usbController.sendControlCommand(Constants.CharCodes.monitorUpdateCode, (byte) 0, (byte) 4);
                        if (recordingStarted && captureActive) {
                            usbController.sendControlCommand(Constants.CharCodes.monitorPowerCode, (byte) 0, (byte) 4);
                        }
                        primaryMonitorOn = true;
                        usbController.sendControlCommand(Constants.CharCodes.monitorPowerCode, (byte) 1, (byte) 1);
                        secondaryMonitorOn = false;
                        break;
                    default:
                        break;
                }
            }
        } else if (monitorStatus == 5) {
            // With output 4 on, status 5 only fixes the flags and sends no command.
            primaryMonitorOn = true;
            secondaryMonitorOn = false;
        } else {
            // With output 4 on, status 0 stops it, status 1 switches to output 1, and status 4 is
            // ignored.
            switch (monitorStatus) {
                case 0:
                    monitorStates[0] = 0;
                    usbController.sendControlCommand(Constants.CharCodes.monitorPowerCode, (byte) 1, (byte) 4);
                    primaryMonitorOn = false;
                    break;
                case 1:
                    usbController.sendControlCommand(Constants.CharCodes.monitorPowerCode, (byte) 1, (byte) 4);
                    primaryMonitorOn = false;
                    monitorStates[0] = 1;
                    usbController.sendControlCommand(Constants.CharCodes.queryModeListCode, (byte) 0, (byte) 1);
                    usbController.sendControlCommand(Constants.CharCodes.monitorModeCode, (byte) 0, (byte) 1);
                    usbController.sendControlCommand(Constants.CharCodes.monitorTimingCode, (byte) 0, (byte) 1);
                    usbController.sendControlCommand(Constants.CharCodes.monitorVideoCode, (byte) 0, (byte) 1);
                    usbController.sendControlCommand(Constants.CharCodes.monitorUpdateCode, (byte) 0, (byte) 1);
                    if (recordingStarted && captureActive) {
                        usbController.sendControlCommand(Constants.CharCodes.monitorPowerCode, (byte) 0, (byte) 1);
                    }
                    secondaryMonitorOn = true;
                    break;
                default:
                    break;
            }
        }
        refreshUi();
    }

    // Define how to set the app's interface when identify the usb status (plug out, or no permission)
    private void refreshUi() {
        // Posted to the UI thread, because the listener and monitor threads call this.
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (usbDevice != null) {
                    deviceStatusText.setText(R.string.device_connected);
                } else {
                    // Without a device, the BrandUtils check picks the OTG hint with its clickable
                    // details text; otherwise the details text is hidden.
                    if (BrandUtils.isOppo() || BrandUtils.isVivo()) {
                        deviceStatusText.setText(R.string.openOTG);
                        detailsText.setVisibility(View.VISIBLE);
                    } else {
                        deviceStatusText.setText(R.string.device_not_connect);
                        detailsText.setVisibility(View.GONE);
                    }
                }
                // Images follow the output flags: both shows both layouts, primary shows
                // hdmiLayout, secondary shows dviLayout, and none shows the status text.
                if (secondaryMonitorOn && primaryMonitorOn) {
                    monitorStatusText.setVisibility(View.GONE);
                    monitorImageLayout.setVisibility(View.VISIBLE);
                    dviLayout.setVisibility(View.VISIBLE);
                    hdmiLayout.setVisibility(View.VISIBLE);
                } else if (secondaryMonitorOn) {
                    hdmiLayout.setVisibility(View.GONE);
                    monitorStatusText.setVisibility(View.GONE);
                    monitorImageLayout.setVisibility(View.VISIBLE);
                    dviLayout.setVisibility(View.VISIBLE);
                } else if (primaryMonitorOn) {
                    dviLayout.setVisibility(View.GONE);
                    monitorStatusText.setVisibility(View.GONE);
                    monitorImageLayout.setVisibility(View.VISIBLE);
                    hdmiLayout.setVisibility(View.VISIBLE);
                } else {
                    monitorStatusText.setVisibility(View.VISIBLE);
                    monitorImageLayout.setVisibility(View.GONE);
                    monitorStatusText.setText(R.string.monitor_status_text);
                }
                // With any output on, the real switch replaces the grey one and its checked state
                // follows recordingStarted. setChecked fires the switch listener, which finds
                // recordingStarted already matching and does nothing.
                if (primaryMonitorOn || secondaryMonitorOn) {
                    monitorSwitch.setVisibility(View.VISIBLE);
                    monitorSwitchGray.setVisibility(View.GONE);
                    if (recordingStarted) {
                        startButton.setBackgroundResource(R.drawable.button_cannot);
                        stopButton.setBackgroundResource(R.drawable.button_normal);
                        deviceStatusText.setText(R.string.device_is_running);
                        monitorSwitch.setChecked(true);
                    } else {
                        startButton.setBackgroundResource(R.drawable.button_normal);
                        stopButton.setBackgroundResource(R.drawable.button_cannot);
                        monitorSwitch.setChecked(false);
                    }
                    monitorSwitch.setEnabled(true);
                }
                if (!primaryMonitorOn && !secondaryMonitorOn) {
                    startButton.setBackgroundResource(R.drawable.button_cannot);
                    stopButton.setBackgroundResource(R.drawable.button_cannot);
                    monitorSwitchGray.setVisibility(View.VISIBLE);
                    monitorSwitch.setEnabled(false);
                    monitorSwitch.setVisibility(View.GONE);
                }
                // The label shows only for the two known speed strings and is hidden while
                // usbSpeedLabel is null.
                if (usbSpeedLabel == null) {
                    usbVersionText.setVisibility(View.GONE);
                } else if (usbSpeedLabel.equals("USB2.0") || usbSpeedLabel.equals("USB3.0")) {
                    usbVersionText.setVisibility(View.VISIBLE);
                    usbVersionText.setText(usbSpeedLabel);
                }
            }
        });
    }

    // Checks whether the model is listed for the current manufacturer
    private boolean isModelInList(String androidModel) {
        // Only two manufacturers have a model list in resources; any other manufacturer has an
        // empty array, so the result is false.
        String[] modelArray = new String[0];
        if (Build.MANUFACTURER.equals("samsung")) {
            modelArray = getResources().getStringArray(R.array.samsung);
        } else if (Build.MANUFACTURER.equals("Google")) {
            modelArray = getResources().getStringArray(R.array.Google);
        }
        for (String model : modelArray) {
            if (model.equals(androidModel)) {
                return true;
            }
        }
        return false;
    }

    //for huawei
    private void showBackgroundDialog() {
        // Shown only when the BrandUtils brand check passes and the popup is not already disabled.
        // Ticking the box stores "pop" = "no", which isBackgroundPopupDisabled reads.
        if (BrandUtils.isHuaweiOrHonor()) {
            if (!BrandUtils.isPopupDisabled(this)) {
                final String[] noShowAgain = {getString(R.string.noshowagain)};
                final boolean[] noShowAgainChecked = {false};
                // The dialog writes the tick into noShowAgainChecked itself, so this click
                // listener can stay empty and the buttons read the array.
                AlertDialog huaweiBackgroundDialog = new AlertDialog.Builder(this).setTitle(R.string.background).setMultiChoiceItems(noShowAgain, noShowAgainChecked, new DialogInterface.OnMultiChoiceClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which, boolean isChecked) {

                    }
                }).setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        if (noShowAgainChecked[0] == true) {
                            SharedPreferences sp = getSharedPreferences("background_pop", Context.MODE_PRIVATE);
                            SharedPreferences.Editor editor = sp.edit();
                            editor.putString("pop", "no");
                            editor.apply();
                        }
                        dialog.dismiss();
                    }
                }).setPositiveButton(R.string.setting, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        if (noShowAgainChecked[0] == true) {
                            SharedPreferences sp = getSharedPreferences("background_pop", Context.MODE_PRIVATE);
                            SharedPreferences.Editor editor = sp.edit();
                            editor.putString("pop", "no");
                            editor.apply();
                        }
                        BrandUtils.openHuaweiStartupSettings();
                    }
                }).create();
                huaweiBackgroundDialog.setCanceledOnTouchOutside(false);
                huaweiBackgroundDialog.show();
            }
        }
    }

    private final BroadcastReceiver usbReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            // Any detach with vendor 2316 shows the unconnected layout; only the two product IDs
            // also end the app through closeService.
            if (UsbManager.ACTION_USB_DEVICE_DETACHED.equals(action)) {
                final UsbDevice detachedDevice = intent.getParcelableExtra(UsbManager.EXTRA_DEVICE);
                logError(TAG, "ACTION_USB_DEVICE_DETACHED");
                if (detachedDevice.getVendorId() == 2316) {
                    updateConnectedLayout(false);
                    if (detachedDevice.getProductId() == 1888 || detachedDevice.getProductId() == 1896) {
                        closeService();
                    }
                }
            } else if (UsbManager.ACTION_USB_DEVICE_ATTACHED.equals(action)) {
                // Every attach is recorded for onPause, even one without permission, which is
                // handled here only by returning.
                UsbDevice attachDevice = intent.getParcelableExtra(UsbManager.EXTRA_DEVICE);
                attachedUsbDevice = attachDevice;
                usbAttached = true;
                logError(TAG, "ACTION_USB_DEVICE_ATTACHED");
                if (usbManager.hasPermission(attachDevice)) {
                    if (attachDevice.getVendorId() == 2316) {
                        if (attachDevice.getProductId() == 1888 || attachDevice.getProductId() == 1896) {
                            // initUsbDevice fills usbDevice only for a matching device. If it
                            // stays null after the call, the matching device was not picked up and
                            // only a log line follows.
                            if (usbDevice == null) {
                                initUsbDevice();
                            }
                            if (usbDevice != null) {
                                // initThread is a single Thread object, and Thread.start may
                                // be called only once per object: a running one is left alone.
                                if (usbManager.hasPermission(usbDevice) && !initThread.isAlive()) {
                                    initThread.start();
                                }
                                return;
                            } else {
                                logError(TAG, "Multi-card is not currently supported");
                                return;
                            }
                        }
                    }
                } else {
                    return;
                }
            } else if ("com.melvimex.docky.USB_PERMISSION".equals(action)) {
                // Locks on the receiver so overlapping permission broadcasts are handled one after
                // another.
                synchronized (this) {
                    logError(TAG, "ACTION_USB_PERMISSION");
                    final UsbDevice thisDevice = intent.getParcelableExtra(UsbManager.EXTRA_DEVICE);
                    if (intent.getBooleanExtra(UsbManager.EXTRA_PERMISSION_GRANTED, false)) {
                        if (thisDevice != null) {
                            // Granted with a device in the intent: the device is opened and
                            // initThread is started unless screenRecorder is set.
                            openDevice(thisDevice);
                            if (usbDevice == null) {
                                return;
                            }
                            if (screenRecorder != null) {
                                return;
                            }
                            initThread.start();
                        } else {
                            // Granted without a device extra: the attached devices are searched
                            // again before starting initThread.
                            if (screenRecorder != null) {
                                return;
                            }
                            initUsbDevice();
                            if (usbDevice == null) {
                                return;
                            }
                            if (screenRecorder != null) {
                                return;
                            }
                            if (usbManager.hasPermission(usbDevice)) {
                                initThread.start();
                            }
                        }
                    } else {
                        // A refusal ends the app through closeService.
                        closeService();
                        logError(TAG, "EXTRA_PERMISSION_GRANTED Denied");
                        return;
                    }
                }
            } else {
                logError(TAG, "unknow intent action");
            }
        }
    };

    @Override
    protected void attachBaseContext(Context context) {
        // Wraps the base context with ViewPump, so the Calligraphy interceptor set up in onCreate
        // can apply the default font to inflated views.
        super.attachBaseContext(ViewPumpContextWrapper.wrap(context));
    }

    public void closeConnectionToDevice() {
        logError(TAG, "closeConnectiontoDedeive");
        // Order matters here: the recorder stops, the interrupt request closes, and the interface
        // is released before the connection closes. The listener then sees the null connection and
        // sets stopRequested.
        if (recorderBinder != null) {
            recorderBinder.stop();
            recorderBinder = null;
        }
        if (interruptRequest != null) {
            interruptRequest.close();
            interruptRequest = null;
        }
        if (usbConnection != null) {
            if (usbInterface != null) {
                usbConnection.releaseInterface(usbInterface);
                usbInterface = null;
            }
            usbConnection.close();
            usbConnection = null;
        }
        if (bulkOutEndpoint != null) {
            bulkOutEndpoint = null;
        }
        if (bulkInEndpoint != null) {
            bulkInEndpoint = null;
        }
        if (interruptOutEndpoint != null) {
            interruptOutEndpoint = null;
        }
        if (interruptInEndpoint != null) {
            interruptInEndpoint = null;
        }
        if (usbDevice != null) {
            usbDevice = null;
        }
        if (usbInterface != null) {
            usbInterface = null;
        }
        // Only the session and frame counters are reset here; the version and monitor flags stay
        // until resetState.
        sessionState = 1;
        frameIndex = 0;
    }

    public void closeService() {
        logError(TAG, "closeService");
        // Stops capture on the calling thread if active, then exits the whole app, so the user
        // starts again from launch.
        if (captureActive) {
            stopCaptureThread.run();
        }
        App.getInstance().exitApp();
    }

    @Override
    protected void onActivityResult(final int requestCode, final int resultCode, final Intent data) {
        // Every request code is handled the same way; code 1 is the only one requested in this
        // class.
        logError(TAG, "onActivityResult: " + resultCode);
        // isBackgroundPopupDisabled is true on every device that fails the BrandUtils brand check,
        // so the task usually moves behind at once.
        if (isBackgroundPopupDisabled()) {
            this.moveTaskToBack(true);
        }
        // Set before the result is checked, so monitorThread continues after a refusal too.
        activityResultReceived = true;
        // When capture is refused, both outputs are powered off and the recording flags cleared.
        if (resultCode == RESULT_CANCELED) {
            logError(TAG, "User cancel");
            usbController.sendControlCommand(Constants.CharCodes.monitorPowerCode, (byte)1, (byte)4);
            usbController.sendControlCommand(Constants.CharCodes.monitorPowerCode, (byte)1, (byte)1);
            captureActive = false;
            recordingStarted = false;
            updateConnectedLayout(false);
        } else {
            logError(TAG, "User ok");
            recordingStarted = true;
            // Approval resets the device frame index, powers whichever outputs are on, and hands
            // the projection manager and usbController to the application before starting the
            // recorder service.
            SmiPayload payload = new MessageBuilder().buildMessage(0);
            usbController.queryDevice(Constants.CharCodes.zeroFrameIndexCode, payload, 0);
            if (primaryMonitorOn) {
                usbController.sendControlCommand(Constants.CharCodes.monitorPowerCode, (byte)0, (byte)4);
            }
            if (secondaryMonitorOn) {
                usbController.sendControlCommand(Constants.CharCodes.monitorPowerCode, (byte)0, (byte)1);
            }
            captureActive = true;
            final WindowManager windowManager = (WindowManager)getSystemService(Context.WINDOW_SERVICE);
            final DisplayMetrics displayMetrics = new DisplayMetrics();
            windowManager.getDefaultDisplay().getMetrics(displayMetrics);
            ((MyApplication) this.getApplication()).setProjectionManager(projectionManager);
            ((MyApplication) this.getApplication()).setCaptureCallback(usbController);
            recorderIntent = new Intent(getApplicationContext(), ScreenRecorder.class);
            // The result code and data intent go to the service as the "code" and "data" extras.
            recorderIntent.putExtra("code", resultCode);
            recorderIntent.putExtra("data", data);
            // Binding with flags 0 does not create the service, so the connection completes once
            // the start below runs; onServiceConnected then stores recorderBinder.
            serviceBound = bindService(recorderIntent, serviceConnection, 0);

            // From Android O on, a background-capable service must be started with
            // startForegroundService.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                this.getApplicationContext().startForegroundService(recorderIntent);
            } else {
                this.getApplicationContext().startService(recorderIntent);
            }

            // The music service starts only if isServiceRunning does not already list it.
            if (!isServiceRunning(getApplicationContext(), "com.melvimex.docky.MusicService")) {
                musicIntent = new Intent(getApplicationContext(), MusicService.class);
                this.startService(musicIntent);
            }
            showBackgroundDialog();
        }
    }

    @Override
    public void onBackPressed() {
        // On the brand matched here, the first press shows a toast and arms exitPending for 2000
        // ms with a daemon Timer; a second press within that time moves the task back. Elsewhere,
        // one press does so.
        if (Build.BRAND.equals("OPPO")) {
            if (!exitPending) {
                Toast.makeText(getApplicationContext(), "Press another time to exit", Toast.LENGTH_SHORT).show();
                Timer timer = new Timer(true);
                timer.schedule(
                        new TimerTask() {
                            @Override
                            public void run() {
                                exitPending = false;
                            }
                        },
                        2000
                );
                exitPending = true;
            } else {
                this.moveTaskToBack(true);
                exitPending = false;
            }
        } else {
            this.moveTaskToBack(true);
        }
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        if (getApplicationContext().getResources().getConfiguration().orientation
                != Configuration.ORIENTATION_LANDSCAPE) {
            int orientation = getApplicationContext().getResources().getConfiguration().orientation;
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        logError(TAG, "onCreate!");
        super.onCreate(savedInstanceState);
        // ViewPump must be set up before setContentView, so the default font applies to the first
        // inflation.
        ViewPump.init(
                ViewPump.builder()
                        .addInterceptor(
                                new CalligraphyInterceptor(
                                        new CalligraphyConfig.Builder()
                                                .setDefaultFontPath("fonts/Geomanist-Book.otf")
                                                .setFontAttrId(R.attr.fontPath)
                                                .build()))
                        .build());
        setContentView(R.layout.activity_main);

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            getWindow()
                    .getDecorView()
                    .setSystemUiVisibility(View.SYSTEM_UI_FLAG_LAYOUT_STABLE | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN);
            getWindow().setStatusBarColor(Color.TRANSPARENT);
        }

        // Order matters: statics are cleared, views bound and threads built before any device
        // lookup, because the lookup may start initThread.
        checkPrivacy();
        // Static fields outlive the activity in the same process, so leftover flags from an
        // earlier instance are cleared here.
        resetState();
        initViews();
        initThreads();
        disableHiddenApiWarning();
        App.getInstance().addActivity(this);

        firmwareLoader = new AssetReader(getApplicationContext());
        IntentFilter filter = new IntentFilter("com.melvimex.docky.USB_PERMISSION");
        filter.addAction(UsbManager.ACTION_USB_DEVICE_ATTACHED);
        filter.addAction(UsbManager.ACTION_USB_DEVICE_DETACHED);
        // The receiver is registered before any permission request, so the USB_PERMISSION answer
        // is not missed.
        registerReceiver(usbReceiver, filter);

        // initUsbDevice below uses this intent for its permission request, so it must exist first.
        permissionIntent = PendingIntent.getBroadcast(getApplicationContext(), 0, new Intent("com.melvimex.docky.USB_PERMISSION"), 0);

        projectionManager =
                (MediaProjectionManager) getSystemService(Context.MEDIA_PROJECTION_SERVICE);

        // A launch intent that carries a USB device is opened directly; otherwise the attached
        // devices are searched.
        UsbDevice intentDevice = getIntent().getParcelableExtra(UsbManager.EXTRA_DEVICE);
        if (intentDevice != null) {
            openDevice(intentDevice);
            if (this.usbDevice != null && usbConnection != null) {
                if (isBackgroundPopupDisabled()) {
                    updateConnectedLayout(true);
                }
                if (initThread.isAlive()) {
                    return;
                }
                initThread.start();
                return;
            }
        } else {
            if (screenRecorder != null) {
                return;
            }
            initUsbDevice();
            if (this.usbDevice != null && usbConnection != null) {
                if (usbManager.hasPermission(this.usbDevice)) {
                    if (initThread.isAlive()) {
                        return;
                    }
                    initThread.start();
                }
                return;
            }
        }
        // Reached only when no device with an open connection was found, so the speed label is
        // cleared for refreshUi.
        usbSpeedLabel = null;
    }

    @Override
    public boolean onCreateOptionsMenu(final Menu menu) {
        // Clearing first keeps repeated calls from adding the menu items twice.
        menu.clear();
        getMenuInflater().inflate(R.menu.menu, menu);
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    protected void onDestroy() {
        logError(TAG, "onDestroy");
        super.onDestroy();
        // Unbinding here happens only for the manufacturers listed; elsewhere the binding is left
        // as it is at destroy.
        if (serviceBound && (Build.MANUFACTURER.equals("Xiaomi") || Build.MANUFACTURER.equals("Google"))) {
            unbindService(serviceConnection);
            serviceBound = false;
        }
        unregisterReceiver(usbReceiver);
        if (isServiceRunning(getApplicationContext(), "com.melvimex.docky.MusicService")) {
            this.stopService(musicIntent);
        }
        // The device connection closes after the receiver is unregistered, so no new attach
        // broadcast can reopen it during teardown.
        closeConnectionToDevice();
        if (recorderBinder != null) {
            recorderBinder.stop();
            recorderBinder = null;
        }
        SmiLogger.getInstance(getApplicationContext()).stop();
    }

    public boolean isServiceRunning(Context context, String serviceName) {
        // Looks only at the first 40 running services and compares full class names exactly; an
        // empty list gives false.
        final ActivityManager activityManager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        List<ActivityManager.RunningServiceInfo> serviceList = activityManager.getRunningServices(40);
        if (serviceList.size() <= 0) {
            return false;
        }
        for (int i = 0; i < serviceList.size(); i++) {
            String serviceCls = serviceList.get(i).service.getClassName();
            logError(TAG, "isServiceWork: " + serviceCls);
            if (serviceCls.equals(serviceName)) {
                return true;
            }
        }
        return false;
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // The back key is consumed here and handed to onBackPressed, so the task moves to the
        // background instead of finishing.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            onBackPressed();
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem menuItem) {
        // Only the about and privacy items open dialogs, and false is returned for every item.
        int itemId = menuItem.getItemId();
        if (itemId != R.id.about) {
            if (itemId == R.id.privacy) {
                new PrivacyPolicyDialog(this).show();
            }
        } else {
            new AboutDialog(this).show();
        }
        return false;
    }

    @Override
    protected void onPause() {
        super.onPause();
        logError(TAG, "[MainActivity]->onPause");
        // Until privacy is accepted, pausing never finishes the activity.
        if (!privacyAccepted) {return;}
        // Without an attach event, the activity finishes on pause unless capture is active or a
        // device is held.
        if (!usbAttached) {
            if (captureActive) {
                return;
            }
            if (usbDevice != null) {
                return;
            }
        } else {
            // After an attach with permission and a matching product, initialisation is retried
            // and the activity stays. Without permission, it finishes unless capture is active or
            // a device is held.
            if (attachedUsbDevice == null) {return;}
            if (usbDevice != null) {return;}
            if (usbManager.hasPermission(attachedUsbDevice)) {
                if (attachedUsbDevice.getVendorId() == 2316) {
                    if (attachedUsbDevice.getProductId() == 1888 || attachedUsbDevice.getProductId() == 1896) {
                        if (usbDevice == null) {
                            initUsbDevice();
                        }
                        if (usbDevice != null) {
                            if (usbManager.hasPermission(usbDevice)) {
                                initThread.start();
                            }
                            return;
                        } else {
                            logError(TAG, "Multi-card is not currently supported");
                            return;
                        }
                    }
                }
                return;
            } else {
                if (captureActive) {
                    return;
                }
                if (usbDevice != null) {
                    return;
                }
            }
        }
        finish();
    }

    @Override
    protected void onRestart() {
        Log.d(TAG, "onReStart");
        // Coming back from the stopped state always shows the unconnected layout first; onResume
        // then refreshes the status.
        updateConnectedLayout(false);
        super.onRestart();
    }

    @Override
    protected void onResume() {
        // The UI is refreshed before super.onResume, posted to the UI thread.
        refreshUi();
        logError(TAG, "[MainActivity]->onResume");
        super.onResume();
    }

    @Override
    protected void onStart() {
        super.onStart();
        logError(TAG, "onStart");
    }

    @Override
    protected void onStop() {
        super.onStop();
        logError(TAG, "[MainActivity]->onStop");
    }
    public void start(View view) {
        // Without capture yet, startCaptureThread's body runs directly on the UI thread. With
        // capture active, the outputs that are on are powered and the UI refreshes after a 500 ms
        // sleep.
        if (usbDevice != null) {
            if (!recordingStarted) {
                recordingStarted = true;
                if (!captureActive) {
                    startCaptureThread.run();
                } else {
                    if (primaryMonitorOn) {
                        usbController.sendControlCommand(Constants.CharCodes.monitorPowerCode, (byte)0, (byte)4);
                    }
                    if (secondaryMonitorOn) {
                        usbController.sendControlCommand(Constants.CharCodes.monitorPowerCode, (byte)0, (byte)1);
                    }
                    try {
                        Thread.sleep(500);
                        refreshUi();
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                }
            }
        } else {
            ToastUtil.showToast(getApplicationContext(), getString(R.string.device_not_connect));
        }
    }

    public void stop(View view) {
        // Stops streaming by sending the stop power command to each output that is on; nothing
        // happens if recording was already off.
        if (usbDevice != null) {
            if (recordingStarted) {
                recordingStarted = false;
                if (primaryMonitorOn) {
                    usbController.sendControlCommand(Constants.CharCodes.monitorPowerCode, (byte)1, (byte)4);
                }
                if (secondaryMonitorOn) {
                    usbController.sendControlCommand(Constants.CharCodes.monitorPowerCode, (byte)1, (byte)1);
                }
                try {
                    Thread.sleep(500);
                    refreshUi();
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
            }
        } else {
            ToastUtil.showToast(getApplicationContext(), getString(R.string.device_not_connect));
        }
    }

    /**
     * An empty array also counts as all zero.
     */
    public boolean isAllZero(byte[] data) {
        for (byte b : data) {
            if (b != 0) {
                return false;
            }
        }
        return true;
    }

    // Byte length of a mode list of modeNum 16-byte entries starting at offset 48, limited to the buffer
    private static int modeListLength(byte modeNum, int bufferLength) {
        // For the 1024-byte listener buffer, (1024 - 48) / 16 = 61 entries fit. A count of 5 gives
        // 80 bytes, and a byte above 127 reads as negative and gives 0.
        int maxModes = Math.max(bufferLength - 48, 0) / 16;
        return Math.min(Math.max(modeNum, 0), maxModes) * 16;
    }
    private void checkPrivacy() {
        // The dialog shows when consent is missing or the stored version differs. privacyAccepted
        // stays false until the enter button, and startCaptureThread waits on it.
        currentVersionCode = AppInfo.getVersionCode(this);
        savedVersionCode = (Long) Prefs.getValue(this, versionPrefKey, 0L);
        privacyAccepted = (Boolean) Prefs.getValue(this, privacyPrefKey, false);
        if (!privacyAccepted || savedVersionCode != currentVersionCode) {
            showPrivacyDialog();
        }
    }
    private void showPrivacyDialog() {
        final PrivacyTipsDialog tipsDialog = new PrivacyTipsDialog(this);
        TextView tvPrivacyTips = tipsDialog.findViewById(R.id.tv_privacy_tips);
        TextView tvExit = tipsDialog.findViewById(R.id.btn_exit);
        TextView tvEnter = tipsDialog.findViewById(R.id.btn_enter);
        tipsDialog.show();
        String tip = getResources().getString(R.string.privacy_tips);
        String key1 = getResources().getString(R.string.privacy_tips_key1);
        String key2 = getResources().getString(R.string.privacy_tips_key2);
        final int keyColor = getResources().getColor(R.color.colorBlue);
        // Both key phrases are found inside the tip text, then coloured, set to 18 dp and made
        // clickable over the same ranges.
        int start1 = tip.indexOf(key1);
        int start2 = tip.indexOf(key2);
        SpannableString spannableString = new SpannableString(tip);
        spannableString.setSpan(new ForegroundColorSpan(keyColor), start1, key1.length() + start1, Spannable.SPAN_EXCLUSIVE_INCLUSIVE);
        spannableString.setSpan(new ForegroundColorSpan(keyColor), start2, key2.length() + start2, Spannable.SPAN_EXCLUSIVE_INCLUSIVE);
        spannableString.setSpan(new AbsoluteSizeSpan(18, true), start1, key1.length() + start1, Spannable.SPAN_EXCLUSIVE_INCLUSIVE);
        spannableString.setSpan(new AbsoluteSizeSpan(18, true), start2, key2.length() + start2, Spannable.SPAN_EXCLUSIVE_INCLUSIVE);
        // The two clickable spans open the terms and privacy policy screens; updateDrawState
        // removes the underline.
        ClickableSpan termsSpan = new ClickableSpan() {
            @Override
            public void onClick(View widget) {
                Intent intent = new Intent(MainActivity.this, TermsActivity.class);
                startActivity(intent);
            }

            @Override
            public void updateDrawState(TextPaint ds) {
                ds.setUnderlineText(false);
            }
        };
        ClickableSpan policySpan = new ClickableSpan() {
            @Override
            public void onClick(View widget) {
                Intent intent = new Intent(MainActivity.this, PrivacyPolicyActivity.class);
                startActivity(intent);
            }

            @Override
            public void updateDrawState(TextPaint ds) {
                ds.setUnderlineText(false);
            }
        };
        spannableString.setSpan(termsSpan, start1, key1.length() + start1, Spannable.SPAN_EXCLUSIVE_INCLUSIVE);
        spannableString.setSpan(policySpan, start2, key2.length() + start2, Spannable.SPAN_EXCLUSIVE_INCLUSIVE);
        tvPrivacyTips.setHighlightColor(Color.TRANSPARENT);
        // LinkMovementMethod makes the clickable spans react to taps, and the transparent
        // highlight hides the tap highlight.
        tvPrivacyTips.setMovementMethod(LinkMovementMethod.getInstance());
        tvPrivacyTips.setText(spannableString);
        Display display = getWindowManager().getDefaultDisplay();
        WindowManager.LayoutParams params = tipsDialog.getWindow().getAttributes();
        // The dialog takes 80% of the display width; for example, 1080 px gives 864 px.
        params.width = (int) (display.getWidth() * 0.8);
        tipsDialog.getWindow().setAttributes(params);
        // Exit stores the version with consent false, so the dialog returns on the next launch,
        // and closes the activity.
        tvExit.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                tipsDialog.dismiss();
                Prefs.putValue(MainActivity.this, versionPrefKey, currentVersionCode);
                Prefs.putValue(MainActivity.this, privacyPrefKey, false);
                finish();
            }
        });
        // Enter sets privacyAccepted, which releases startCaptureThread's wait, and stores consent
        // for this version.
        tvEnter.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                tipsDialog.dismiss();
                privacyAccepted = true;
                Prefs.putValue(MainActivity.this, versionPrefKey, currentVersionCode);
                Prefs.putValue(MainActivity.this, privacyPrefKey, true);
                Toast.makeText(MainActivity.this, getString(R.string.confirmed), Toast.LENGTH_SHORT).show();
            }
        });
    }

    private void resetState() {
        // The static update, monitor and capture flags return to their start values along with the
        // device handles.
        usbManager = null;
        usbDevice = null;
        usbInterface = null;
        interruptOutEndpoint = null;
        interruptInEndpoint = null;
        bulkOutEndpoint = null;
        usbConnection = null;
        usbController = null;
        bl1NeedsUpdate = false;
        firmwareNeedsUpdate = false;
        layoutNeedsUpdate = false;
        firmwareChecked = false;
        firmwareUpToDate = false;
        branchNoUpdate = false;
        monitorStates[0] = 0;
        monitorStates[1] = 0;
        sessionState = 1;
        frameIndex = 0;
        lastFrameIndex = 0;
        targetWidth = 0;
        targetHeight = 0;
        spareCounterA = 0;
        spareCounterB = 0;
        bitsPerPixel = 0;
        refreshRate = 0;
        lastMonitorStatus = 0;
        monitorStatus = 0;
        monitorStatusChanged = false;
        captureActive = false;
        monitorPluggedOut = false;
        monitorModeChanged = false;
        recordingStarted = false;
        activityResultReceived = false;
        monitorWasConnected = false;
        usbAttached = false;
        notHuawei = false;
        isHuawei = false;
        stopRequested = false;
        primaryMonitorOn = false;
        secondaryMonitorOn = false;
        spareFlag = false;
        serviceBound = false;
    }

    private void initViews() {
        // The logger starts here and is stopped in onDestroy.
        SmiLogger.getInstance(this).start();
        allLayout = findViewById(R.id.all_layout);
        final Toolbar toolbar = findViewById(R.id.tool_bar);
        setSupportActionBar(toolbar);
        toolbar.inflateMenu(R.menu.menu);
        deviceStatusText = findViewById(R.id.devices_status);
        detailsText = findViewById(R.id.details);
        monitorStatusText = findViewById(R.id.monitor_status);
        startButton = findViewById(R.id.start);
        stopButton = findViewById(R.id.stop);
        monitorImageLayout = findViewById(R.id.monitor_image);
        hdmiLayout = findViewById(R.id.hdmi);
        dviLayout = findViewById(R.id.dvi);
        usbVersionText = findViewById(R.id.usb_version);
        showMultiText = findViewById(R.id.show_multi);
        multiSwitch = findViewById(R.id.multi_switch);
        monitorSwitch = findViewById(R.id.monitor_switch);
        monitorSwitchGray = findViewById(R.id.monitor_switch_gray);
        // setupMultiSwitch registers its listener before it sets the stored state, so that call
        // runs the listener once.
        setupMultiSwitch();
        loadUsbSpeedSetting();
        setupMonitorSwitch();
        deviceStatusText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // A tap within 500 ms of the previous one adds to tapCount, and a slower one
                // resets it to 0. The very first tap counts 1, so five quick taps trigger; later
                // runs start at 0 and need six.
                if (lastTapTime == 0) {lastTapTime = System.currentTimeMillis();}
                if (System.currentTimeMillis() - lastTapTime > 500) {tapCount = 0;} else {++tapCount;}
                lastTapTime = System.currentTimeMillis();
                if (tapCount > 4) {
                    // Only unlisted models can switch: the stored speed becomes the opposite of
                    // forceUsb2. It takes effect when loadUsbSpeedSetting runs again, hence the
                    // re-plug toast.
                    if (!isModelInList(Build.MODEL)) {
                        if (forceUsb2) {
                            SharedPreferences sp = getSharedPreferences("smi_usb_patch", Context.MODE_PRIVATE);
                            SharedPreferences.Editor editor = sp.edit();
                            editor.putString("speed", "usb3");
                            editor.apply();
                            runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    ToastUtil.showToast(getApplicationContext(), "Speed up to USB3.0, need to re-plug device!");
                                }
                            });
                        } else {
                            SharedPreferences sp = getSharedPreferences("smi_usb_patch", Context.MODE_PRIVATE);
                            SharedPreferences.Editor editor = sp.edit();
                            editor.putString("speed", "usb2");
                            editor.apply();
                            runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    ToastUtil.showToast(getApplicationContext(), "Slow down to USB2.0, need to re-plug device!");
                                }
                            });
                        }
                    }
                }
            }
        });
        // In onCreate this runs after resetState, so usbDevice is null and the unconnected layout
        // is shown.
        updateConnectedLayout(usbDevice != null);
        showMultiText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                showMultiThreadDialog();
            }
        });
        detailsText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                showOtgDialog();
            }
        });
    }

    private boolean isBackgroundPopupDisabled() {
        // True for any device failing the BrandUtils brand check, or after the user ticked "no
        // show again"; the default "yes" keeps it false.
        SharedPreferences popPrefs = getSharedPreferences("background_pop", Context.MODE_PRIVATE);
        String popSetting = popPrefs.getString("pop", "yes");
        if (!BrandUtils.isHuaweiOrHonor()) {
            return true;
        }
        if (popSetting.equals("no")) {
            return true;
        }
        return false;
    }

    private void loadUsbSpeedSetting() {
        SharedPreferences settings = getSharedPreferences("smi_usb_patch", Context.MODE_PRIVATE);
        String speedSetting = settings.getString("speed", "usb3");
        // Any stored value other than exactly "usb2" means USB3, and a listed model forces USB2
        // regardless.
        if (speedSetting.equals("usb3") || !speedSetting.equals("usb2")) {
            forceUsb2 = false;
        } else {
            forceUsb2 = true;
        }
        if (isModelInList(Build.MODEL)) {
            forceUsb2 = true;
        }
    }

    private void setupMonitorSwitch() {
        monitorSwitch.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
            }
        });
        // Mirrors start() and stop(). Clicks are blocked during the handling, which may sleep 500
        // ms on the UI thread before refreshing.
        monitorSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean isChecked) {
                monitorSwitch.setClickable(false);
                if (isChecked) {
                    if (usbDevice == null) {
                        ToastUtil.showToast(getApplicationContext(), getString(R.string.device_not_connect));
                    } else {
                        if (!recordingStarted) {
                            recordingStarted = true;
                            if (!captureActive) {
                                startCaptureThread.run();
                            } else {
                                if (primaryMonitorOn) {
                                    usbController.sendControlCommand(Constants.CharCodes.monitorPowerCode, (byte)0, (byte)4);
                                }
                                if (secondaryMonitorOn) {
                                    usbController.sendControlCommand(Constants.CharCodes.monitorPowerCode, (byte)0, (byte)1);
                                }
                                try {
                                    Thread.sleep(500);
                                    refreshUi();
                                } catch (InterruptedException e) {
                                    e.printStackTrace();
                                }
                            }
                        }
                    }
                } else {
                    if (usbDevice == null) {
                        ToastUtil.showToast(getApplicationContext(), getString(R.string.device_not_connect));
                    } else {
                        if (recordingStarted) {
                            recordingStarted = false;
                            if (primaryMonitorOn) {
                                usbController.sendControlCommand(Constants.CharCodes.monitorPowerCode, (byte)1, (byte)4);
                            }
                            if (secondaryMonitorOn) {
                                usbController.sendControlCommand(Constants.CharCodes.monitorPowerCode, (byte)1, (byte)1);
                            }
                            try {
                                Thread.sleep(500);
                                refreshUi();
                            } catch (InterruptedException e) {
                                e.printStackTrace();
                            }
                        }
                    }
                }
                monitorSwitch.setClickable(true);
            }
        });
    }

    private void setupMultiSwitch() {
        multiSwitch.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
            }
        });
        multiSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean isChecked) {
                // While capturing, the preference is stored but useJpegStream is not changed. The
                // replug toast shows only when the stored choice differs from the running mode.
                if (captureActive) {
                    if (isChecked) {
                        logError(TAG, "open");
                        SharedPreferences sp = getSharedPreferences("smi_sp_multithread_switch", Context.MODE_PRIVATE);
                        SharedPreferences.Editor editor = sp.edit();
                        editor.putString("switch", "open");
                        editor.apply();
                        if (!ScreenRecorder.useJpegStream) {
                            return;
                        }
                    } else {
                        logError(TAG, "close");
                        SharedPreferences sp = getSharedPreferences("smi_sp_multithread_switch", Context.MODE_PRIVATE);
                        SharedPreferences.Editor editor = sp.edit();
                        editor.putString("switch", "close");
                        editor.apply();
                        if (ScreenRecorder.useJpegStream) {
                            return;
                        }
                    }
                    ToastUtil.showToast(getApplicationContext(), getString(R.string.replug));
                } else if (isChecked) {
                    logError(TAG, "real open");
                    SharedPreferences sp = getSharedPreferences("smi_sp_multithread_switch", Context.MODE_PRIVATE);
                    SharedPreferences.Editor editor = sp.edit();
                    editor.putString("switch", "open");
                    editor.apply();
                    ScreenRecorder.useJpegStream = false;
                } else {
                    logError(TAG, "real close");
                    SharedPreferences sp = getSharedPreferences("smi_sp_multithread_switch", Context.MODE_PRIVATE);
                    SharedPreferences.Editor editor = sp.edit();
                    editor.putString("switch", "close");
                    editor.apply();
                    ScreenRecorder.useJpegStream = true;
                }
            }
        });
        // Any stored value other than "open" means unchecked with useJpegStream true.
        SharedPreferences setting = getSharedPreferences("smi_sp_multithread_switch", Context.MODE_PRIVATE);
        String switchSetting = setting.getString("switch", "close");
        if(switchSetting.equals("close") || !switchSetting.equals("open")) {
            ScreenRecorder.useJpegStream = true;
            multiSwitch.setChecked(false);
        } else {
            ScreenRecorder.useJpegStream = false;
            multiSwitch.setChecked(true);
        }
        // For the manufacturer matched here, the open setting caps output at 1280x720 and the
        // closed one at 1920x1080.
        if (Build.MANUFACTURER.equals("HUAWEI")) {
            if (!ScreenRecorder.useJpegStream) {
                setLowResolution();
            } else {
                setHighResolution();
            }
        }
    }

    private void setLowResolution() {
        // Sets both the output size and the clamp limit the listener applies to mode lists.
        maxWidth = 1280;
        maxHeight = 720;
        screenWidth = 1280;
        screenHeight = 720;
    }

    private void setHighResolution() {
        maxWidth = 1920;
        maxHeight = 1080;
        screenWidth = 1920;
        screenHeight = 1080;
    }

    private void showMultiThreadDialog() {
        // Only explains the multi-thread setting; OK closes it with no other effect.
        AlertDialog multiThreadDialog = new AlertDialog.Builder(this).setTitle(R.string.multi_thread).setMessage(R.string.explanation_multi_thread).setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
            }
        }).create();
        multiThreadDialog.show();
    }

    private void showOtgDialog(){
        // Shown only for the same BrandUtils checks that make refreshUi show the OTG hint.
        if(BrandUtils.isOppo() || BrandUtils.isVivo() ){
            AlertDialog otgDialog = new AlertDialog.Builder(this)
                    .setTitle(R.string.needOTG)
                    .setMessage(R.string.OperateSteps)
                    .setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialogInterface, int i) {
                            dialogInterface.dismiss();
                        }
                    }).setPositiveButton(R.string.setting, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialogInterface, int i) {
                            Intent settingsIntent = new Intent();
                            // The settings button opens the system Settings activity by its
                            // explicit component name.
                            settingsIntent.setComponent(new ComponentName("com.android.settings", "com.android.settings.Settings"));
                            settingsIntent.setAction(Intent.ACTION_VIEW);
                            startActivity(settingsIntent);
                        }
                    }).create();
            otgDialog.setCanceledOnTouchOutside(false);
            otgDialog.show();
        }
    }

    /**
     * Records the recorder binder on connect; on disconnect it only logs, so recorderBinder keeps
     * its old value.
     */
    class RecorderServiceConnection implements ServiceConnection {
        @Override
        public void onServiceConnected(ComponentName componentName, IBinder iBinder) {
            logError(TAG, "onServiceConnected");
            recorderBinder = (ScreenRecorder.ScreenRecorderBinder) iBinder;
        }
        @Override
        public void onServiceDisconnected(ComponentName componentName) {
            logError(TAG, "onServiceDisconnected");
        }
    }
}
