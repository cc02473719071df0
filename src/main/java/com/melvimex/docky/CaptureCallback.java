package com.melvimex.docky;

/**
 * What ScreenRecorder sends frames and video commands through. MainActivity hands its
 * SmiDataTransfer to MyApplication, and the recorder takes it from there.
 */
public interface CaptureCallback {
    int sendCommandWithData(int type, int refreshRate, int bitsPerPixel, int width, int height, int length, byte[] data, byte command, byte operate);

    int sendBulkBuffer(int t, int len, byte[] msg);

    int sendCommandWithByte(int t, int len, byte[] msg, byte operate);

    void sendSimpleCommand(int t, int width, int height, int length, byte operate);
}
