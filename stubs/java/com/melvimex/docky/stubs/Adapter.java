/*
 * Stand-in for the USB display adapter (vendor 2316), which this machine doesn't have. It reads
 * each command the app sends and answers from its own state: its firmware, BL1 and layout
 * versions, the monitors plugged on outputs 4 (HDMI) and 1 (DVI) with their mode lists, which
 * outputs are powered and in which mode, an SROM that reads return and programs change, and the
 * frames it receives (JPEG frames are decoded). Answers are 1024-byte interrupt notifications:
 * code at 16, status or sub-key at 17, mode count at 18, version text from 19, frame index at 20,
 * SROM result at 26, data from 48. A variant with a bulk IN endpoint answers SROM accesses there
 * instead, with the result also at 30.
 */
package com.melvimex.docky.stubs;

import android.hardware.usb.IUsbSerialReader;
import android.hardware.usb.UsbConfiguration;
import android.hardware.usb.UsbConstants;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbEndpoint;
import android.hardware.usb.UsbInterface;

import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import javax.imageio.ImageIO;

public final class Adapter {
    public static volatile Adapter current;

    static final byte[] SIGNATURE = "smifalconsta".getBytes(StandardCharsets.US_ASCII);
    // SROM layout: BL1 update info at 0, firmware update info at 0x1000, Bootloader0 at 0x10000,
    // the image table (20-byte entries: address +4, area size +8, length +12, checksum +16) at
    // 0x11000, then the Bootloader1 copies, Firmware0 and Firmware1 areas.
    public static final int TABLE = 0x11000, FW_INFO = 0x1000, BL1_INFO = 0;
    public static final int BL0 = 4, BL1_0 = 24, BL1_1 = 44, FW0 = 84, FW1 = 104;
    public final byte[] srom = new byte[0x500000];

    public volatile String firmwareVersion = "v 2.0.24.0";
    public volatile String bl1Version = "v 00.01.0004";
    public volatile int layoutVersion = 2;
    public volatile boolean usb3 = true;
    public volatile boolean attached = true;
    public final int productId;
    public volatile boolean bulkIn;
    // What the adapter's answers start with; another device's differ.
    public volatile String signature = "smifalconsta";
    private final LinkedBlockingQueue<byte[]> bulkReplies = new LinkedBlockingQueue<>();

    // Monitors: output -> supported modes {width, height, refresh, depth}
    public static final int[][] HDMI_MODES = {{1920, 1080, 60, 32}, {3840, 2160, 30, 32}, {2560, 1440, 60, 32}, {1280, 720, 60, 32}};
    public static final int[][] DVI_MODES = {{1680, 1050, 60, 32}, {1280, 1024, 60, 32}, {1280, 720, 60, 32}};
    public volatile int plugged;
    public final Map<Integer, int[]> modeSet = new TreeMap<>();
    public final Map<Integer, Boolean> powered = new TreeMap<>();
    public volatile boolean heartbeat, streaming, renderOn;
    public volatile String videoControl = "";

    // Frames: slot (0xA0 / 0xB0) -> frames received, last frame's rectangle and picture
    public final Map<Integer, Integer> framesReceived = new TreeMap<>();
    public final Map<Integer, BufferedImage> picture = new TreeMap<>();
    public final List<String> frameLog = new ArrayList<>();
    public volatile int bulkFrames;
    public volatile byte[] firstBulkFrame;
    public volatile boolean holdAcks;
    private final List<Integer> heldAcks = new ArrayList<>();
    public volatile long lastControlTime = System.currentTimeMillis();

    private final LinkedBlockingQueue<byte[]> toHost = new LinkedBlockingQueue<>();
    private final List<String> log = new ArrayList<>();
    private byte[] pending;
    private int pendingFill;

    public Adapter(int productId) {
        this.productId = productId;
        Arrays.fill(srom, (byte) 0xFF);
        int[][] entries = {{BL0, 0x10000, 0x1000}, {BL1_0, 0x200000, 0x4000}, {BL1_1, 0x204000, 0x4000},
                {FW0, 0x300000, 0x10000}, {FW1, 0x400000, 0xC8000}};
        for (int[] e : entries) {
            putInt(srom, TABLE + e[0] + 4, e[1]);
            putInt(srom, TABLE + e[0] + 8, e[2]);
        }
    }

    /** The adapter as the phone lists it: interface 4, alternate setting 1, bulk OUT, interrupt IN and OUT. */
    public UsbDevice device() {
        int packet = usb3 ? 1024 : 512;
        UsbEndpoint bulkOut = new UsbEndpoint(0x01, UsbConstants.USB_ENDPOINT_XFER_BULK, packet, 0);
        UsbEndpoint interruptIn = new UsbEndpoint(0x82, UsbConstants.USB_ENDPOINT_XFER_INT, 1024, 1);
        UsbEndpoint interruptOut = new UsbEndpoint(0x03, UsbConstants.USB_ENDPOINT_XFER_INT, packet, 1);
        UsbInterface intf = new UsbInterface(4, 1, null, 0xFF, 0, 0);
        UsbEndpoint bulkInEndpoint = new UsbEndpoint(0x81, UsbConstants.USB_ENDPOINT_XFER_BULK, packet, 0);
        intf.setEndpoints(bulkIn ? new UsbEndpoint[] {bulkOut, interruptIn, interruptOut, bulkInEndpoint}
                : new UsbEndpoint[] {bulkOut, interruptIn, interruptOut});
        UsbConfiguration cfg = new UsbConfiguration(1, "adapter", 0x80, 250);
        cfg.setInterfaces(new UsbInterface[] {intf});
        // getSerial ignores packageName and always returns the serial; on Android 10 and later the
        // system's reader throws SecurityException to a caller without permission for the device.
        IUsbSerialReader serial = new IUsbSerialReader.Stub() {
            @Override
            public String getSerial(String packageName) {
                return "STANDIN01";
            }
        };
        return new UsbDevice.Builder("/dev/bus/usb/001/002", 2316, productId, 0, 0, 0, "Stand-in",
                "USB display adapter", "1.0", new UsbConfiguration[] {cfg}, "STANDIN01",
                false, false, false, false, false).build(serial);
    }

    // ---- the world around the adapter

    /** Plugs monitors: 0 none, 1 DVI, 4 HDMI, 5 both; the phone hears of it by a PnP notification. */
    public void plug(int status) {
        plugged = status;
        for (int output : new int[] {1, 4}) {
            if (!hasMonitor(output)) {
                modeSet.remove(output);
                powered.remove(output);
            }
        }
        note("PnP notification: monitors " + status);
        notify(0xE1, status);
    }

    boolean hasMonitor(int output) {
        return plugged == 5 || plugged == output;
    }

    /** Frame acknowledgements are kept back while held, and sent when released. */
    public void holdAcks(boolean hold) {
        List<Integer> release;
        synchronized (heldAcks) {
            holdAcks = hold;
            release = hold ? new ArrayList<>() : new ArrayList<>(heldAcks);
            heldAcks.clear();
        }
        for (int index : release) {
            ackFrame(index);
        }
    }

    /** What the adapter received and answered since the last call. */
    public List<String> takeLog() {
        synchronized (log) {
            List<String> copy = new ArrayList<>(log);
            log.clear();
            return copy;
        }
    }

    /** The frames received since the last call, one line each. */
    public List<String> takeFrames() {
        synchronized (frameLog) {
            List<String> copy = new ArrayList<>(frameLog);
            frameLog.clear();
            return copy;
        }
    }

    /** Whole frames received, in every slot and as bulk frames. */
    public synchronized int frameCount() {
        return framesReceived.values().stream().mapToInt(Integer::intValue).sum() + bulkFrames;
    }

    /** The decoded picture of a slot, told as the colours of its upper and lower quarters. */
    public String pictureOf(int slot) {
        synchronized (picture) {
            BufferedImage image = picture.get(slot);
            if (image == null) {
                return "none";
            }
            int top = image.getRGB(image.getWidth() / 2, image.getHeight() / 4) & 0xFFFFFF;
            int bottom = image.getRGB(image.getWidth() / 2, image.getHeight() * 3 / 4) & 0xFFFFFF;
            return String.format("%dx%d, upper #%06X, lower #%06X", image.getWidth(), image.getHeight(), top, bottom);
        }
    }

    // ---- the USB side (UsbShadows)

    byte[] nextNotification(long ms) throws InterruptedException {
        return toHost.poll(ms, TimeUnit.MILLISECONDS);
    }

    /** A read on the bulk IN endpoint: the next answer, or -1 after 3 s without one. */
    int bulkReply(byte[] b, int off, int len) {
        try {
            byte[] reply = bulkReplies.poll(3, TimeUnit.SECONDS);
            if (reply == null) {
                return -1;
            }
            int n = Math.min(len, reply.length);
            System.arraycopy(reply, 0, b, off, n);
            return n;
        } catch (InterruptedException e) {
            return -1;
        }
    }

    /** One bulk OUT transfer; a command longer than a transfer comes in several. */
    synchronized int fromHost(byte[] b, int off, int len) {
        if (pending == null) {
            if (len < 16 || !Arrays.equals(Arrays.copyOfRange(b, off, off + 12), SIGNATURE)) {
                note("dropped a transfer without signature (" + len + " bytes)");
                return len;
            }
            pending = new byte[getInt(b, off + 12)];
            pendingFill = 0;
        }
        int n = Math.min(len, pending.length - pendingFill);
        System.arraycopy(b, off, pending, pendingFill, n);
        pendingFill += n;
        if (pendingFill == pending.length) {
            byte[] command = pending;
            pending = null;
            handle(command);
        }
        return len;
    }

    private void handle(byte[] c) {
        int kind = c[16] & 0xFF;
        if (kind == 2 || kind == 3 && (c[20] & 0xFF) != 0x36) {
            frame(c);
            return;
        }
        lastControlTime = System.currentTimeMillis();
        if (kind == 0x35) {
            renderOn = true;
            note("received video render on");
            return;
        }
        int code = c[20] & 0xFF;
        switch (code) {
            case 0x32:
                note("received set power status; answered");
                notify(0x32, 0);
                break;
            case 0x53:
                note("received zero frame index");
                break;
            case 0x47:
                note("received audio volume " + (c[21] & 0xFF));
                break;
            case 0x5A:
                streaming = true;
                note("received start stream; answered");
                notify(0x5A, 0);
                break;
            case 0x65:
                heartbeat = true;
                note("received heartbeat on; answered");
                notify(0x65, 0);
                break;
            case 0x45:
                usb3 = false;
                note("received set USB speed: USB2.0 from the next plug");
                break;
            case 0x61:
                version(c[21] & 0xFF);
                break;
            case 0x64:
                modeList(c[21] & 0xFF);
                break;
            case 0x30:
                setMode(c);
                break;
            case 0x3F:
            case 0x40:
            case 0x41:
                String what = code == 0x3F ? "timing" : code == 0x40 ? "video " + getShort(c, 22) + "x" + getShort(c, 24) : "update";
                note("received monitor " + what + (c[19] == 0x10 ? " (second slot)" : "") + "; answered");
                notify(code, 0);
                break;
            case 0x31:
                int output = c[21] & 0xFF;
                boolean on = c[22] == 0;
                if (hasMonitor(output)) {
                    powered.put(output, on);
                }
                note("received power output " + output + (on ? " on" : " off") + "; answered");
                notify(0x31, 0);
                break;
            case 0x36:
                videoControl = (c[21] == 0 ? "on " : "off ") + getShort(c, 22) + " fps " + getShort(c, 24) + "x" + getShort(c, 26);
                note("received video control " + videoControl);
                break;
            case 0x5F:
                srom(c);
                break;
            case 0xB1:
            case 0xBF:
                imageUpdate(code, c);
                break;
            default:
                note(String.format("received unknown command 0x%02X", code));
        }
    }

    private void version(int type) {
        byte[] n = notification(0x61, type);
        if (type == 1) {
            byte[] text = firmwareVersion.getBytes(StandardCharsets.US_ASCII);
            System.arraycopy(text, 0, n, 19, text.length);
            note("received version query (firmware); answered " + firmwareVersion);
        } else if (type == 2) {
            byte[] text = Arrays.copyOf(bl1Version.getBytes(StandardCharsets.US_ASCII), 12);
            System.arraycopy(text, 0, n, 19, 12);
            note("received version query (BL1); answered " + bl1Version);
        } else {
            putInt(n, 19, layoutVersion);
            note("received version query (layout); answered " + layoutVersion);
        }
        toHost.add(n);
    }

    private void modeList(int output) {
        int[][] modes = output == 4 ? HDMI_MODES : DVI_MODES;
        if (!hasMonitor(output)) {
            note("received mode list query, output " + output + ": no monitor; answered failure");
            notify(0x64, 1);
            return;
        }
        byte[] n = notification(0x64, 0);
        n[18] = (byte) modes.length;
        for (int i = 0; i < modes.length; i++) {
            putInt(n, 48 + i * 16, modes[i][0]);
            putInt(n, 52 + i * 16, modes[i][1]);
            n[56 + i * 16] = (byte) modes[i][2];
            n[60 + i * 16] = (byte) modes[i][3];
        }
        note("received mode list query, output " + output + "; answered " + modes.length + " modes");
        toHost.add(n);
    }

    private void setMode(byte[] c) {
        StringBuilder s = new StringBuilder("received set mode:");
        for (int record : new int[] {21, 31}) {
            if ((c[record] & 0xFF) == 0xFF) {
                continue;
            }
            int output = c[record + 1] & 0xFF;
            int[] mode = {getShort(c, record + 3), getShort(c, record + 5), c[record + 8] & 0xFF, c[record + 7] & 0xFF};
            if (hasMonitor(output)) {
                modeSet.put(output, mode);
            }
            s.append(" output ").append(output).append(' ').append(mode[0]).append('x').append(mode[1])
                    .append('@').append(mode[2]).append(" ").append(mode[3]).append("bpp");
        }
        note(s + "; answered");
        notify(0x30, 0);
    }

    private void srom(byte[] c) {
        int op = c[21] & 0xFF;
        int address = getInt(c, 22);
        int length = getInt(c, 26);
        byte[] n = notification(0x5F, op);
        boolean ok = address >= 0 && length >= 0 && address + length <= srom.length
                && (op == 1 ? length <= 1024 - 48 : 48 + length <= c.length);
        if (ok && op == 1) {
            System.arraycopy(srom, address, n, 48, length);
        } else if (ok && op == 2) {
            System.arraycopy(c, 48, srom, address, length);
        }
        n[26] = n[30] = (byte) (ok ? 1 : 0);
        note(String.format("received SROM %s 0x%06X, %d bytes; answered %s", op == 1 ? "read" : "program",
                address, length, ok ? "success" : "failure"));
        (bulkIn ? bulkReplies : toHost).add(n);
    }

    private void imageUpdate(int code, byte[] c) {
        int length = getInt(c, 21);
        byte[] image = Arrays.copyOfRange(c, 48, 48 + length);
        if (code == 0xB1) {
            System.arraycopy(image, 0, srom, getInt(srom, TABLE + FW1 + 4), length);
            note("received firmware-only update, " + length + " bytes, written to the firmware area");
        } else {
            System.arraycopy(image, 0, srom, getInt(srom, TABLE + BL1_0 + 4), length);
            System.arraycopy(image, 0, srom, getInt(srom, TABLE + BL1_1 + 4), length);
            note("received BL1-only update, " + length + " bytes, written to both BL1 areas; sent BL1 update status");
            notify(0xE2, 1);
        }
    }

    private void frame(byte[] c) {
        int index = getInt(c, 22);
        if ((c[16] & 0xFF) == 3) {
            bulkFrames++;
            if (firstBulkFrame == null) {
                firstBulkFrame = Arrays.copyOfRange(c, 512, 512 + getInt(c, 26));
            }
            log("bulk frame " + index + ", " + getInt(c, 26) + " bytes");
            ackFrame(index);
            return;
        }
        int slot = c[19] & 0xFF;
        int part = c[42] & 0xFF;
        int x = getShort(c, 27), y = getShort(c, 29), w = getShort(c, 31), h = getShort(c, 33);
        byte[] jpeg = Arrays.copyOfRange(c, 48, 48 + getInt(c, 38));
        BufferedImage image = null;
        try {
            image = ImageIO.read(new ByteArrayInputStream(jpeg));
        } catch (Exception ignored) {
        }
        synchronized (picture) {
            if (part == 0x21 || part == 0x22) {
                BufferedImage whole = picture.get(slot);
                if (image != null) {
                    if (whole == null || whole.getWidth() != w) {
                        whole = new BufferedImage(w, y + h, BufferedImage.TYPE_INT_RGB);
                    } else if (whole.getHeight() < y + h) {
                        BufferedImage grown = new BufferedImage(w, y + h, BufferedImage.TYPE_INT_RGB);
                        grown.getGraphics().drawImage(whole, 0, 0, null);
                        whole = grown;
                    }
                    whole.getGraphics().drawImage(image, x, y, null);
                    picture.put(slot, whole);
                }
            } else if (image != null) {
                picture.put(slot, image);
            }
        }
        String rect = part == 0x21 || part == 0x22 ? String.format(" %s half (%d,%d %dx%d)", part == 0x21 ? "upper" : "lower", x, y, w, h) : "";
        log(String.format("frame %d slot 0x%02X%s, %d bytes JPEG%s", index, slot, rect, jpeg.length,
                image == null ? " that does not decode" : " " + (image.getWidth() + "x" + image.getHeight())));
        if (part != 0x21) {
            framesReceived.merge(slot, 1, Integer::sum);
            ackFrame(index);
        }
    }

    private void ackFrame(int index) {
        synchronized (heldAcks) {
            if (holdAcks) {
                heldAcks.add(index);
                return;
            }
        }
        byte[] n = notification(0xE0, 0);
        putInt(n, 20, index);
        toHost.add(n);
    }

    private void log(String line) {
        synchronized (frameLog) {
            frameLog.add(line);
        }
    }

    private void note(String line) {
        synchronized (log) {
            log.add(line);
        }
    }

    private void notify(int code, int status) {
        toHost.add(notification(code, status));
    }

    private byte[] notification(int code, int status) {
        byte[] n = new byte[1024];
        System.arraycopy(signature.getBytes(StandardCharsets.US_ASCII), 0, n, 0, 12);
        putInt(n, 12, 1024);
        n[16] = (byte) code;
        n[17] = (byte) status;
        return n;
    }

    public static int getInt(byte[] b, int off) {
        return (b[off] & 0xFF) | (b[off + 1] & 0xFF) << 8 | (b[off + 2] & 0xFF) << 16 | (b[off + 3] & 0xFF) << 24;
    }

    static int getShort(byte[] b, int off) {
        return (b[off] & 0xFF) | (b[off + 1] & 0xFF) << 8;
    }

    static void putInt(byte[] b, int off, int v) {
        b[off] = (byte) v;
        b[off + 1] = (byte) (v >> 8);
        b[off + 2] = (byte) (v >> 16);
        b[off + 3] = (byte) (v >> 24);
    }
}
