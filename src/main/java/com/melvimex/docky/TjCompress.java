package com.melvimex.docky;

import java.nio.ByteBuffer;

public class TjCompress {

    // Loads the 'native-lib' library when this class is initialized.

    static {
        // If the library cannot be loaded, class initialization fails with UnsatisfiedLinkError
        // and neither native method is usable.
        System.loadLibrary("native-lib");
    }



    public static native byte[] compressJPEGbyDivision(ByteBuffer buf,int startRow,int width,int rowStride,int rows,int[] param,int quality);
    public static native byte[] compressARGB2JPEG3(ByteBuffer buf,int width,int rowStride,int height,int[] param,int quality);
}
