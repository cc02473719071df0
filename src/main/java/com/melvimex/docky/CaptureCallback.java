/*
 * Four send calls: a command with a region and a payload, a bulk buffer, a command with bytes and
 * an operate flag, and a bare command carrying frame rate and size.
 */
package com.melvimex.docky;

/**
 * What ScreenRecorder sends frames and video commands through. MainActivity hands its
 * SmiDataTransfer to MyApplication, and the recorder takes it from there.
 */
public interface CaptureCallback {
    int sendCommandWithData(int type, int x, int y, int width, int height, int frameIndex, byte[] data, byte command, byte operate);

    int sendBulkBuffer(int t, int frameIndex, byte[] msg);

    int sendCommandWithByte(int t, int frameIndex, byte[] msg, byte operate);

    void sendSimpleCommand(int t, int frameRate, int width, int height, byte operate);
}
