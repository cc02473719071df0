/*
 * Checks the firmware-update path against the stub Adapter's SROM byte array. Each test sets
 * version fields on the adapter, runs a session through Host, and then inspects the SROM bytes,
 * the adapter's log and the toasts. The helpers read the image table at Adapter.TABLE by fixed
 * offsets: an entry's address at 4, its length at 12 and its checksum byte at 16. They therefore
 * depend on the layout the stub Adapter defines. The @After method quits only the host field, so
 * the BL1 case quits the extra Host it builds itself.
 */
package com.melvimex.docky;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.melvimex.docky.stubs.Adapter;
import com.melvimex.docky.stubs.Host;

import java.io.IOException;
import java.io.InputStream;
import java.util.Arrays;
import java.util.List;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Firmware update by version. */
@RunWith(RobolectricTestRunner.class)
public class FirmwareTest {
    /**
     * JUnit makes a new instance for every test method, so each test starts from a fresh Host and
     * a fresh SROM, and changes made by one test never reach another.
     */
    private final Host host = new Host();
    private final Adapter adapter = new Adapter(1896);

    @After
    public void quit() {
        host.quit();
    }

    /**
     * The try-with-resources closes the asset stream even when the read throws.
     */
    private byte[] asset(String name) throws IOException {
        try (InputStream in = host.app.getAssets().open(name)) {
            return in.readAllBytes();
        }
    }

    /**
     * Returns the int at offset field inside the table entry that sits entry bytes past
     * Adapter.TABLE. For example, entry(Adapter.FW1, 4) gives the SROM address of the FW1 image.
     */
    private int entry(int entry, int field) {
        return Adapter.getInt(adapter.srom, Adapter.TABLE + entry + field);
    }

    /** The image is at its table entry's address, and the entry holds its length and checksum. */
    private void assertImage(int entry, byte[] image) {
        // The entry's checksum byte plus every image byte must come to 0 modulo 256. Bytes are
        // added as signed values, which leaves the low 8 bits unchanged. For example, an image of
        // 0x10, 0x20 needs the checksum 0xD0, and (-48) + 16 + 32 = 0.
        int address = entry(entry, 4);
        assertArrayEquals(image, Arrays.copyOfRange(adapter.srom, address, address + image.length));
        assertEquals(image.length, entry(entry, 12));
        int sum = adapter.srom[Adapter.TABLE + entry + 16];
        for (byte b : image) {
            sum += b;
        }
        assertEquals(0, sum & 0xFF);
    }

    /**
     * Adds the 44 bytes of an info block. The low byte is 0 only when the block's own checksum
     * byte balances the rest, the same rule the image entries keep.
     */
    private int infoSum(int address) {
        int sum = 0;
        for (int i = 0; i < 44; i++) {
            sum += adapter.srom[address + i];
        }
        return sum & 0xFF;
    }

    @Test
    public void olderLayoutWritesEveryImageThenTheTableAndInfoBlocks() throws IOException {
        // Layout 1 sets the layout update flag (SessionTest shows this), so the session rewrites
        // every image, then the table, then both info blocks.
        adapter.layoutVersion = 1;
        host.startSession(adapter);
        assertEquals(Arrays.asList("Thank you", "Adapter firmware updated. Plug the adapter in again."), host.newToasts());
        assertImage(Adapter.BL0, asset("Bootloader0.bin"));
        // Both BL1 areas must hold the same Bootloader1 image. FW1 gets USBDisplay.bin, not
        // Firmware0.bin.
        assertImage(Adapter.BL1_0, asset("Bootloader1.bin"));
        assertImage(Adapter.BL1_1, asset("Bootloader1.bin"));
        assertImage(Adapter.FW0, asset("Firmware0.bin"));
        assertImage(Adapter.FW1, asset("USBDisplay.bin"));
        assertEquals((byte) 0xB1, adapter.srom[Adapter.FW_INFO + 1]);
        assertEquals(0, infoSum(Adapter.FW_INFO));
        assertEquals((byte) 0xBF, adapter.srom[Adapter.BL1_INFO + 1]);
        assertEquals(0, infoSum(Adapter.BL1_INFO));
        // the info blocks carry the table entries they describe
        assertArrayEquals(Arrays.copyOfRange(adapter.srom, Adapter.TABLE + Adapter.FW1, Adapter.TABLE + Adapter.FW1 + 20),
                Arrays.copyOfRange(adapter.srom, Adapter.FW_INFO + 4, Adapter.FW_INFO + 24));
    }

    @Test
    public void firmwareTooLargeForItsAreaFailsBeforeAnythingIsWritten() {
        adapter.layoutVersion = 1;
        // Zeroing bytes 9 and 10 lowers the int at offset 8 of the FW1 entry. This test treats
        // that int as the area's size, so the firmware no longer fits.
        adapter.srom[Adapter.TABLE + Adapter.FW1 + 9] = 0;
        adapter.srom[Adapter.TABLE + Adapter.FW1 + 10] = 0;
        host.startSession(adapter);
        assertTrue(host.newToasts().contains("Adapter firmware update failed"));
        // Two things together show the failure came before any write: the info block's first byte
        // is unchanged, and the log has no "received SROM program" line.
        assertEquals(-1, adapter.srom[Adapter.FW_INFO]);
        assertTrue(adapter.takeLog().stream().noneMatch(line -> line.startsWith("received SROM program")));
    }

    @Test
    public void olderFirmwareOrBl1WritesOnlyThatImage() throws IOException {
        // With only the firmware version older, the session writes the FW1 image at the address
        // its table entry gives.
        adapter.firmwareVersion = "v 2.0.20.0";
        host.startSession(adapter);
        byte[] firmware = asset("USBDisplay.bin");
        int address = entry(Adapter.FW1, 4);
        assertArrayEquals(firmware, Arrays.copyOfRange(adapter.srom, address, address + firmware.length));
        host.quit();

        // The BL1 half uses its own Host and Adapter, so the adapter log holds only that session's
        // messages.
        Host second = new Host();
        Adapter older = new Adapter(1896);
        older.bl1Version = "v 00.01.0003";
        second.plugAdapter(older, true);
        second.launch(false);
        List<String> heard = older.takeLog();
        assertTrue(heard.contains("received BL1-only update, 2048 bytes, written to both BL1 areas; sent BL1 update status"));
        // Only one log line may mention "update", so a BL1-only update sends no firmware or layout
        // update alongside it.
        assertEquals(1, heard.stream().filter(line -> line.contains("update")).count());
        second.quit();
    }
}
