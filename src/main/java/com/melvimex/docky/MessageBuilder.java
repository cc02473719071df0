/*
 * Builds a mode command: buildMessage fills a new SmiPayload's header, command code and display
 * fields, then writes the header length, which is 0, into the first four bytes of payload.data
 * using writeBigEndian.
 */
package com.melvimex.docky;

public class MessageBuilder {
    public SmiPayload buildMessage(int modeCode) { //Mode Command
        SmiPayload payload = new SmiPayload();

        payload.message.header.length = 0;
        payload.message.header.level = Constants.Levels.levelA;
        payload.message.header.state = Constants.States.stateF;
        payload.message.header.mode = modeCode;

        payload.message.code = Constants.CharCodes.monitorModeCode;

        payload.message.display.index = 0;
        payload.message.display.type = 0;
        payload.message.display.type = 2;
        payload.message.display.rect.top = 0x00000300;
        payload.message.display.rect.left = 0x00000400;

        payload.message.display.rect.right = 0x00000020;
        payload.message.display.rect.bottom = 0x0000003C;

        payload.message.display.format = 2;

        writeBigEndian(payload.message.header.length, 4, payload.data, 0);

        return payload;
    }

    public void writeBigEndian(int value, int size, byte[] data, int offset) {
        // Avoid a crash.
        if (data == null) return;

        // Byte i, counted from the least significant one, goes to position size - i - 1.
        for (int i = 0; i < size; i++) {
            // For value 0x0A0B0C0D, size 4 and offset 0, this writes 0x0A, 0x0B, 0x0C, 0x0D to
            // data[0] through data[3]; offset + size must not exceed data.length, or the write
            // throws ArrayIndexOutOfBoundsException.
            data[size - i - 1 + offset] = (byte) (value >> i * 8 & 0xFF);
        }
    }
}
