/*
 * Reads this app's own version code from the package manager.
 */
package com.melvimex.docky;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Build;

public class AppInfo {
    /**
     * The version code of the installed app, or 0 when the package manager does not know it.
     */
    public static long getVersionCode(Context context) {
        try {
            PackageInfo info = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
            // From Android P the full long code is read; older releases only expose the int field,
            // which is widened to long here.
            return Build.VERSION.SDK_INT >= Build.VERSION_CODES.P ? info.getLongVersionCode() : info.versionCode;
        } catch (PackageManager.NameNotFoundException e) {
            return 0;
        }
    }
}
