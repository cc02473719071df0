/*
 * Checks the device brand from Build.BRAND and opens a manufacturer's startup-management screen.
 * Brand checks lowercase with Locale.ROOT, so any casing matches and locale-specific case rules
 * cannot change the text. The shared context is set only by isPopupDisabled and launchComponent
 * relies on it, so the popup check must run before a settings screen is opened.
 */
package com.melvimex.docky;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Build;

import java.util.Locale;

public class BrandUtils {
    static Context appContext;

    private static void launchComponent(String packageName, String name) {
        Intent intent = new Intent();
        intent.setComponent(new ComponentName(packageName, name));
        // Needed because the context may not be an Activity, and starting an activity from such a
        // context without a new task throws.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        appContext.startActivity(intent);
    }
    public static boolean isHuaweiOrHonor(){

        if(Build.BRAND==null)
            return false;
        else if(Build.BRAND.toLowerCase(Locale.ROOT).equals("huawei") ||Build.BRAND.toLowerCase(Locale.ROOT).equals("honor"))
            return true;
        else
            return false;
    }

    public static boolean isPopupDisabled(Context context) {
        appContext = context;
        SharedPreferences prefs = appContext.getSharedPreferences("background_pop", Context.MODE_PRIVATE);
        // A missing preference counts as "yes", so only a stored "no" disables the popup.
        if (prefs.getString("pop", "yes").equals("no")) {
            return true;
        } else
            return false;

    }
    public static boolean isOppo(){
        return (Build.BRAND==null)?false:(Build.BRAND.toLowerCase(Locale.ROOT).equals("oppo"));
    }
    public static boolean isVivo(){
        return (Build.BRAND==null)?false:(Build.BRAND.toLowerCase(Locale.ROOT).equals("vivo"));
    }
    public static void openHuaweiStartupSettings() {
        try {
            launchComponent("com.huawei.systemmanager", "com.huawei.systemmanager.startupmgr.ui.StartupNormalAppListActivity");
        } catch (Exception e) {
            // Falls back to the second screen when launching the first throws, such as when that
            // activity does not exist on the device.
            try {
                launchComponent("com.huawei.systemmanager", "com.huawei.systemmanager.optimize.bootstart.BootStartActivity");
            } catch (Exception e2) {
                e2.printStackTrace();
            }
        }
    }
}
