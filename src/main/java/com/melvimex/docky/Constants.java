/*
 * Groups the integer codes used to build messages: levels, modes and states numbered from small
 * integers, and the one-byte command codes in CharCodes. MessageBuilder reads Levels.levelA,
 * States.stateF and CharCodes.monitorModeCode from here. Every field is static but not final, so
 * code in the package can reassign a value, and every later read sees the change.
 */
package com.melvimex.docky;

public class Constants {
    /**
     * Eight levels numbered 0 to 7 in field order.
     */
    static class Levels {
        static int levelA = 0;
        static int levelB = 1;
        static int levelC = 2;
        static int levelD = 3;
        static int levelE = 4;
        static int levelF = 5;
        static int levelG = 6;
        static int levelH = 7;
    }

    /**
     * Modes run 0 to 5; Sizes.layoutVersion is a separate field holding 2, not this value of 3.
     */
    static class Modes {
        static int modeA = 0;
        static int firmwareVersion = 1;
        static int bl1Version = 2;
        static int layoutVersion = 3;
        static int modeE = 4;
        static int modeF = 5;
    }

    /**
     * States start at 1, not 0, and run to 6, so no state here has the value 0.
     */
    static class States {
        static int stateA = 1;
        static int stateB = 2;
        static int stateC = 3;
        static int stateD = 4;
        static int stateE = 5;
        static int stateF = 6;

    }

    /**
     * Every code fits in one unsigned byte, 0x00 to 0xFF, so a cast to byte keeps it; values above
     * 0x7F become negative as Java bytes.
     */
    static class CharCodes {
        static int monitorUpdateCode = 0x41;
        static int upperCodeW = 0x42;
        static int interruptCommand = 0x43;
        static int upperCodeY = 0x44;
        static int setUsbSpeedCode = 0x45;

        /**
         * upperCodeA to fwUpdateCode are contiguous from 0xAF to 0xB1; bl1UpdateCode skips ahead
         * to 0xBF.
         */
        static int upperCodeA = 0xAF;
        static int upperCodeB = 0xB0;
        static int fwUpdateCode = 0xB1;
        static int bl1UpdateCode = 0xBF;

        /**
         * The fields from monitorModeCode to digitCode9 are the ASCII digits '0' to '9', so
         * digitCodeN equals 0x30 + N.
         */
        static int monitorModeCode = 0x30;
        static int monitorPowerCode = 0x31;
        static int setPowerStatusCode = 0x32;
        static int digitCode3 = 0x33;
        static int digitCode4 = 0x34;
        static int videoRenderOnCode = 0x35;
        static int controlVideoControl = 0x36;
        static int digitCode7 = 0x37;
        static int digitCode8 = 0x38;
        static int digitCode9 = 0x39;

        /**
         * symbolCodeO to monitorVideoCode continue right after the digits, from 0x3A to 0x40.
         */
        static int symbolCodeO = 0x3A;
        static int symbolCodeP = 0x3B;
        static int symbolCodeQ = 0x3C;
        static int symbolCodeR = 0x3D;
        static int symbolCodeS = 0x3E;
        static int monitorTimingCode = 0x3F;
        static int monitorVideoCode = 0x40;

        /**
         * With the blocks above, each value from 0x30 through 0x53 has exactly one field: the
         * digits, the symbols, 0x41 to 0x45, and then 0x46 to 0x53 here.
         */
        static int extraCodeAa = 0x46;
        static int setAudioVolumeCode = 0x47;
        static int extraCodeAc = 0x48;
        static int extraCodeAd = 0x49;
        static int extraCodeAe = 0x4A;
        static int extraCodeAf = 0x4B;
        static int extraCodeAg = 0x4C;
        static int extraCodeAh = 0x4D;
        static int extraCodeAi = 0x4E;
        static int extraCodeAj = 0x4F;
        static int extraCodeAk = 0x50;
        static int extraCodeAl = 0x51;
        static int extraCodeAm = 0x52;
        static int zeroFrameIndexCode = 0x53;
        /**
         * zeroFrameIndexCode ends the run at 0x53; the next codes in this part are 0x5A, 0x5F,
         * 0xC0 and 0xCF, and no field in CharCodes holds 0x54 to 0x59.
         */
        static int startStreamCode = 0x5A;
        static int bulkSromAccessCode = 0x5F;
        static int frameModeCode = 0xC0;
        static int frameBulkCode = 0xCF;

        /**
         * frameNotifyCode to extraCodeBF are contiguous from 0xE0 to 0xED. extraCodeBG jumps to
         * 0xFF.
         */
        static int frameNotifyCode = 0xE0;
        static int monitorPnpNotifyCode = 0xE1;
        static int bl1UpdateStatusCode = 0xE2;
        static int extraCodeAv = 0xE3;
        static int extraCodeAw = 0xE4;
        static int extraCodeAx = 0xE5;
        static int extraCodeAy = 0xE6;
        static int extraCodeAz = 0xE7;
        static int extraCodeBA = 0xE8;
        static int extraCodeBB = 0xE9;
        static int extraCodeBC = 0xEA;
        static int extraCodeBD = 0xEB;
        static int extraCodeBE = 0xEC;
        static int extraCodeBF = 0xED;
        static int extraCodeBG = 0xFF;

        /**
         * flagAH to flagAJ hold 0 to 2 and flagAK to flagAO hold 4 to 8; no flag holds 3.
         */
        static int flagAH = 0;
        static int flagAI = 1;
        static int flagAJ = 2;
        static int flagAK = 0x04;
        static int flagAL = 0x05;
        static int flagAM = 0x06;
        static int flagAN = 0x07;
        static int flagAO = 0x08;

        /**
         * extraCodeAP at 0x2F sits just below monitorModeCode; extraCodeCQ to extraCodeCS run from
         * 0xD0 to 0xD2, and extraCodeCT jumps to 0xDF.
         */
        static int extraCodeAP = 0x2F;
        static int extraCodeCQ = 0xD0;
        static int extraCodeCR = 0xD1;
        static int extraCodeCS = 0xD2;
        static int extraCodeCT = 0xDF;

        /**
         * The fields from lowerCodeA to lowerCodeP cover 0x60 to 0x6F, and lowerCodeQ to lowerCodeZ
         * cover 0x71 to 0x7A. No field holds 0x70.
         */
        static int lowerCodeA = 0x60;
        static int queryVersionCode = 0x61;
        static int lowerCodeC = 0x62;
        static int lowerCodeD = 0x63;
        static int queryModeListCode = 0x64;
        static int heartbeatOnCode = 0x65;
        static int lowerCodeG = 0x66;
        static int lowerCodeH = 0x67;
        static int lowerCodeI = 0x68;
        static int lowerCodeJ = 0x69;
        static int lowerCodeK = 0x6A;
        static int lowerCodeL = 0x6B;
        static int lowerCodeM = 0x6C;
        static int lowerCodeN = 0x6D;
        static int lowerCodeO = 0x6E;
        static int lowerCodeP = 0x6F;
        static int lowerCodeQ = 0x71;
        static int lowerCodeR = 0x72;
        static int lowerCodeS = 0x73;
        static int lowerCodeT = 0x74;
        static int lowerCodeU = 0x75;
        static int lowerCodeV = 0x76;
        static int lowerCodeW = 0x77;
        static int lowerCodeX = 0x78;
        static int lowerCodeY = 0x79;
        static int lowerCodeZ = 0x7A;
    }
}
