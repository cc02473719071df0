/*
 * Tests SmiDataTransfer's rules without a device. A transfer built with every argument null serves
 * for mode choice, padding and checksums, and shows that nothing is sent without a connection.
 * Mode choices land in MainActivity's static target fields, which target() reads back. The last
 * test builds a transfer over the stub Adapter's device, opened through Robolectric's UsbManager,
 * to check SROM answers.
 */
package com.melvimex.docky;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import android.content.Context;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbInterface;
import android.hardware.usb.UsbManager;

import com.melvimex.docky.stubs.Adapter;
import com.melvimex.docky.stubs.Host;

import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

/** The rules the exchange with the adapter rests on: mode choice, message sizes and checksums, failure answers. */
@RunWith(RobolectricTestRunner.class)
public class ProtocolRulesTest {
    private final SmiDataTransfer unconnected = new SmiDataTransfer(null, null, null, null, null, null, null);

    /**
     * Packs each {width, height, rate, bpp} into a 16-byte record: width and height through
     * SmiHeader.toBytesLE at 0 and 4, the rate at byte 8, bpp at byte 12, and the rest zero.
     */
    private static byte[] modes(int[]... modes) {
        byte[] list = new byte[modes.length * 16];
        for (int i = 0; i < modes.length; i++) {
            System.arraycopy(SmiHeader.toBytesLE(modes[i][0], 4), 0, list, i * 16, 4);
            System.arraycopy(SmiHeader.toBytesLE(modes[i][1], 4), 0, list, i * 16 + 4, 4);
            list[i * 16 + 8] = (byte) modes[i][2];
            list[i * 16 + 12] = (byte) modes[i][3];
        }
        return list;
    }

    private static int[] target() {
        return new int[] {MainActivity.targetWidth, MainActivity.targetHeight, MainActivity.refreshRate, MainActivity.bitsPerPixel};
    }

    @Test
    public void preferredModeIsTheLargestAreaKeepingTheBetterRate() {
        // 2560x1440 has the largest area (3686400 pixels, against 2073600 for both 1920x1080 and
        // 1440x1440). The result keeps 60 Hz rather than that entry's own 30 and not the 75 of the
        // other entries.
        unconnected.getPreferMode(modes(new int[] {1920, 1080, 60, 32}, new int[] {2560, 1440, 30, 32},
                new int[] {1440, 1440, 75, 32}, new int[] {1280, 720, 75, 32}));
        assertArrayEquals(new int[] {2560, 1440, 60, 32}, target());
        // Fifteen bytes cannot hold one 16-byte record, so the target is zeroed.
        unconnected.getPreferMode(new byte[15]);
        assertArrayEquals(new int[] {0, 0, 0, 0}, target());
    }

    @Test
    public void mergedModeIsChosenAmongTheModesBothListsHold() {
        // 1920x1080 is listed at 60 Hz in one list and 30 Hz in the other, so only 1280x720 at 60
        // is common to both and gets chosen.
        unconnected.mergeModeTable(modes(new int[] {1920, 1080, 60, 32}, new int[] {1280, 720, 60, 32}),
                modes(new int[] {1920, 1080, 30, 32}, new int[] {1280, 720, 60, 32}));
        assertArrayEquals(new int[] {1280, 720, 60, 32}, target());
    }

    @Test
    public void modeListLengthStaysInsideTheNotification() {
        // Each case is {record count byte, expected length} for a 1024-byte notification. Ten
        // records give 160 bytes. A count byte of -1 gives 0. Seventy records would need 1120
        // bytes, so the length is cut to 976, which is 61 whole records.
        int[][] cases = {{10, 160}, {-1, 0}, {70, 976}};
        for (int[] c : cases) {
            int length = ReflectionHelpers.callStaticMethod(MainActivity.class, "modeListLength",
                    ClassParameter.from(byte.class, (byte) c[0]), ClassParameter.from(int.class, 1024));
            assertEquals(c[1], length);
        }
    }

    @Test
    public void sizesArePaddedOffFullPacketsAndChecksumsSumToZero() {
        // A size that fills whole packets, such as 1024, gets one byte more, while 48 stays as it
        // is.
        assertEquals(1025, unconnected.padToBlockSize(1024));
        assertEquals(48, unconnected.padToBlockSize(48));
        // The checksum makes the bytes sum to zero: 0x10 + 0x20 = 0x30, and 0x30 + 0xD0 = 0x100,
        // whose low byte is 0. An empty array gives 0.
        assertEquals((byte) 0xD0, unconnected.checksum(new byte[] {0x10, 0x20}));
        assertEquals(0, unconnected.checksum(new byte[0]));
    }

    @Test
    public void withoutAConnectionNothingIsSent() {
        assertEquals(-1, unconnected.readSrom(Constants.CharCodes.bulkSromAccessCode, 0, new byte[16], 16));
        assertEquals(-1, unconnected.writeSromBlock(Constants.CharCodes.bulkSromAccessCode, 0, new byte[16], 16));
        assertEquals(-1, unconnected.writeSromChunked(Constants.CharCodes.bulkSromAccessCode, 0, new byte[16], 16));
        assertEquals(-1, unconnected.sendBulkBuffer(Constants.CharCodes.frameBulkCode, 1, new byte[16]));
    }

    @Test
    public void sromAnswersOnBulkInAreCheckedForSignatureAndResult() {
        new Host();
        Adapter adapter = new Adapter(1896);
        adapter.bulkIn = true;
        Adapter.current = adapter;
        // The stub adapter's device is opened through the application's UsbManager, so the
        // transfer below runs against the stub's SROM.
        UsbDevice device = adapter.device();
        UsbManager manager = (UsbManager) org.robolectric.RuntimeEnvironment.getApplication().getSystemService(Context.USB_SERVICE);
        UsbDeviceConnection connection = manager.openDevice(device);
        UsbInterface intf = device.getInterface(0);
        // The constructor takes interface endpoints 3, 0, 1 and 2 in that order.
        SmiDataTransfer transfer = new SmiDataTransfer(connection, intf.getEndpoint(3), intf.getEndpoint(0),
                intf.getEndpoint(1), intf.getEndpoint(2), null, null);
        // usbReadType is static and is set to 0 for this test. It is set back to 1 at the end.
        MainActivity.usbReadType = 0;
        int code = Constants.CharCodes.bulkSromAccessCode;
        byte[] table = new byte[256];
        assertEquals(256, transfer.readSrom(code, Adapter.TABLE, table, 256));
        assertArrayEquals(Arrays.copyOfRange(adapter.srom, Adapter.TABLE, Adapter.TABLE + 256), table);
        // A read that starts at the end of the SROM fails, and so does a 16-byte write with only 8
        // bytes left.
        assertEquals(-1, transfer.readSrom(code, adapter.srom.length, table, 256));
        assertEquals(-1, transfer.writeSromBlock(code, adapter.srom.length - 8, new byte[16], 16));
        assertEquals(-1, transfer.writeSromChunked(code, adapter.srom.length - 8, new byte[16], 16));
        // The same read that succeeded above fails once the answer carries another signature, so
        // the signature is checked on every answer.
        adapter.signature = "otherdevice!";
        assertEquals(-1, transfer.readSrom(code, Adapter.TABLE, table, 256));
        MainActivity.usbReadType = 1;
    }
}
