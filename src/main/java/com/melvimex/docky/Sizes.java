/*
 * Numeric sizes, offsets and bit flags, all static and non-final; several are computed from others
 * at class initialization.
 */
package com.melvimex.docky;

public class Sizes {
    /**
     * sizeA to sizeF step by 20 from 104 to 204, and offsetV to offsetZ step by 20 from 4 to 84.
     */
    static int sizeA = 104;
    static int sizeB = 124;
    static int sizeC = 144;
    static int sizeD = 164;
    static int sizeE = 184;
    static int sizeF = 204;
    static int bufferSmall = 4096;
    static int bufferLarge = 16384;
    static int capacityA = 1048576;
    static int capacityB = 2 * 1048576;
    static int capacityC = 3 * 1048576;
    static int capacityD = 4 * 1048576;
    static int capacityE = 16 * 1048576;
    static int limitF = 100;
    /**
     * flagG to flagR are the powers of two from 1 to 2048, one bit each, so they can be combined
     * with OR.
     */
    static int flagG = 1;
    static int flagH = 2;
    static int flagI = 4;
    static int flagJ = 8;
    static int flagK = 16;
    static int flagL = 32;
    static int flagM = 64;
    static int flagN = 128;
    static int flagO = 256;
    static int flagP = 512;
    static int flagQ = 1024;
    static int flagR = 2048;
    static int offsetS = 24;
    static int offsetT = 16;
    static int maskU = 131078;
    static int offsetV = 4;
    static int offsetW = 24;
    static int offsetX = 44;
    static int offsetY = 64;
    static int offsetZ = 84;
    /**
     * These copy bufferSmall's value once at class initialization; reassigning bufferSmall later
     * does not change them.
     */
    static int bufferI = bufferSmall;
    static int chunkSize = bufferSmall;
    static int bufferK = bufferSmall;
    static int bufferL = bufferSmall;
    static int bufferM = bufferSmall;
    static int sizeN = 65536;
    static int sizeO = 102400 * 8;
    static int firmwareSize = 102400 * 8;
    static int bufferQ = bufferSmall;
    static int bufferR = bufferSmall;
    static int minS = 0;
    static int maxT = 1024 * 64;
    /**
     * Static fields initialize in source order, so these must stay below their inputs: totalU = 0
     * + 4096 = 4096 and totalV = 65536 + 4096 = 69632.
     */
    static int totalU = minS + bufferR;
    static int totalV = maxT + bufferM;
    static int optionW = 1;
    static int layoutVersion = 2;
    static int optionY = 3;
    static int optionZ = 4;
    static int optionAa = 5;
    static int sizeAb = 10240;
    static int sizeAc = 10240;
    static int sizeAd = 10240;
    static int sizeAe = 102400;
    static int sizeAf = 1048576;
    static int zeroAg = 0;
    static int oneAh = 1;
    static int twoAi = 2;
    static int zeroAj = 0;
    static int oneAk = 1;
    static int twoAl = 2;
}
