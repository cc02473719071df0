/*
 * Calls TjCompress's two JPEG entry points on a generated RGBA picture and decodes the output with
 * ImageIO to check its size and colours. decode also checks that param[0] holds the length of the
 * returned JPEG. Each case runs on both a direct buffer and a heap buffer. picture leaves the
 * position at 10, so correct colours show that rows are read from index 0, not from the position.
 * The null test covers row ranges past the buffer, a stride shorter than a row, and a read-only
 * buffer.
 */
package com.melvimex.docky;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.nio.ByteBuffer;

import javax.imageio.ImageIO;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** native-lib: RGBA rows to JPEG, whole or from a start row; null when it can't compress. */
@RunWith(RobolectricTestRunner.class)
public class NativeLibTest {
    /**
     * Each row takes 64 * 4 + 32 = 288 bytes, 32 of them padding, so a picture fills 288 * 48 =
     * 13824 bytes.
     */
    private static final int W = 64, H = 48, STRIDE = W * 4 + 32;

    /** Upper half red, lower half blue, RGBA with padding at each row's end. */
    private static ByteBuffer picture(boolean direct) {
        ByteBuffer buf = direct ? ByteBuffer.allocateDirect(STRIDE * H) : ByteBuffer.allocate(STRIDE * H);
        for (int y = 0; y < H; y++) {
            for (int x = 0; x < W; x++) {
                // Bytes 0 to 3 of a pixel are R, G, B, A. Rows 0 to 23 are (220, 40, 40) and rows
                // 24 to 47 are (40, 40, 220), always with alpha 255.
                buf.put(y * STRIDE + x * 4, (byte) (y < H / 2 ? 220 : 40));
                buf.put(y * STRIDE + x * 4 + 1, (byte) 40);
                buf.put(y * STRIDE + x * 4 + 2, (byte) (y < H / 2 ? 40 : 220));
                buf.put(y * STRIDE + x * 4 + 3, (byte) 255);
            }
        }
        buf.position(10);
        return buf;
    }

    private static BufferedImage decode(byte[] jpeg, int[] param) throws Exception {
        assertEquals(jpeg.length, param[0]);
        return ImageIO.read(new ByteArrayInputStream(jpeg));
    }

    /**
     * Checks blue, green and red in turn. diff / 8 is 0 only for differences between -7 and 7, so
     * 220 against 214 passes and 220 against 211 fails.
     */
    private static void assertNear(int expected, int rgb) {
        for (int shift = 0; shift <= 16; shift += 8) {
            int diff = ((expected >> shift) & 0xFF) - ((rgb >> shift) & 0xFF);
            assertEquals(String.format("%06X vs %06X", expected, rgb & 0xFFFFFF), 0, diff / 8);
        }
    }

    @Test
    public void wholeFrameAndLowerRowsDecodeToThePaintedColours() throws Exception {
        for (boolean direct : new boolean[] {true, false}) {
            int[] param = new int[2];
            BufferedImage whole = decode(TjCompress.compressARGB2JPEG3(picture(direct), W, STRIDE, H, param, 95), param);
            assertEquals(W, whole.getWidth());
            assertEquals(H, whole.getHeight());
            assertNear(0xDC2828, whole.getRGB(W / 2, H / 4));
            assertNear(0x2828DC, whole.getRGB(W / 2, H * 3 / 4));
            // Starting at row 32 with 16 rows, every row lies in the blue half, so row 4 of the
            // result is blue.
            BufferedImage lower = decode(TjCompress.compressJPEGbyDivision(picture(direct), 32, W, STRIDE, H - 32, param, 95), param);
            assertEquals(H - 32, lower.getHeight());
            assertNear(0x2828DC, lower.getRGB(W / 2, 4));
        }
    }

    @Test
    public void rowsBeyondTheBufferOrAShortStrideGiveNull() {
        int[] param = new int[2];
        // Passing 49 rows reads past the 48 the buffer holds, and so does start row 40 with 9
        // rows. A stride of 128 bytes is shorter than the 256 bytes a row needs.
        assertNull(TjCompress.compressARGB2JPEG3(picture(true), W, STRIDE, H + 1, param, 95));
        assertNull(TjCompress.compressJPEGbyDivision(picture(false), 40, W, STRIDE, 9, param, 95));
        assertNull(TjCompress.compressARGB2JPEG3(picture(true), W, W * 2, H, param, 95));
        assertNull(TjCompress.compressARGB2JPEG3(ByteBuffer.allocate(STRIDE * H).asReadOnlyBuffer(), W, STRIDE, H, param, 95));
    }
}
