/*
 * Holds a message header's signature, length and payload, and converts ints to and from
 * little-endian bytes; readIntLE reverses toBytesLE with four bytes.
 */
package com.melvimex.docky;

import java.io.Serializable;

class SmiHeader implements Serializable {
    String signature = "smifalconsta";
    int length;
    SmiPayload payload = new SmiPayload();

    public static int readIntLE(byte[] bs, int offset) {
        // Masking with 0xff stops negative bytes from sign-extending; bytes 78 56 34 12 (hex) give
        // 0x12345678.
        return (bs[offset + 3] & 0xff) << 24 | (bs[offset + 2] & 0xff) << 16 | (bs[offset + 1] & 0xff) << 8 | bs[offset + 0] & 0xff;
    }

    public static byte[] toBytesLE(int value, int numOfBytes) {

        byte[] array = new byte[numOfBytes];

        // Lowest byte first: 300 (0x12C) with 4 bytes gives 2C 01 00 00.
        for (int i = 0; i < numOfBytes; i++)
            array[i] = (byte) ((value >> (8 * i)) & 0xFF);

        return array;
    }

    // 48-byte header: 12-byte signature, then the length as 4 little-endian bytes; the rest stays zero.
    public byte[] toByteArray() {
        byte[] header = new byte[48];
        byte[] byteSign = new byte[12];
        System.arraycopy(signature.getBytes(), 0, byteSign, 0, signature.length());

        byte[] lengthBytes = toBytesLE(length, 4);

        System.arraycopy(byteSign, 0, header, 0, byteSign.length);
        System.arraycopy(lengthBytes, 0, header, byteSign.length, lengthBytes.length);

        return header;
    }
}
