/*
 * Drives a USB display device over bulk endpoints by packing each command into a byte packet and
 * sending it through outEndpoint. Each packet starts with the 12-byte signature from SmiHeader and
 * a 4-byte little-endian total length, then a command block at offset 16 and any payload at 48 or
 * 512. Packets longer than 16384 bytes go out in pieces of at most 16384. When
 * MainActivity.usbReadType is 0, replies are read back from inEndpoint. When it is 1, the sending
 * thread blocks on a semaphore until another thread calls releaseWait. The same builders serve
 * frames, display mode and power control, device queries and SROM access, and updateFirmware
 * chains SROM reads and writes into one update run, sharing state through MainActivity statics and
 * the static SROM tables.
 */
package com.melvimex.docky;

import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbEndpoint;
import android.hardware.usb.UsbRequest;
import android.util.Log;

import java.nio.ByteBuffer;
import java.util.Arrays;
import java.util.concurrent.Semaphore;

/**
 * Most senders lock on the instance, so only one of them builds and sends at a time. writeSrom and
 * updateFirmware take no lock themselves; updateFirmware's SROM calls each lock on their own.
 */
public class SmiDataTransfer implements CaptureCallback {
    /**
     * Each method that calls bulkTransfer itself checks this first. A null connection makes it
     * return -1, or return without sending when it returns nothing.
     */
    private UsbDeviceConnection connection;

    /**
     * Scratch buffers rebuilt on each call. modeCommandBuffer and smallCommandBuffer also survive
     * between calls: a send whose type does not ask for a rebuild resends whatever the last
     * builder left there, and sendSimpleCommand overwrites modeCommandBuffer as well.
     */
    private byte[] sromCommandBuffer ,readBuffer ,smallCommandBuffer,modeCommandBuffer,controlBuffer,versionBuffer,queryBuffer,replyBuffer;

    /**
     * Changed only through the setters below, which replace 0 with a default. The preferred size
     * goes into packet size fields; colorDepth and refreshRate go into the monitor mode block as
     * single bytes.
     */
    private int preferredWidth = 0, preferredHeight = 0, refreshRate = 0, colorDepth = 0;
    private byte transferMode = 4;

    /**
     * inEndpoint carries every reply read here, and outEndpoint takes every bulk write.
     * interruptEndpoint is only asked for its maximum packet size in sendSimpleCommand.
     */
    private UsbEndpoint inEndpoint, outEndpoint,interruptEndpoint,interruptInEndpoint;
    /**
     * Queued and waited on by sendSimpleCommand for interruptCommand. UsbRequest.queue needs the
     * request initialized on an endpoint before that call.
     */
    private UsbRequest interruptRequest;
    static long startTime = 0;
    static long lastTime = 0;
    static long elapsedTime = 0;
    /**
     * Static image of the 256-byte SROM table, shared by all instances. updateFirmware fills it
     * with 0xFF, reads it from the device, patches entries through fillSromInfo and writes it back
     * whole.
     */
    static byte[] sromData = new byte[256];
    /**
     * 64-byte update info blocks, filled from sromData entries by buildFwUpdateInfo and
     * buildBl1UpdateInfo. Before that, updateFirmware resets them to 0xFF, so untouched bytes go
     * out as 0xFF.
     */
    static byte[] fwUpdateInfo = new byte[64];
    static byte[] bl1UpdateInfo = new byte[64];
    static byte[] reservedInfo = new byte[64];
    /**
     * Image start addresses, read from the table at entry offset + 4 before any image is written.
     * Each one becomes the SROM address its image is written to.
     */
    static int bootloader1Offset0= 0;
    static int bootloader1Offset1= 0;
    static int firmware0Offset= 0;
    static int firmware1Offset= 0;

    protected static final char[] hexDigits = "0123456789ABCDEF".toCharArray();

    /**
     * Renders each byte as two uppercase hex digits plus two spaces, so the string is four times
     * the array length and ends with two spaces. Example: {0x0A, (byte) 0xFF} gives "0A  FF  ",
     * and an empty array gives an empty string.
     */
    public static String toHexString(byte[] buf) {
        char[] result = new char[buf.length * 4];  // two hex chars and two space chars per byte
        int c = 0;
        for (int i = 0; i < buf.length; ++i) {
            // Masking with 255 stops sign extension. Without it, (byte) 0xFF would shift to a
            // negative index outside hexDigits.
            int ubyte = buf[i] & 255;
            result[c++] = hexDigits[ubyte >>> 4];
            result[c++] = hexDigits[ubyte & 0xf];
            result[c++] = ' ';
            result[c++] = ' ';
        }
        return new String(result);
    }

    /**
     * Starts with no permits, so the first awaitRelease blocks until releaseWait runs. Extra
     * releases build up and let later waits return at once.
     */
    private Semaphore waitSemaphore;
    private Thread workerThread;
    /**
     * Only stores the connection, endpoints, request and thread and creates the semaphore; no USB
     * traffic happens here.
     */
    public SmiDataTransfer(UsbDeviceConnection connection, UsbEndpoint InEndpoint, UsbEndpoint OutEndpoint, UsbEndpoint interruptInEndpoint, UsbEndpoint interruptEndpoint, UsbRequest interruptRequest, Thread workerThread) {
        this.connection = connection;
        inEndpoint=InEndpoint;
        outEndpoint=OutEndpoint;
        this.interruptInEndpoint = interruptInEndpoint;
        this.interruptRequest=interruptRequest;
        this.interruptEndpoint = interruptEndpoint;
        this.workerThread=workerThread;
        this.waitSemaphore = new Semaphore(0);

    }
    /**
     * Writes little-endian fields into the in-memory SROM table: address at entry + 4 (Bootloader0
     * only), area size at + 8, length at + 12, and checksum byte at + 16. Firmware1 gets only
     * length and checksum. An unknown name, or a Bootloader1 call whose updatedLengthOffset is
     * neither flagG nor flagH, writes nothing.
     */
    private void fillSromInfo(int updatedLengthOffset,String firmwareName,int InfoOffset,int address, int areaSize, int firmwareLength, byte checksum)
    {
        // All three values are converted up front, although the Firmware cases write only size and
        // length and Firmware1 only length.
        byte[] bytesAddress = SmiHeader.toBytesLE(address, 4);
        byte[] bytesAreaSize = SmiHeader.toBytesLE(areaSize, 4);
        byte[] bytesFirmwareLength = SmiHeader.toBytesLE(firmwareLength, 4);

        logError("SMIDataTransfer", "fillSromUpdateInfo: " + firmwareName);

        // Switching on a String compares with equals, so names are case-sensitive. Any other
        // spelling falls to default and leaves sromData unchanged.
        switch (firmwareName) {
            case "Bootloader0":
                System.arraycopy(bytesAddress, 0, sromData, Sizes.offsetV + 4, 4);
                System.arraycopy(bytesAreaSize, 0, sromData, Sizes.offsetV + 8, 4);
                System.arraycopy(bytesFirmwareLength, 0, sromData, Sizes.offsetV + 12, 4);
                sromData[Sizes.offsetV + 16] = checksum;
                break;
            case "Bootloader1":
               // Bootloader1 has two table entries, one per stored copy. updateFirmware fills the
               // flagG entry before writing the first copy and the flagH entry before the second.
               if (updatedLengthOffset==Sizes.flagG)
               {
                   System.arraycopy(bytesAreaSize, 0, sromData, Sizes.offsetW + 8, 4);
                   System.arraycopy(bytesFirmwareLength, 0, sromData, Sizes.offsetW + 12, 4);
                   sromData[Sizes.offsetW + 16] = checksum;
               }
               else if (updatedLengthOffset==Sizes.flagH)
               {
                   System.arraycopy(bytesAreaSize, 0, sromData, Sizes.offsetX + 8, 4);
                   System.arraycopy(bytesFirmwareLength, 0, sromData, Sizes.offsetX + 12, 4);
                   sromData[Sizes.offsetX + 16] = checksum;
               }
                break;
            case "Firmware0":
                System.arraycopy(bytesAreaSize, 0, sromData, Sizes.offsetZ + 8, 4);
                System.arraycopy(bytesFirmwareLength, 0, sromData, Sizes.offsetZ + 12, 4);
                sromData[Sizes.offsetZ + 16] = checksum;
                break;
            case "Firmware1":
                // The Firmware1 area size at + 8 keeps the value read from the device.
                // updateFirmware checks the Firmware1 image against that size before writing
                // anything.
                System.arraycopy(bytesFirmwareLength, 0, sromData, Sizes.sizeA + 12, 4);
                sromData[Sizes.sizeA + 16] = checksum;
                break;

            default:
                break;
        }
    }

    /**
     * Every message, progress lines and hex dumps included, is written at error level under the
     * given tag.
     */
    private void logError(String tag, String message) {
        Log.e(tag, message);
    }

    /**
     * Packs two 20-byte sromData entries, from Sizes.sizeA and Sizes.sizeB, into bytes 4..23 and
     * 24..43. fwUpdateCode goes in byte 1 and a checksum in byte 0. Bytes 2, 3 and 44..63 keep
     * their earlier contents, 0xFF after updateFirmware's fill. It must run after the Firmware1
     * entry is patched, so the copy carries the new length and checksum.
     */
    private void buildFwUpdateInfo() {
        logError("SMIDataTransfer", "fillSromUpdateInfo");
        fwUpdateInfo[1] = (byte)Constants.CharCodes.fwUpdateCode;

        System.arraycopy(sromData, Sizes.sizeA, fwUpdateInfo, 4, 20);
        System.arraycopy(sromData, Sizes.sizeB, fwUpdateInfo, 24, 20);

        // The 43 bytes are indices 1..43, from the code byte through the end of the second entry.
        byte[] bytesInfo=new byte[43];
        System.arraycopy(fwUpdateInfo, 1, bytesInfo, 0, bytesInfo.length);

        // The checksum makes bytes 0..43 add up to zero modulo 256. If bytes 1..43 sum to 0x30,
        // byte 0 becomes 0xD0.
        fwUpdateInfo[0] = checksum(bytesInfo);
    }
    /**
     * Same layout as buildFwUpdateInfo, filled from the entries at Sizes.offsetX and
     * Sizes.offsetY, with bl1UpdateCode in byte 1. updateFirmware calls it right after the flagH
     * Bootloader1 entry is patched, so the offsetX entry already holds the new size, length and
     * checksum.
     */
    private void buildBl1UpdateInfo() {
        logError("SMIDataTransfer", "fillSromUpdateBL1Info");
        bl1UpdateInfo[1] = (byte) Constants.CharCodes.bl1UpdateCode;
        System.arraycopy(sromData, Sizes.offsetX, bl1UpdateInfo, 4, 20);
        System.arraycopy(sromData,Sizes.offsetY, bl1UpdateInfo, 24, 20);

        byte[] bytesInfo=new byte[43];
        System.arraycopy(bl1UpdateInfo, 1, bytesInfo, 0, bytesInfo.length);

        bl1UpdateInfo[0] = checksum(bytesInfo);
    }


    /**
     * Builds a fresh packet only when type is frameModeCode: the 16-byte header, a 27-byte command
     * block at 16, and data from 48. Any other type resends the current modeCommandBuffer. Returns
     * the count from the last bulk piece, or -1 with no connection.
     */
    public int sendCommandWithData(int type, int x, int y, int width, int height, int frameIndex, byte[] data, byte command,byte operate) {
        synchronized (this) {
            if (connection == null) {
                return -1;
            }

            if (type == Constants.CharCodes.frameModeCode) {
                SmiHeader operationPayload = new SmiHeader();
                // Example: 464 data bytes plus 48 make 512, which padToBlockSize grows to 513, so
                // the packet ends with one zero byte.
                operationPayload.length = padToBlockSize(data.length + 16 + 32);
                byte[] cmdLengthBytes = SmiHeader.toBytesLE( operationPayload.length, 4);
                byte[] frameIndexBytes = SmiHeader.toBytesLE(frameIndex, 4);

                modeCommandBuffer = new byte[operationPayload.length];
                // signature.getBytes() must yield at least 12 bytes, or the copy throws. Only the
                // first 12 are used, here and in every reply check below.
                System.arraycopy(operationPayload.signature.getBytes(), 0, modeCommandBuffer, 0, 12);
                System.arraycopy(cmdLengthBytes, 0, modeCommandBuffer, 12, cmdLengthBytes.length);

                byte[] widthBytes = SmiHeader.toBytesLE(width, 4);
                byte[] heightBytes = SmiHeader.toBytesLE(height, 4);
                byte[] payloadBytes = SmiHeader.toBytesLE(data.length, 4);
                // Uses preferredWidth, not the width argument. With preferredWidth 1280 the value
                // is 5120, stored as 0x00, 0x14 once cut to two bytes.
                byte[] widthOffsetBytes = SmiHeader.toBytesLE(preferredWidth * 4, 4);
                byte[] xBytes = SmiHeader.toBytesLE(x, 4);
                byte[] yBytes = SmiHeader.toBytesLE(y, 4);
                // The buffer is at least data.length + 48 bytes long, so the payload always fits
                // behind the 48-byte header.
                System.arraycopy(data, 0, modeCommandBuffer, 48, data.length);

                // Byte 3 gets command and bytes 6..9 frameIndex, overwriting the preset 1 at byte
                // 6. Bytes 22..25 get the full data length, and byte 26 gets operate in place of
                // 0x11. Bytes 4, 5 and 10 keep their presets, and byte 19 stays 0.
                byte[] userData = {2, 0, 0, 0, 4, 1, 1, 0, 0, 0, (byte) 0xE0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0x11};
                userData[3] = command;
                System.arraycopy(frameIndexBytes, 0, userData, 6, frameIndexBytes.length);
                // The x, y, width and height keep only their low two bytes,
                // little-endian.
                System.arraycopy(xBytes, 0, userData, 11, 2);
                System.arraycopy(yBytes, 0, userData, 13, 2);
                System.arraycopy(widthBytes, 0, userData, 15, 2);
                System.arraycopy(heightBytes, 0, userData, 17, 2);
                System.arraycopy(widthOffsetBytes, 0, userData, 20, 2);
                System.arraycopy(payloadBytes, 0, userData, 22, payloadBytes.length);
                userData[26] = operate;
                System.arraycopy(userData, 0, modeCommandBuffer, 16, userData.length);

            }

            // If type is not frameModeCode, the buffer built by the previous mode command is sent
            // again. Before any such build the buffer is null and this throws.
            int length_modeCommandBuffer=modeCommandBuffer.length;
            int transferredBytes =0;
            // Example: a 40000-byte packet goes out as 16384, 16384 and 7232 bytes. Only the last
            // piece's count is kept, so transferredBytes reflects the tail, not the whole packet.
            if (length_modeCommandBuffer >16384) {
                int j=0;
                while(length_modeCommandBuffer>16384)
                {
                    // This bulkTransfer overload takes a start offset, so each piece is sent
                    // straight from position j without copying. The timeout is 1000 ms here and
                    // 3000 ms in the other senders.
                    connection.bulkTransfer(outEndpoint, modeCommandBuffer, j, 16384, 1000); // 传输第一部分命令数据
                    length_modeCommandBuffer-=16384;
                    j+=16384;
                }
                transferredBytes = connection.bulkTransfer(outEndpoint, modeCommandBuffer,j, length_modeCommandBuffer, 1000); // 传输最后一部分命令数据
            }
            else
            {
                transferredBytes = connection.bulkTransfer(outEndpoint, modeCommandBuffer, 0, length_modeCommandBuffer, 1000);
            }


            // With both monitors on, sessionState advances only for command 0xB0 with operate
            // 0x22. Otherwise any operate 0x22 advances it. A failed send never does, and both
            // early returns give the same count as the final return.
            if (transferredBytes > 0) {
                 if ((MainActivity.primaryMonitorOn && MainActivity.secondaryMonitorOn )) {
                    if (command == (byte)0xB0 && operate==0x22) {

                        MainActivity.sessionState++;
                        return transferredBytes;
                    }
                } else {
                    if (operate == 0x22) {
                        MainActivity.sessionState++;
                        return transferredBytes;
                    }
                }

            }
            return transferredBytes;
        }
    }


    /**
     * Builds a new packet only when t is frameBulkCode: msg goes at offset 512, after a 26-byte
     * block at 16. Any other t resends the previous smallCommandBuffer, which throws if none has
     * been built yet. Example: a 1000-byte msg makes 1512 bytes, not a multiple of 512, so the
     * packet stays 1512 long.
     */
    public int sendBulkBuffer(int t, int frameIndex, byte[] msg) {
        synchronized (this) {
            if (connection == null) {
                return -1;
            }

            if (t == Constants.CharCodes.frameBulkCode) {
                SmiHeader operationPayload = new SmiHeader();
                operationPayload.length = padToBlockSize(msg.length + 512);

                byte[] cmdLengthBytes = SmiHeader.toBytesLE(operationPayload.length, 4);
                byte[] frameIndexBytes = SmiHeader.toBytesLE(frameIndex, 4);

                smallCommandBuffer = new byte[operationPayload.length];
                System.arraycopy(operationPayload.signature.getBytes(), 0, smallCommandBuffer, 0, 12);
                System.arraycopy(cmdLengthBytes, 0, smallCommandBuffer, 12, cmdLengthBytes.length);


                // The size fields come from the preferred size set through the setters, not from
                // msg. Each keeps only two bytes.
                byte[] widthBytes = SmiHeader.toBytesLE(preferredWidth, 4);
                byte[] heightBytes = SmiHeader.toBytesLE(preferredHeight, 4);
                byte[] payloadBytes = SmiHeader.toBytesLE(msg.length, 4);
                byte[] widthOffsetBytes = SmiHeader.toBytesLE(preferredWidth * 4, 4);

                System.arraycopy(msg, 0, smallCommandBuffer, 512, msg.length);


                byte[] userData = {3, 0, 0, (byte) 0xA0, 1, 1, 1, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0};
                System.arraycopy(frameIndexBytes, 0, userData, 6, frameIndexBytes.length);
                System.arraycopy(widthBytes, 0, userData, 19, 2);
                System.arraycopy(heightBytes, 0, userData, 21, 2);
                System.arraycopy(widthOffsetBytes, 0, userData, 24, 2);
                // Bytes 10..13 carry msg.length. frameIndex goes in 6..9, width in 19..20, height in
                // 21..22, and preferredWidth * 4 in 24..25.
                System.arraycopy(payloadBytes, 0, userData, 10, payloadBytes.length);


                System.arraycopy(userData, 0, smallCommandBuffer, 16, userData.length);

            }

            // Same 16384-byte splitting as the other senders, with a 3000 ms timeout per piece.
            int length_command=smallCommandBuffer.length;
            int transferredBytes =0;
            if (length_command >16384) {
                int j=0;
                while(length_command>16384)
                {
                    connection.bulkTransfer(outEndpoint, smallCommandBuffer, j, 16384, 3000); // 传输第一部分命令数据
                    length_command-=16384;
                    j+=16384;
                }
                transferredBytes = connection.bulkTransfer(outEndpoint, smallCommandBuffer,j, length_command, 3000); // 传输最后一部分命令数据
            }
            else {
                transferredBytes = connection.bulkTransfer(outEndpoint, smallCommandBuffer, 0, length_command, 3000);
            }


            // Every successful send advances sessionState here, with no monitor-flag check. A
            // failure is logged, and its count, zero or negative, is returned.
            if (transferredBytes > 0) {

                MainActivity.sessionState++;
            } else {
                logError("SMIDataTransfer", ">>>>>>>Transfer Failed<<<<<<<: ");
            }
            return transferredBytes;
        }
}

    /**
     * Same layout as sendCommandWithData, but operate goes in byte 3, the x and y
     * slots keep their preset values, and byte 26 stays 0x11.
     */
    public int sendCommandWithByte(int t, int frameIndex, byte[] msg, byte operate) {
        synchronized (this) {
            if (connection == null) {
                return -1;
            }

            if (t == Constants.CharCodes.frameModeCode) {
                SmiHeader operationPayload = new SmiHeader();
                // Same sizing as sendCommandWithData: the message length plus 48, then padded.
                operationPayload.length = padToBlockSize(msg.length + 16 + 32);

                byte[] cmdLengthBytes = SmiHeader.toBytesLE(operationPayload.length, 4);
                byte[] frameIndexBytes = SmiHeader.toBytesLE(frameIndex, 4);

                modeCommandBuffer = new byte[operationPayload.length];
                System.arraycopy(operationPayload.signature.getBytes(), 0, modeCommandBuffer, 0, 12);
                System.arraycopy(cmdLengthBytes, 0, modeCommandBuffer, 12, cmdLengthBytes.length);


                // Width and height come from the preferred size, so there are no size arguments
                // here.
                byte[] widthBytes = SmiHeader.toBytesLE(preferredWidth, 4);
                byte[] heightBytes = SmiHeader.toBytesLE(preferredHeight, 4);
                byte[] payloadBytes = SmiHeader.toBytesLE(msg.length, 4);
                byte[] widthOffsetBytes = SmiHeader.toBytesLE(preferredWidth * 4, 4);

                System.arraycopy(msg, 0, modeCommandBuffer, 48, msg.length);


                byte[] userData = {2, 0, 0, 0, 4, 1, 1, 0, 0, 0, (byte) 0xE0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0x11};
                // operate lands where sendCommandWithData puts command. Byte 26 keeps its preset
                // because nothing else is written there.
                userData[3] = operate;
                System.arraycopy(frameIndexBytes, 0, userData, 6, frameIndexBytes.length);
                System.arraycopy(widthBytes, 0, userData, 15, 2);
                System.arraycopy(heightBytes, 0, userData, 17, 2);
                System.arraycopy(widthOffsetBytes, 0, userData, 20, 2);
                System.arraycopy(payloadBytes, 0, userData, 22, payloadBytes.length);


                System.arraycopy(userData, 0, modeCommandBuffer, 16, userData.length);

            }

            int length_modeCommandBuffer=modeCommandBuffer.length;
            int transferredBytes =0;
            if (length_modeCommandBuffer >16384) {
                int j=0;
                while(length_modeCommandBuffer>16384)
                {
                    connection.bulkTransfer(outEndpoint, modeCommandBuffer, j, 16384, 3000); // 传输第一部分命令数据
                    length_modeCommandBuffer-=16384;
                    j+=16384;
                }
                transferredBytes = connection.bulkTransfer(outEndpoint, modeCommandBuffer,j, length_modeCommandBuffer, 3000); // 传输最后一部分命令数据
            }
            else {
                transferredBytes = connection.bulkTransfer(outEndpoint, modeCommandBuffer, 0, length_modeCommandBuffer, 3000);
            }


            // With both monitors on, sessionState advances only for operate 0xB0. With either off,
            // every successful send advances it.
            if (transferredBytes > 0) {
                if ((MainActivity.primaryMonitorOn && MainActivity.secondaryMonitorOn )) {
                    if (operate == (byte)0xB0 ) {
                        MainActivity.sessionState++;
                        return transferredBytes;
                    }
                } else {

                    MainActivity.sessionState++;
                    return transferredBytes;

                }

            }
            return transferredBytes;
        }
    }

    /**
     * Reads dataLength bytes from SROM at address into messageByte. With usbReadType 0 the reply is
     * read, checked and copied here, and dataLength is returned. With usbReadType 1 the call blocks
     * until releaseWait and returns 1 without touching messageByte. Any other t, or a failed send,
     * returns -1.
     */
    public int readSrom(int t, int address, byte[] messageByte,int dataLength) {
        synchronized (this) {
            if (connection == null) {
                return -1;
            }

            if (t == Constants.CharCodes.bulkSromAccessCode) {
                SmiHeader operationPayload = new SmiHeader();
                // The reply carries a 48-byte header before the data, so it is read as dataLength + 48
                // bytes, unpadded even though the request is padded. Example: dataLength 256 reads 304
                // bytes and copies bytes 48..303.
                int replyLength = dataLength + 48;
                operationPayload.length = padToBlockSize(replyLength);
                // The request carries no data, yet its size follows the reply length. With
                // dataLength 256 it is 304 bytes.
                sromCommandBuffer = new byte[operationPayload.length];

                byte[] cmdLengthBytes = SmiHeader.toBytesLE(operationPayload.length, 4);

                byte[] cmdOffsetBytes = SmiHeader.toBytesLE(address, 4);
                byte[] cmdBytes = SmiHeader.toBytesLE(dataLength, 4);
                System.arraycopy(operationPayload.signature.getBytes(), 0, sromCommandBuffer, 0, 12);
                System.arraycopy(cmdLengthBytes, 0, sromCommandBuffer, 12, cmdLengthBytes.length);


                // Byte 5 is 1 here and 2 in the SROM write methods. Bytes 6..9 take the address
                // and 10..13 the length, both little-endian, and byte 14 stays 0xFF.
                byte[] userData = {6, 0, 0, 0, (byte) Constants.CharCodes.bulkSromAccessCode, 1, 0, 0, 0, 0, 0, 0, 0, 0, (byte) 0xFF};
                System.arraycopy(cmdOffsetBytes, 0, userData, 6, cmdOffsetBytes.length);
                System.arraycopy(cmdBytes, 0, userData, 10, cmdBytes.length);

                System.arraycopy(userData, 0, sromCommandBuffer, 16, userData.length);

                int length_sromCommandBuffer=sromCommandBuffer.length;
                int transferredBytes =0;
                // Same 16384-byte splitting as the other senders, though a read request rarely
                // grows that large.
                if (length_sromCommandBuffer >16384) {
                    int j=0;
                    while(length_sromCommandBuffer>16384)
                    {
                        connection.bulkTransfer(outEndpoint, sromCommandBuffer, j, 16384, 3000); // 传输第一部分命令数据
                        length_sromCommandBuffer-=16384;
                        j+=16384;
                    }
                    transferredBytes = connection.bulkTransfer(outEndpoint, sromCommandBuffer,j, length_sromCommandBuffer, 3000); // 传输最后一部分命令数据
                }
                else {
                    transferredBytes = connection.bulkTransfer(outEndpoint, sromCommandBuffer, 0, length_sromCommandBuffer, 3000);
                }

                if (transferredBytes > 0) {
                    // With usbReadType 1 the reply is not read here. messageByte stays as it was,
                    // and the 1 returned only means the request went out and a release arrived.
                    if (MainActivity.usbReadType== 1) {
                        if (t==Constants.CharCodes.bulkSromAccessCode)
                        {
                            awaitRelease();
                        }
                        return 1;
                    }
                    else if (MainActivity.usbReadType== 0)
                    {
                        replyBuffer = new byte[replyLength];
                        // This read's count is not checked; the signature test and result byte
                        // below decide success. Bytes that never arrive stay zero, so a missing
                        // reply fails the signature test.
                        connection.bulkTransfer(inEndpoint, replyBuffer, replyLength, 3000);

                        byte[] falconStaFlag = new byte[12];
                        System.arraycopy(replyBuffer, 0, falconStaFlag, 0, 12);

                        if (Arrays.equals(falconStaFlag, operationPayload.signature.getBytes())) {
                            // ucOperateResult 1: data exchange succeeded
                            if (replyBuffer[30] == 1) {
                                // messageByte must hold at least dataLength bytes, or the copy
                                // throws.
                                System.arraycopy(replyBuffer, 48, messageByte, 0, dataLength);
                                logError("SMIDataTransfer", toHexString(messageByte));

                                return dataLength;
                            } else {
                                logError("SMIDataTransfer", ">>>>>>>SROM read Failed<<<<<<<: ");
                                return -1;
                            }
                        } else {
                            return -1;
                        }
                    }
                    // A usbReadType other than 0 or 1 returns the request's byte count without
                    // reading a reply.
                    return transferredBytes;
                } else {
                    logError("SMIDataTransfer", ">>>>>>>Transfer Failed<<<<<<<: ");
                    return -1;
                }
            } else {
                logError("SMIDataTransfer", ">>>>>>>data type error<<<<<<<: ");
                return -1;
            }
        }
    }
    /**
     * Returns 0 whether or not the transfer succeeded; failure shows only in the log. messageByte
     * must not be longer than dataLength, plus one when padding adds a byte, or the copy throws.
     */
    public int writeSrom(int t, byte[] messageByte, int dataLength) {
        if (connection == null) { // 检查 connection 是否为 null
            return -1;
        }

        // Both update codes build the same packet and differ only in the code byte at 4.
        if (t == Constants.CharCodes.fwUpdateCode) {
            SmiHeader operationPayload = new SmiHeader();
            operationPayload.length = padToBlockSize(dataLength+ 48);

            sromCommandBuffer = new byte[operationPayload.length];

            byte[] dataLengthBytes = SmiHeader.toBytesLE(dataLength, 4);
            byte[] cmdLengthBytes = SmiHeader.toBytesLE(operationPayload.length, 4);


            System.arraycopy(operationPayload.signature.getBytes(), 0, sromCommandBuffer, 0, 12);
            System.arraycopy(cmdLengthBytes, 0, sromCommandBuffer, 12, cmdLengthBytes.length);


            // This 9-byte block holds the code at byte 4 and the data length at 5..8. No SROM
            // address is sent, unlike the bulkSromAccessCode writes.
            byte[] userData = {6, 0, 0, 0, (byte) Constants.CharCodes.fwUpdateCode, 0, 0, 0, 0};
            System.arraycopy(dataLengthBytes, 0, userData, 5, dataLengthBytes.length);


            System.arraycopy(userData, 0, sromCommandBuffer, 16, userData.length);
            System.arraycopy(messageByte, 0, sromCommandBuffer, 48, messageByte.length);
            int length = sromCommandBuffer.length;
            int transferredBytes = 0;
            if (length > 16384) {
                int j=0;
                while(length>16384)
                {
                    connection.bulkTransfer(outEndpoint, sromCommandBuffer, j, 16384, 3000); // 传输第一部分命令数据
                    length-=16384;
                    j+=16384;
                }
                transferredBytes = connection.bulkTransfer(outEndpoint, sromCommandBuffer,j, length, 3000); // 传输最后一部分命令数据
            }
            else {
                transferredBytes = connection.bulkTransfer(outEndpoint, sromCommandBuffer, 0, length, 3000);
            }
            if (transferredBytes > 0) {
                // The logged size is the whole padded packet, not the count of the last piece.
                logError("SMIDataTransfer", ">>>>>>>Transfer Done<<<<<<<: " + sromCommandBuffer.length);
            } else {
                logError("SMIDataTransfer", ">>>>>>>Transfer Failed<<<<<<<: ");
            }
            return 0;
        }


        else if (t == Constants.CharCodes.bl1UpdateCode) {
            SmiHeader operationPayload = new SmiHeader();
            operationPayload.length = padToBlockSize(dataLength+ 48);

            sromCommandBuffer = new byte[operationPayload.length];

            byte[] dataLengthBytes = SmiHeader.toBytesLE(dataLength, 4);
            byte[] cmdLengthBytes = SmiHeader.toBytesLE(operationPayload.length, 4);


            System.arraycopy(operationPayload.signature.getBytes(), 0, sromCommandBuffer, 0, 12);
            System.arraycopy(cmdLengthBytes, 0, sromCommandBuffer, 12, cmdLengthBytes.length);


            byte[] userData = {6, 0, 0, 0, (byte) Constants.CharCodes.bl1UpdateCode, 0, 0, 0, 0};
            System.arraycopy(dataLengthBytes, 0, userData, 5, dataLengthBytes.length);


            System.arraycopy(userData, 0, sromCommandBuffer, 16, userData.length);
            System.arraycopy(messageByte, 0, sromCommandBuffer, 48, messageByte.length);
            int length = sromCommandBuffer.length;
            int transferredBytes = 0;
            if (length > 16384) {
                int j=0;
                while(length>16384)
                {
                    connection.bulkTransfer(outEndpoint, sromCommandBuffer, j, 16384, 3000); // 传输第一部分命令数据
                    length-=16384;
                    j+=16384;
                }
                transferredBytes = connection.bulkTransfer(outEndpoint, sromCommandBuffer,j, length, 3000); // 传输最后一部分命令数据
            }
            else {
                transferredBytes = connection.bulkTransfer(outEndpoint, sromCommandBuffer, 0, length, 3000);
            }

            if (transferredBytes > 0) {
                logError("SMIDataTransfer", ">>>>>>>Transfer Done<<<<<<<: " + sromCommandBuffer.length);
            } else {
                logError("SMIDataTransfer", ">>>>>>>Transfer Failed<<<<<<<: ");
            }
            return 0;
        }

        return 0; // Default return 0 for unhandled command type
    }

    /**
     * Blocks until releaseWait supplies a permit. If the wait is interrupted, the exception is
     * printed and the method returns without a permit, so the caller carries on as if released and
     * the thread's interrupt flag is left cleared.
     */
    public void awaitRelease() {
        try {
            waitSemaphore.acquire();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public void setPreferredWidth(int preferredWidth) {
        // 0 means unset and falls back to MainActivity.screenWidth.
        this.preferredWidth = (preferredWidth == 0) ? MainActivity.screenWidth : preferredWidth;
    }

    public void setPreferredHeight(int preferredHeight) {
        // 0 means unset and falls back to MainActivity.screenHeight.
        this.preferredHeight = (preferredHeight == 0) ? MainActivity.screenHeight : preferredHeight;
    }

    /**
     * Sends a 48-byte query with the query bytes at 0x10. With usbReadType 1, only heartbeatOnCode
     * and queryVersionCode wait for a release. With 0, every query except setUsbSpeedCode reads a
     * 48-byte reply, but only a version reply is acted on.
     */
    public void queryDevice(int t,SmiPayload cmdData,int mode){
        synchronized (this) {
            if (connection == null) {
                return;
            }

            SmiHeader operationPayload = new SmiHeader();
            // 48 is not a multiple of 512, so padding leaves it at 48.
            operationPayload.length = padToBlockSize(48);

            operationPayload.payload =cmdData;

            queryBuffer = new byte[operationPayload.length];

            // The array allocated just above is replaced by toByteArray's result, so queryBuffer's
            // size is whatever the serialized header returns. It must reach 0x10 plus the query
            // block length, or the copy below throws.
            queryBuffer = operationPayload.toByteArray();

            byte[] cmdOffsetBytes = SmiHeader.toBytesLE(preferredWidth, 2);
            byte[] cmdLengthBytes = SmiHeader.toBytesLE(preferredHeight, 2);

            byte[] queryData = null;
            if (t == Constants.CharCodes.setPowerStatusCode) {
                // Each block starts 0x06, 0, 0, 0, with the code at byte 4 and, for all but the
                // heartbeat, an argument byte at 5.
                queryData = new byte[]{0x06,0x00,0x00,0x00,(byte) Constants.CharCodes.setPowerStatusCode,0x01};
            } else if (t == Constants.CharCodes.setUsbSpeedCode) {
                queryData = new byte[]{0x06,0x00,0x00,0x00,(byte) Constants.CharCodes.setUsbSpeedCode,0x00};
            } else if (t == Constants.CharCodes.queryVersionCode) {
                queryData = new byte[]{6, 0, 0, 0, (byte) Constants.CharCodes.queryVersionCode, 1, 0, 0, 1, 49, 79, -102, -4, 127, 0, 0, 32, 79, -15, 58, -52, 1,
                        0, 0, 96, 79, -15, -64};
                // mode keeps only its low byte.
                queryData[5] = (byte) mode;
            } else if (t == Constants.CharCodes.zeroFrameIndexCode) {
                queryData = new byte[]{0x06,0x00,0x00,0x00,(byte) Constants.CharCodes.zeroFrameIndexCode,0x00};
            } else if (t == Constants.CharCodes.setAudioVolumeCode) {
                queryData = new byte[]{0x06,0x00,0x00,0x00,(byte) Constants.CharCodes.setAudioVolumeCode,0x01};
            } else if (t == Constants.CharCodes.startStreamCode) {
                queryData = new byte[]{0x06,0x00,0x00,0x00,(byte) Constants.CharCodes.startStreamCode,0x01};
            } else if (t == Constants.CharCodes.heartbeatOnCode) {
                // The heartbeat block stops after the code, with no argument byte.
                queryData = new byte[]{0x06,0x00,0x00,0x00,(byte) Constants.CharCodes.heartbeatOnCode};
            }
            // An unlisted t still sends the serialized header, just with no query block written
            // over it.
            if (queryData != null) {
                System.arraycopy(queryData, 0, queryBuffer, 0x10, queryData.length);
            }

            // The send result is not checked; the reply handling below runs whether or not the
            // packet went out.
            connection.bulkTransfer(outEndpoint, queryBuffer, queryBuffer.length, 3000);
            if (MainActivity.usbReadType == 1) {
                // With usbReadType 1, only these two queries block for a release. Every other
                // query returns right after sending.
                if (t == Constants.CharCodes.heartbeatOnCode || t == Constants.CharCodes.queryVersionCode) {
                    awaitRelease();
                }
            } else if (MainActivity.usbReadType == 0) {
                if (t == Constants.CharCodes.queryVersionCode) {
                    versionBuffer = new byte[48];
                    connection.bulkTransfer(inEndpoint, versionBuffer, 48, 3000);
                    logError("SMIDataTransfer", "QUERY_VERSION: " + toHexString(versionBuffer));
                    byte[] falconStaFlag = new byte[12];
                    System.arraycopy(versionBuffer, 0, falconStaFlag, 0, 12);
                    // A reply whose first 12 bytes differ from the signature is ignored, and no
                    // flag changes.
                    if (Arrays.equals(falconStaFlag, operationPayload.signature.getBytes())) {
                        byte replyCommand = versionBuffer[16];
                        byte versionType = versionBuffer[17];
                        if (replyCommand == t) {
                            if (versionType == Constants.Modes.firmwareVersion) {
                                byte[] versionBytes = new byte[17];
                                byte[] buildBytes = new byte[4];
                                // The version string is the 17 bytes at 19..35. The four build
                                // bytes at 27..30 lie inside that same span.
                                System.arraycopy(versionBuffer, 19, versionBytes, 0, 17);
                                System.arraycopy(versionBuffer, 27, buildBytes, 0, 4);
                                MainActivity.firmwareVersion = new String(versionBytes);
                                Integer.parseInt(new String(buildBytes));
                                logError("SMIDataTransfer", "GET_firmwareVer: " + MainActivity.firmwareVersion);
                                // An update is needed unless the device reports the bundled firmware version
                                if (MainActivity.firmwareVersion.equals("v 00.04.5700.0100")) {
                                    MainActivity.firmwareNeedsUpdate = false;
                                } else {
                                    logError("SMIDataTransfer", "latest_firmwareVer: v 00.04.5700.0100");
                                    MainActivity.firmwareNeedsUpdate = true;
                                }
                            } else if (versionType == Constants.Modes.layoutVersion) {
                                byte[] layoutBytes = new byte[4];
                                System.arraycopy(versionBuffer, 19, layoutBytes, 0, 4);
                                logError("SMIDataTransfer", "GET_LayoutVersion: " + toHexString(layoutBytes));
                                SmiHeader.readIntLE(layoutBytes, 0);
                                int latestLayoutVersion = MainActivity.latestLayoutVersion;
                                MainActivity.layoutNeedsUpdate = false;
                            }
                        }
                    }
                } else if (t != Constants.CharCodes.setUsbSpeedCode) {
                    // Other queries, except setUsbSpeedCode, also read a 48-byte reply and check
                    // its signature. No field here is set from it.
                    versionBuffer = new byte[48];
                    connection.bulkTransfer(inEndpoint, versionBuffer, 48, 3000);
                    byte[] falconStaFlag = new byte[12];
                    System.arraycopy(versionBuffer, 0, falconStaFlag, 0, 12);
                    if (Arrays.equals(falconStaFlag, operationPayload.signature.getBytes())) {
                        byte replyCommand = versionBuffer[16];
                        byte replyState = versionBuffer[17];
                    }
                }
            }
        }
}
    /**
     * Builds one control request in the 48-byte buffer at 0x10 and sends it. With usbReadType 1,
     * every listed mode waits for a release. With 0, only queryModeListCode reads a reply, which
     * then sets the preferred size.
     */
    public void sendControlCommand(int controlMode,byte monitorState,byte output) {
        synchronized (this) {
            if (connection == null) {
                return;
            }
            SmiHeader operationPayload = new SmiHeader();
            // The payload comes from MessageBuilder with argument 0, as in sendSimpleCommand. The
            // control block below is then copied over it at 0x10.
            SmiPayload cmdData = new MessageBuilder().buildMessage(0);
            operationPayload.length = padToBlockSize(48);

            operationPayload.payload =cmdData;
            controlBuffer = new byte[operationPayload.length];
            // As in queryDevice, the buffer is whatever toByteArray returns. It must be long
            // enough for the block copied in at 0x10.
            controlBuffer = operationPayload.toByteArray();
            // Two-byte little-endian preferred size. For 1280 x 720 this gives 0x00, 0x05 and
            // 0xD0, 0x02.
            byte[] cmdOffsetBytes = SmiHeader.toBytesLE(preferredWidth, 2);
            byte[] cmdLengthBytes = SmiHeader.toBytesLE(preferredHeight, 2);

            // monState is 0 for output 0x05, 0x10 when the output equals monitorStates[1],
            // and 0 otherwise. The 0x05 test wins if monitorStates[1] is also 0x05.
            int monState=0;
            if (output==0x05)
            {
                monState=0;
            }
            else if (output==MainActivity.monitorStates[1])
                monState=0x10;
            else if (output!=MainActivity.monitorStates[0])
                logError("SMIDataTransfer","TopoLogic Table is empty!");


                // The output checks above do not govern this dispatch: the last else-if covers
                // only the log call, so the mode switch runs for every output value.
                if (controlMode == Constants.CharCodes.monitorModeCode) {
                // Two 10-byte monitor slots follow the code: bytes 5..14 for monitorStates[0] and
                // 15..24 for monitorStates[1]. Byte 3 is a fixed 0x10 here rather than monState.
                byte[] controlData = new byte[]{0x06,0x00,0x00,0x10,(byte) Constants.CharCodes.monitorModeCode,0x00,0x00,0x00,0x00,0x00,0x00,0x00,0x00,0x00,0x00,0x01,0x00,0x00,0x00,0x00,0x00,0x00,0x00,0x00,0x00};

                // A non-zero monitor fills its slot: id, 0x02, width, height, then colorDepth and
                // refreshRate as one byte each. Values such as 32 and 60 fit; anything over 255
                // keeps only its low byte. A zero monitor only gets 0xFF in the slot's first byte.
                if (MainActivity.monitorStates[0]!=0)
                {
                    controlData[6]=MainActivity.monitorStates[0];
                    controlData[7]=0x02;
                    System.arraycopy(cmdOffsetBytes, 0, controlData, 8, cmdOffsetBytes.length);
                    System.arraycopy(cmdLengthBytes, 0, controlData, 10, cmdLengthBytes.length);
                    controlData[12]=(byte)colorDepth;
                    controlData[13]=(byte)refreshRate;
                }
                else
                    controlData[5]=(byte)0xff;


                if (MainActivity.monitorStates[1]!=0)
                {
                    controlData[16]=MainActivity.monitorStates[1];
                    controlData[17]=0x02;
                    System.arraycopy(cmdOffsetBytes, 0, controlData, 18, cmdOffsetBytes.length);
                    System.arraycopy(cmdLengthBytes, 0, controlData, 20, cmdLengthBytes.length);
                    controlData[22]=(byte)colorDepth;
                    controlData[23]=(byte)refreshRate;
                }
                else
                    controlData[15]=(byte)0xff;

                System.arraycopy(controlData, 0, controlBuffer, 0x10, controlData.length);
                logError("SMIDataTransfer",toHexString(controlData));
                    logError("SMIDataTransfer","CONTROL_SET_MODE: "  + preferredWidth + " x " + preferredHeight + " -- " + refreshRate + " -- " + colorDepth);

                }
            else if (controlMode ==  Constants.CharCodes.monitorTimingCode) {
                // For timing, update, video and power commands, byte 3 carries monState as worked
                // out above.
                byte[] controlData = new byte[]{0x06,0x00,0x00,0x00,(byte) Constants.CharCodes.monitorTimingCode};
                controlData[3]=(byte)monState ;
                System.arraycopy(controlData, 0, controlBuffer, 0x10, controlData.length);
            } else if (controlMode ==  Constants.CharCodes.monitorUpdateCode) {
                byte[] controlData = new byte[]{0x06,0x00,0x00,0x00,(byte) Constants.CharCodes.monitorUpdateCode};
                controlData[3]=(byte)monState ;
                System.arraycopy(controlData, 0, controlBuffer, 0x10, controlData.length);
            } else if (controlMode ==  Constants.CharCodes.monitorVideoCode) {

                // Bytes 6..9 have preset values that are then overwritten with the preferred width
                // and height.
                byte[] controlData = new byte[]{0x06,0x00,0x00,0x00,(byte) Constants.CharCodes.monitorVideoCode,0x01,(byte)0x80,0x07,0x38,0x04};
                controlData[3]=(byte)monState;
                System.arraycopy(cmdOffsetBytes, 0, controlData, 6, cmdOffsetBytes.length);
                System.arraycopy(cmdLengthBytes, 0, controlData, 8, cmdLengthBytes.length);
                System.arraycopy(controlData, 0, controlBuffer, 0x10, controlData.length);
            } else if (controlMode == Constants.CharCodes.monitorPowerCode) {
                byte[] controlData = new byte[]{ 0x06, 0x00, 0x00, 0x00, (byte) Constants.CharCodes.monitorPowerCode, 0x00, 0x00};
                controlData[3]=(byte)monState;
                // Byte 5 takes the output and byte 6 the requested monitor state.
                controlData[5]=output ;
                controlData[6]=monitorState;
                System.arraycopy(controlData, 0, controlBuffer, 0x10, controlData.length);
            } else if (controlMode == Constants.CharCodes.queryModeListCode) {

                byte[] controlData = new byte[]{ 0x06, 0x00, 0x00, 0x00,(byte) Constants.CharCodes.queryModeListCode,0x00,0x00};
                // Byte 5 names the output whose mode list is asked for.
                controlData[5] = output ;
                System.arraycopy(controlData, 0, controlBuffer, 0x10, controlData.length);

            }

           // An unlisted controlMode still sends the serialized header with no block, and does not
           // wait afterwards.
           connection.bulkTransfer(outEndpoint, controlBuffer, controlBuffer.length, 3000);
            if (MainActivity.usbReadType==1) {
                // With usbReadType 1, every listed mode blocks here until releaseWait.
                if (controlMode == Constants.CharCodes.queryModeListCode) {

                    awaitRelease();
                } else if (controlMode == Constants.CharCodes.monitorModeCode) {

                    awaitRelease();
                } else if (controlMode == Constants.CharCodes.monitorTimingCode) {
                    awaitRelease();
                } else if (controlMode == Constants.CharCodes.monitorUpdateCode) {
                    awaitRelease();
                } else if (controlMode == Constants.CharCodes.monitorVideoCode) {
                    awaitRelease();
                } else if (controlMode == Constants.CharCodes.monitorPowerCode) {
                    awaitRelease();
                }

            }
            else if (MainActivity.usbReadType == 0)
            {
                if (controlMode == Constants.CharCodes.queryModeListCode)
                {
                        // Reads up to 1024 bytes. The mode entries start after the 48-byte reply
                        // header.
                        readBuffer = new byte[1024];
                        int transferredBytes = connection.bulkTransfer(inEndpoint, readBuffer, 1024, 3000);
                        if (transferredBytes > 0) {
                            logError("SMIDataTransfer", toHexString(readBuffer));
                            byte[] falconStaFlag = new byte[12];
                            System.arraycopy(readBuffer, 0, falconStaFlag, 0, 12);

                            if (Arrays.equals(falconStaFlag, operationPayload.signature.getBytes())) {
                                byte replyCommand = readBuffer[16];
                                byte eventCode = readBuffer[17];
                                // Acts only on a reply to this same command whose event code at
                                // byte 17 is 0.
                                if (replyCommand == controlMode && eventCode == 0) {
                                    byte eventState = readBuffer[18];
                                    // data is 1024 bytes, but only 976 are copied in, so its last
                                    // 48 bytes stay zero. getPreferMode walks all 64 entries, and
                                    // an all-zero entry can never win, since 0 is never greater
                                    // than a non-negative best.
                                    byte[] data=new byte[readBuffer.length];
                                    System.arraycopy(readBuffer, 48, data, 0 , readBuffer.length-48);
                                    getPreferMode( data);
                                }

                            }
                        }
                        // This runs even when the read failed, and then checks whatever target
                        // size was already set. If either dimension is over its maximum, both are
                        // replaced and refresh rate and depth reset to 60 and 32.
                        if (MainActivity.targetWidth > MainActivity.maxWidth || MainActivity.targetHeight > MainActivity.maxHeight) {
                            MainActivity.targetWidth = MainActivity.maxWidth;
                            MainActivity.targetHeight = MainActivity.maxHeight;
                            MainActivity.refreshRate = 60;
                            MainActivity.bitsPerPixel = 32;
                        }
                        // A target of 0, as when no entry qualified, falls back to the screen size
                        // through the setters.
                        setPreferredWidth(MainActivity.targetWidth);
                        setPreferredHeight(MainActivity.targetHeight);
                }

            }
        }
    }
    /**
     * Sends a 48-byte command with its block at 16. Frame rate, width and height keep only their low
     * two bytes.
     */
    public void sendSimpleCommand(int t,int frameRate,int width ,int height,byte operate){
        synchronized (this) {
            if (connection == null) {
                return;
            }
            SmiHeader operationPayload = new SmiHeader();
            SmiPayload cmdData = new MessageBuilder().buildMessage(0);

            // 48 stays 48 after padding.
            operationPayload.length = padToBlockSize(48);

            operationPayload.payload =cmdData;
            modeCommandBuffer = new byte[operationPayload.length];
            modeCommandBuffer = operationPayload.toByteArray();
            byte[] widthBytes = SmiHeader.toBytesLE(width, 2);
            byte[] heightBytes = SmiHeader.toBytesLE(height, 2);
            byte[] frameRateBytes = SmiHeader.toBytesLE(frameRate, 2);

            if (t == Constants.CharCodes.controlVideoControl) {

                // Byte 4 holds the code and byte 5 operate. Bytes 6..7, 8..9 and 10..11 take frame
                // rate, width and height.
                byte[] commandData = {0x03,0x00,0x00,0x00,(byte) Constants.CharCodes.controlVideoControl,operate,0x00,0x00,0x00,0x00,0x00,0x00,0x00};
                System.arraycopy(frameRateBytes, 0, commandData, 6, frameRateBytes.length);
                System.arraycopy(widthBytes, 0, commandData, 8, widthBytes.length);
                System.arraycopy(heightBytes, 0, commandData, 10, heightBytes.length);
                System.arraycopy(commandData, 0, modeCommandBuffer, 16, commandData.length);
            }
            else if (t == Constants.CharCodes.videoRenderOnCode) {

                // This block has no leading header bytes, so the command code lands at byte 16 and
                // width and height at 22 and 24.
                byte[] commandData = {(byte) Constants.CharCodes.videoRenderOnCode,0x00,0x00,0x00,0x00,0x00,0x00,0x00,0x00,0x00};
                System.arraycopy(widthBytes, 0, commandData, 6, widthBytes.length);
                System.arraycopy(heightBytes, 0, commandData, 8, heightBytes.length);
                System.arraycopy(commandData, 0, modeCommandBuffer, 16, commandData.length);
            }
            else if (t == Constants.CharCodes.interruptCommand) {

                byte[] commandData = {(byte) Constants.CharCodes.interruptCommand,0x00};
                System.arraycopy(commandData, 0, modeCommandBuffer, 16, commandData.length);
            }

             // The interrupt command goes through interruptRequest instead of bulk, and only when
             // the serialized buffer is shorter than the endpoint's maximum packet size. Otherwise
             // nothing is sent.
             if (t == Constants.CharCodes.interruptCommand)
            {

                int packetSize = interruptEndpoint.getMaxPacketSize();
                ByteBuffer buffer = ByteBuffer.allocate(packetSize);
                if (modeCommandBuffer.length < packetSize)
                {
                    buffer.put(modeCommandBuffer,0, modeCommandBuffer.length);
                    interruptRequest.queue(buffer, modeCommandBuffer.length);
                    // requestWait blocks until any request queued on this connection completes. A
                    // match is logged; the outcome is not checked further.
                    if (connection.requestWait() == interruptRequest) {
                        logError("SMIDataTransfer","Get RequestWait");
                    }
                }
            }

            else{
                // Every other t, unlisted ones included, sends the buffer by bulk. An unlisted t
                // sends only the serialized header.
                connection.bulkTransfer(outEndpoint, modeCommandBuffer, modeCommandBuffer.length, 3000);
            }


        }
    }





    /**
     * Picks the best mode found in both tables and stores it in MainActivity's target fields.
     * Entries are 16 bytes: width at 0..3 and height at 4..7, little-endian, refresh rate at byte
     * 8 and bits per pixel at byte 12. Trailing bytes short of a full entry are ignored. With no
     * common entry, all four targets become 0.
     */
    public void mergeModeTable(byte[] ucEdidData, byte[] modeTable) {
        int defaultWidth = 0, defaultHeight = 0, defaultRefreshRate = 0, defaultBitsPerPixel = 0;
        int ucEdidDataCount = ucEdidData.length/16;
        int modeTableCount = modeTable.length/16;
        for (int i = 0; i < ucEdidDataCount; i++) {
            int width = SmiHeader.readIntLE(ucEdidData, i * 16 + 0);
            int height = SmiHeader.readIntLE(ucEdidData, i * 16 + 4);
            int refreshRate = ucEdidData[i * 16 + 8] & 0xFF;
            int bitsPerPixel = ucEdidData[i * 16 + 12] & 0xFF;

            for (int j = 0; j < modeTableCount; j++) {
                int width2 = SmiHeader.readIntLE(modeTable, j * 16 + 0);
                int height2 = SmiHeader.readIntLE(modeTable, j * 16 + 4);
                int refreshRate2 = modeTable[j * 16 + 8] & 0xFF;
                int bitsPerPixel2 = modeTable[j * 16 + 12] & 0xFF;

                // An entry counts only when all four fields match an entry in modeTable.
                if (width == width2 && height == height2 && refreshRate == refreshRate2 && bitsPerPixel == bitsPerPixel2) {
                    // 如果条件满足，进行替换

                    if (width > defaultWidth || height > defaultHeight) {
                        if (width * height > defaultWidth * defaultHeight) {
                            // If neither refresh rate nor depth improves, the new size is kept
                            // with the old rate and depth. Example: best 1920x1080 at 60 and 32,
                            // candidate 2560x1440 at 30 and 32: the size becomes 2560x1440, while
                            // 60 and 32 stay.
                            if (refreshRate > defaultRefreshRate || bitsPerPixel > defaultBitsPerPixel) {
                                defaultWidth = width;
                                defaultHeight = height;
                                defaultRefreshRate = refreshRate;
                                defaultBitsPerPixel = bitsPerPixel;
                            } else {
                                defaultWidth = width;
                                defaultHeight = height;
                            }
                        }
                    }
                }
            }
        }
        MainActivity.targetWidth=defaultWidth;
        MainActivity.targetHeight=defaultHeight;
        MainActivity.refreshRate=defaultRefreshRate;
        MainActivity.bitsPerPixel=defaultBitsPerPixel;
        logError("SMIDataTransfer", "mergeModeTable EDID MODE: "  + MainActivity.targetWidth + " x " + MainActivity.targetHeight + " -- " + MainActivity.refreshRate + " -- " + MainActivity.bitsPerPixel);

    }

    /**
     * Adds one permit. It takes no lock, so another thread can call it while a sender holds the
     * instance lock inside awaitRelease.
     */
    public void releaseWait()
    {
        waitSemaphore.release();
    }

    public void setColorDepth(int colorDepth) {
        // 0 means unset and becomes 32.
        this.colorDepth = (colorDepth == 0) ? 32 : colorDepth;
    }

    public void setRefreshRate(int refreshRate) {
        // 0 means unset and becomes 60.
        this.refreshRate =  (refreshRate == 0) ? 60 : refreshRate;
    }

    /**
     * Same selection as mergeModeTable, with every entry of the single table a candidate. The
     * winner, or zeros when nothing qualifies, is written to MainActivity's target fields.
     */
    public void getPreferMode(byte[] ucEdidData) {
        int defaultWidth = 0, defaultHeight = 0, defaultRefreshRate = 0, defaultBitsPerPixel = 0;
        int ucEdidDataCount = ucEdidData.length/16;

        for (int i = 0; i < ucEdidDataCount; i++)
        {
            int width = SmiHeader.readIntLE(ucEdidData, i * 16 + 0);
            int height = SmiHeader.readIntLE(ucEdidData, i * 16 + 4);
            int refreshRate = ucEdidData[i * 16 + 8] & 0xFF;
            int bitsPerPixel = ucEdidData[i * 16 + 12] & 0xFF;

            // 检查条件
            if (width > defaultWidth || height > defaultHeight) {
                // Example: starting from zero, 1280x720 at 60 wins on all counts. A later 1024x768
                // has a larger height but a smaller area, so it is skipped.
                if (width * height > defaultWidth * defaultHeight) {
                    if (refreshRate > defaultRefreshRate || bitsPerPixel > defaultBitsPerPixel) {
                        defaultWidth = width;
                        defaultHeight = height;
                        defaultRefreshRate = refreshRate;
                        defaultBitsPerPixel = bitsPerPixel;
                    } else {
                        defaultWidth = width;
                        defaultHeight = height;
                    }
                }
            }
        }

        MainActivity.targetWidth=defaultWidth;
        MainActivity.targetHeight=defaultHeight;
        MainActivity.refreshRate=defaultRefreshRate;
        MainActivity.bitsPerPixel=defaultBitsPerPixel;
        logError("SMIDataTransfer", "getPreferMode EDID MODE: "  + MainActivity.targetWidth + " x " + MainActivity.targetHeight + " -- " + MainActivity.refreshRate + " -- " + MainActivity.bitsPerPixel);

    }

    /**
     * Adds the bytes with wraparound and returns the sum's negative, so the buffer plus the result
     * sums to 0 modulo 256. Example: {0x10, 0x20} sums to 0x30 and gives 0xD0. An empty buffer
     * gives 0.
     */
    byte checksum(byte[] buffer) {
        byte sum = 0;
        for (int i = 0; i < buffer.length; ++i) {
            sum += buffer[i];
        }

        return (byte) (256 - sum);
    }

    // 加载固件文件
    public byte[] loadAssetBytes(String filename, int fileTotal) {
        // readAsset's count sets the image length and must lie between 0 and fileTotal, or the
        // array work throws. Each char keeps only its low 8 bits.
        char[] firmwares=new char[fileTotal];
        int firmwareLength = AssetReader.readAsset(filename, firmwares, fileTotal);

        byte[] imageBuffer = new byte[firmwareLength];
        for (int i = 0; i < firmwareLength; i++) {
            imageBuffer[i] = (byte) firmwares[i];
        }
        return imageBuffer;
    }

    /**
     * messageByte must hold at least dataLength bytes; exactly dataLength bytes are copied from offset 48.
     * Returns a positive count on success and -1 on a send, signature or result failure, or on an
     * unknown t.
     */
    public int writeSromBlock(int t, int address, byte[] messageByte, int dataLength) {
            synchronized (this) {
        if (connection == null) { // 检查 connection 是否为 null
            return -1;
        }

        if (t == Constants.CharCodes.bulkSromAccessCode) {
            SmiHeader operationPayload = new SmiHeader();
            operationPayload.length = padToBlockSize(dataLength+ 48);

            // Byte 5 is 2 here, against 1 in readSrom. The address goes in bytes 6..9 and the
            // length in 10..13.
            byte[] userData = {6, 0, 0, 0, (byte) Constants.CharCodes.bulkSromAccessCode, 2, 0, 0, 0, 0, 0, 0, 0, 0, (byte) 0xFF};
            sromCommandBuffer = new byte[operationPayload.length];

            byte[] cmdLengthBytes = SmiHeader.toBytesLE(operationPayload.length, 4);
            byte[] cmdOffsetBytes = SmiHeader.toBytesLE(address, 4);
            byte[] cmdBytes = SmiHeader.toBytesLE(dataLength, 4);


            System.arraycopy(operationPayload.signature.getBytes(), 0, sromCommandBuffer, 0, 12);
            System.arraycopy(cmdLengthBytes, 0, sromCommandBuffer, 12, cmdLengthBytes.length);

            System.arraycopy(cmdOffsetBytes, 0, userData, 6, cmdOffsetBytes.length);
            System.arraycopy(cmdBytes, 0, userData, 10, cmdBytes.length);

            System.arraycopy(userData, 0, sromCommandBuffer, 16, userData.length);
            System.arraycopy(messageByte, 0,sromCommandBuffer, 48, dataLength);

            int length = sromCommandBuffer.length;
            int j=0;
            int transferredBytes =0;

            // The whole packet is sent in one go, split only at 16384 bytes; writeSromChunked
            // instead sends a separate command per chunk.
            if (length > 16384) {
                while(length>16384)
                {
                    connection.bulkTransfer(outEndpoint, sromCommandBuffer, j, 16384, 3000); // 传输第一部分命令数据
                    length-=16384;
                    j+=16384;
                }
                transferredBytes = connection.bulkTransfer(outEndpoint, sromCommandBuffer,j, length, 3000); // 传输最后一部分命令数据
            }
            else {
                transferredBytes = connection.bulkTransfer(outEndpoint, sromCommandBuffer, 0, length, 3000);
            }
            if (transferredBytes > 0) {
                // With usbReadType 1, this waits for a release and then returns the send count.
                if (MainActivity.usbReadType ==1) {
                    if (t==Constants.CharCodes.bulkSromAccessCode)
                        awaitRelease();
                }

                else if (MainActivity.usbReadType ==0)
                {
                    replyBuffer = new byte[48];
                    // With usbReadType 0, the returned count becomes this reply read's count, not
                    // the number of bytes sent.
                    transferredBytes = connection.bulkTransfer(inEndpoint, replyBuffer, 48, 3000);

                    byte[] falconStaFlag = new byte[12];
                    System.arraycopy(replyBuffer, 0, falconStaFlag, 0, 12);

                    if (!Arrays.equals(falconStaFlag, operationPayload.signature.getBytes())) {
                        logError("SMIDataTransfer", ">>>>>>>FalconStaFlag error<<<<<<<: ");

                        return -1;
                    }
                    // ucOperateResult 1: data exchange succeeded
                    if (replyBuffer[30] != 1) {
                        logError("SMIDataTransfer", ">>>>>>>ucOperateResult Failed<<<<<<<: ");

                        return -1;
                    }

                }

                return transferredBytes;
            } else {
                logError("SMIDataTransfer", ">>>>>>>Transfer Failed<<<<<<<: ");
                return -1;
            }

        }
        else {
            logError("SMIDataTransfer", ">>>>>>>data type error<<<<<<<: ");
            return -1;
        }
}
    }
    /**
     * Splits messageByte into pieces of at most Sizes.chunkSize bytes, each sent as its own
     * command with the address advanced by the bytes already sent. Example with a chunk size of
     * 4096 and dataLength 10000: pieces of 4096, 4096 and 1808 go to address, address + 4096 and address
     * + 8192. Each piece must be acknowledged, or released, before the next goes out. With dataLength 0
     * nothing is sent and 0 is returned, which updateFirmware treats as failure.
     */
    public int writeSromChunked(int t, int address, byte[] messageByte, int dataLength) { synchronized (this) {
        if (connection == null) {
            return -1;
        }
        if (t == Constants.CharCodes.bulkSromAccessCode) {
            SmiHeader operationPayload = new SmiHeader();

            // userData is reused for every chunk. Its address and length bytes are overwritten
            // each pass, and the rest stays fixed.
            byte[] userData = {6, 0, 0, 0, (byte) Constants.CharCodes.bulkSromAccessCode, 2, 0, 0, 0, 0, 0, 0, 0, 0, (byte) 0xFF};

            int chunkSize = Sizes.chunkSize;
            int transferredBytes=0;
            int i=0;
            while (dataLength > 0) {
                int chunk = Math.min(dataLength, chunkSize);
                // Each chunk is padded on its own, so a chunk whose size plus 48 is a multiple of
                // 512 gains one byte.
                operationPayload.length = padToBlockSize(chunk + 48);

                sromCommandBuffer = new byte[operationPayload.length];


                byte[] cmdLengthBytes = SmiHeader.toBytesLE(operationPayload.length, 4);
                byte[] cmdOffsetBytes = SmiHeader.toBytesLE(address, 4);
                byte[] cmdBytes = SmiHeader.toBytesLE(chunk, 4);

                System.arraycopy(operationPayload.signature.getBytes(), 0, sromCommandBuffer, 0, 12);
                System.arraycopy(cmdLengthBytes, 0, sromCommandBuffer, 12, cmdLengthBytes.length);


                System.arraycopy(cmdOffsetBytes, 0, userData, 6, cmdOffsetBytes.length);
                System.arraycopy(cmdBytes, 0, userData, 10, cmdBytes.length);

                System.arraycopy(userData, 0, sromCommandBuffer, 16, userData.length);
                // i marks the read position in messageByte, so messageByte must hold at least
                // dataLength bytes.
                System.arraycopy(messageByte, i, sromCommandBuffer, 48, chunk);
                i+= chunk;
                dataLength-=chunk;
                // address moves on only after this chunk's command holds the old value, so the
                // next chunk lands right after this one.
                address+=chunk;

                 // Each chunk goes out in one bulkTransfer with no 16384-byte splitting, so a
                 // padded chunk must be accepted in a single transfer.
                 transferredBytes = connection.bulkTransfer(outEndpoint, sromCommandBuffer, 0, sromCommandBuffer.length, 3000);


                if (transferredBytes <= 0) {
                    logError("SMIDataTransfer", ">>>>>>>Transfer Failed<<<<<<<: ");
                    return -1;
                }
                if (MainActivity.usbReadType == 1) {
                    if (t == Constants.CharCodes.bulkSromAccessCode)
                        awaitRelease();
                }
                else if (MainActivity.usbReadType == 0)
                {
                    replyBuffer = new byte[48];
                    transferredBytes = connection.bulkTransfer(inEndpoint, replyBuffer, 48, 3000);

                    byte[] falconStaFlag = new byte[12];
                    System.arraycopy(replyBuffer, 0, falconStaFlag, 0, 12);

                    if (!Arrays.equals(falconStaFlag, operationPayload.signature.getBytes())) {
                        logError("SMIDataTransfer", ">>>>>>>FalconStaFlag error<<<<<<<: ");
                        return -1;
                    }
                    if (replyBuffer[30] != 1) {
                        logError("SMIDataTransfer", ">>>>>>>ucOperateResult Failed<<<<<<<: ");
                        return -1;
                    }

                }
            }
            // Returns the last chunk's count: the reply read's count with usbReadType 0, the send
            // count otherwise.
            return transferredBytes;

        } else {
            logError("SMIDataTransfer", ">>>>>>>data type error<<<<<<<: ");
            return -1;
        }
    }

    }
    /**
     * Rewrites every device image in a fixed order and stops at the first step that does not
     * return a positive count, returning that step's result. Order: read the table, Bootloader0,
     * both Bootloader1 copies, Firmware0 and Firmware1 in chunks, then the table and the two info
     * blocks. Images go first, so a failed image write leaves the device table as it was read.
     * Returns -1 if Firmware1 is larger than its area.
     */
    public int updateFirmware() {

        // The 0xFF fill means every byte not read or rebuilt is written back as 0xFF.
        Arrays.fill(sromData, (byte) 0xFF);
        Arrays.fill(fwUpdateInfo, (byte) 0xFF);
        Arrays.fill(bl1UpdateInfo, (byte) 0xFF);
       Arrays.fill(reservedInfo, (byte)0xFF);

        // With usbReadType 1, readSrom returns 1 without copying into sromData, so the offsets
        // below are read from the table as it then stands.
        int result= readSrom(Constants.CharCodes.bulkSromAccessCode, Sizes.totalV,sromData, sromData.length);
        if (result>0) {
            bootloader1Offset0 = SmiHeader.readIntLE(sromData, Sizes.offsetW + 4);
            bootloader1Offset1 = SmiHeader.readIntLE(sromData, Sizes.offsetX + 4);
            firmware0Offset = SmiHeader.readIntLE(sromData, Sizes.offsetZ + 4);
            firmware1Offset = SmiHeader.readIntLE(sromData, Sizes.sizeA + 4);
            // The second argument caps how much is read; each array is sized to what was actually
            // read.
            byte[] bootloader0 = loadAssetBytes("Bootloader0.bin", Sizes.bufferM);
            byte[] bootloader1 = loadAssetBytes("Bootloader1.bin", Sizes.bufferLarge);

            byte[] firmware0 = loadAssetBytes("Firmware0.bin", Sizes.sizeN);
            byte[] firmware1 = loadAssetBytes("USBDisplay.bin", Sizes.sizeO);
            // Firmware1 must fit the area size recorded in the SROM table, which is checked before
            // any image is written.
            if (firmware1.length > SmiHeader.readIntLE(sromData, Sizes.sizeA + 8))
                return -1;
            // Bootloader0's entry records Sizes.maxT as its address, the same address it is
            // written to below.
            fillSromInfo(Sizes.flagI,"Bootloader0",Sizes.capacityA,Sizes.maxT,Sizes.bufferM,bootloader0.length, checksum(bootloader0));
            logError("SMIDataTransfer", "Update bootloader0 " + bootloader0.length);
            logError("SMIDataTransfer", "bootloader0: " + String.format("%07x", Sizes.maxT));
            result = writeSromBlock(Constants.CharCodes.bulkSromAccessCode, Sizes.maxT, bootloader0, bootloader0.length);
            if (result>0) {
                // The first Bootloader1 entry is patched before the first copy goes out.
                fillSromInfo(Sizes.flagG,"Bootloader1",Sizes.capacityB,0,Sizes.bufferLarge,bootloader1.length, checksum(bootloader1));
                logError("SMIDataTransfer", "Update bootloader1-0 " + bootloader1.length);
                logError("SMIDataTransfer", "bootloader1-0: " + String.format("%07x",  bootloader1Offset0));
                result = writeSromBlock(Constants.CharCodes.bulkSromAccessCode, bootloader1Offset0, bootloader1,
                        bootloader1.length);
                if (result>0) {
                    // After the first copy succeeds, the second entry is patched and bl1UpdateInfo
                    // built from it.
                    fillSromInfo(Sizes.flagH,"Bootloader1",Sizes.capacityB,0,Sizes.bufferLarge,bootloader1.length, checksum(bootloader1));
                    buildBl1UpdateInfo();
                    logError("SMIDataTransfer", "Update bootloader1-1 " + bootloader1.length);
                    logError("SMIDataTransfer", "bootloader1-1: " + String.format("%07x", bootloader1Offset1));
                    result = writeSromBlock(Constants.CharCodes.bulkSromAccessCode, bootloader1Offset1, bootloader1,
                            bootloader1.length);
                    if (result>0) {

                        fillSromInfo(Sizes.flagJ,"Firmware0",Sizes.capacityC,0,Sizes.sizeN,firmware0.length, checksum(firmware0));
                        logError("SMIDataTransfer", "Update firmware0 " + firmware0.length);
                        logError("SMIDataTransfer", "firmware0: " + String.format("%07x", firmware0Offset));
                        // The firmware images go through writeSromChunked; the bootloaders and
                        // tables go out as single commands.
                        result = writeSromChunked(Constants.CharCodes.bulkSromAccessCode ,firmware0Offset, firmware0, firmware0.length);
                        if (result>0) {

                            fillSromInfo(Sizes.flagK,"Firmware1",Sizes.capacityD,0,Sizes.sizeO,firmware1.length, checksum(firmware1));
                            logError("SMIDataTransfer", "Update firmware1 " + firmware1.length);
                            logError("SMIDataTransfer", "firmware1: " + String.format("%07x", firmware1Offset));
                            result = writeSromChunked(Constants.CharCodes.bulkSromAccessCode,firmware1Offset, firmware1, firmware1.length);


                            if (result>0) {

                                // fwUpdateInfo is built only now, after the Firmware1 entry holds
                                // its new length and checksum.
                                buildFwUpdateInfo();
                                logError("SMIDataTransfer", "Update SROM DEFAULT INFO");
                                logError("SMIDataTransfer", toHexString(sromData));
                                logError("SMIDataTransfer", "DEFAULT INFO: " + String.format("%07x", Sizes.totalV));
                                // The patched table goes back to Sizes.totalV, followed by
                                // fwUpdateInfo at totalU and bl1UpdateInfo at minS.
                                result = writeSromBlock(Constants.CharCodes.bulkSromAccessCode, Sizes.totalV, sromData, sromData.length);
                                if (result > 0) {
                                    logError("SMIDataTransfer", "Update SROM UPDATE INFO FW");
                                    logError("SMIDataTransfer", toHexString(fwUpdateInfo));
                                    logError("SMIDataTransfer", "UPDATE INFO FW: " + String.format("%07x", Sizes.totalU));
                                    result = writeSromBlock(Constants.CharCodes.bulkSromAccessCode, Sizes.totalU, fwUpdateInfo, fwUpdateInfo.length);
                                    if (result > 0) {

                                        logError("SMIDataTransfer", "Update SROM UPDATE INFO BL1");
                                        logError("SMIDataTransfer", toHexString(bl1UpdateInfo));
                                        logError("SMIDataTransfer", "UPDATE INFO BL1: " + String.format("%07x", Sizes.minS));
                                        result = writeSromBlock(Constants.CharCodes.bulkSromAccessCode, Sizes.minS, bl1UpdateInfo, bl1UpdateInfo.length);

                                        if (result > 0) {
                                            logError("SMIDataTransfer", "UpdateFWFull completed!");
                                        }

                                    }
                                }
                            }
                        }
                    }
                }
            }

        }
        return result;
    }
    // Lengths that are a multiple of 512 are grown by one byte
    public int padToBlockSize(int size) {
        // Example: 512 becomes 513 and 1024 becomes 1025, while 48 and 1512 stay as they are; 0
        // becomes 1.
        if (size % 512==0)
            size++;
        return size;
    }

}
