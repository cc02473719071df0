/*
 * Shows short toasts but drops a repeat of the same text within three seconds, keeping the last
 * show time of each text in a static map shared by all callers.
 */
package com.melvimex.docky;

import android.content.Context;
import android.widget.Toast;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

public class ToastUtil {

    private static Toast currentToast;
    private static Map<String, Long> lastShownTimes = new HashMap<>();
    private static long lastShownTime;

    public static void showToast(Context context, String str) {
        if (lastShownTimes.containsKey(str)) {
            // 3秒内相同Toast只显示一次
            if (System.currentTimeMillis() - lastShownTimes.get(str) > 3 * 1000) {
                currentToast = Toast.makeText(context, null, Toast.LENGTH_SHORT);
                currentToast.setText(str);
                lastShownTimes.remove(str);
                // 显示当前的Toast
                lastShownTime = System.currentTimeMillis();
                lastShownTimes.put(str, lastShownTime);
                currentToast.show();
            }
        } else {
            currentToast = Toast.makeText(context, str, Toast.LENGTH_SHORT);
            currentToast.setText(str);
            // 显示当前的Toast
            lastShownTime = System.currentTimeMillis();
            lastShownTimes.put(str, lastShownTime);
            currentToast.show();
        }

        // Past 20 tracked texts, every entry older than lastShownTime is removed, which keeps only
        // the texts stamped with the most recent show.
        if (lastShownTimes.size() > 20) {
            Iterator<Map.Entry<String, Long>> iterator = lastShownTimes.entrySet().iterator();
            while (iterator.hasNext()) {
                if (iterator.next().getValue() < lastShownTime) {
                    iterator.remove();
                }
            }
        }

    }

}
