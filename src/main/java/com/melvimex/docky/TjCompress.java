package com.melvimex.docky;

import java.nio.ByteBuffer;

public class TjCompress {

    // Loads the 'native-lib' library when this class is initialized.

    static {
        // If the library cannot be loaded, class initialization fails with UnsatisfiedLinkError
        // and neither native method is usable.
        System.loadLibrary("native-lib");
    }



    public static native byte[] compressJPEGbyDivision(ByteBuffer buf,int width,int height,int size,int qualityType,int[] pixels,int numberOfDiv);
    public static native byte[] compressARGB2JPEG3(ByteBuffer buf,int width,int height,int size,int[] pixels,int quality);
}
