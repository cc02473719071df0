/*
 * Reads and writes single values in the private preferences file named share_data, choosing the
 * typed put or get by the runtime class of the value or the default. Writes go through
 * EditorCompat, which calls apply() when reflection finds it and falls back to commit() otherwise
 * or when that call throws.
 */
package com.melvimex.docky;

import android.content.Context;
import android.content.SharedPreferences;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

public class Prefs {
    /*****保存数据方法*****/

    private static class EditorCompat {
        /**
         * Looked up once, when EditorCompat is first used; null if Editor has no public apply
         * method.
         */
        private static final Method applyMethod = findApplyMethod();

        private static Method findApplyMethod() {
            try {
                return SharedPreferences.Editor.class.getMethod("apply");
            } catch (NoSuchMethodException unused) {
            }
            return null;
        }

        public static void applyEditor(SharedPreferences.Editor editor) {
            try {
                if (applyMethod != null) {
                    // Returning here skips the commit below, so a successful apply is never
                    // followed by a second write.
                    applyMethod.invoke(editor);

                    return;
                }
            } catch (IllegalArgumentException | IllegalAccessException | InvocationTargetException ignored) {
                // method.invoke 抛出异常时改用 commit
            }
            editor.commit();
        }
    }

    public static void putValue(Context context, String key, Object value) {
        SharedPreferences sp = context.getSharedPreferences("share_data", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sp.edit();
        if (value instanceof String) {
            editor.putString(key, (String) value);
        } else if (value instanceof Integer) {
            editor.putInt(key, (int) value);
        } else if (value instanceof Boolean) {
            editor.putBoolean(key, (boolean) value);
        } else if (value instanceof Float) {
            editor.putFloat(key, (float) value);
        } else if (value instanceof Long) {
            editor.putLong(key, (long) value);
        } else if (value != null) {
            editor.putString(key, value.toString());
        }
        EditorCompat.applyEditor(editor);
    }

    /*****获取值方法*****/
    public static Object getValue(Context context, String key, Object defaultObject) {
        SharedPreferences sp = context.getSharedPreferences("share_data", Context.MODE_PRIVATE);
        // The default's class picks the getter, so a null or unsupported default returns null
        // without reading; if the key holds another type, SharedPreferences throws
        // ClassCastException.
        if (defaultObject instanceof String) {
            return sp.getString(key, (String) defaultObject);
        } else if (defaultObject instanceof Integer) {
            return sp.getInt(key, (int) defaultObject);
        } else if (defaultObject instanceof Boolean) {
            return sp.getBoolean(key, (boolean) defaultObject);
        } else if (defaultObject instanceof Float) {
            return sp.getFloat(key, (float) defaultObject);
        } else if (defaultObject instanceof Long) {
            return sp.getLong(key, (long) defaultObject);
        } else {
            return null;
        }

    }
}
