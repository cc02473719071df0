/*
 * Reads the start of a bundled asset into a caller-supplied char buffer, decoding ISO-8859-1 so
 * each byte becomes exactly one char.
 */
package com.melvimex.docky;

import android.content.Context;
import android.content.res.AssetManager;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;

public class AssetReader {

    /**
     * Static, so each constructor call replaces it for every later readAsset call; readAsset needs
     * one AssetReader created first.
     */
    static Context context;

    public  AssetReader(Context context){
        this.context=context;
    }

    // Reads up to bufLen chars of the asset into rBuf; returns the count read, or 0 on error.
    public static int readAsset(String fn, char[] rBuf, int bufLen) {
        AssetManager assetManager = context.getResources().getAssets();
        try {
            InputStream mInputStream = assetManager.open(fn);
            InputStreamReader inS = new InputStreamReader(mInputStream, "ISO-8859-1");
            BufferedReader bReader = new BufferedReader(inS);
            // Returns -1 rather than a count when the asset is empty; a 10-byte asset read with
            // bufLen 4 yields 4 and leaves the rest unread.
            int len = bReader.read(rBuf, 0, bufLen);
            bReader.close();
            inS.close();
            mInputStream.close();
            return len;
        } catch (IOException e) {
            e.printStackTrace();
            return 0;
        }
    }
}
