/*
 * All values live in the private "config" preferences file. The type code picks the typed getter
 * or putter, and any code other than 0 or 2 is treated as String.
 */
package com.dorvodex.util;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * SharedPreferences存取，type：0 int，1 String，2 boolean
 */
public final class PrefsStore {

    private static SharedPreferences prefs(Context context) {
        return context.getSharedPreferences("config", Context.MODE_PRIVATE);
    }

    /**
     * Missing keys give 0, false or "" depending on type, so callers never get null; for example,
     * get(ctx, "loginInfo", 1) returns "" before any login.
     */
    public static Object get(Context context, String key, int type) {
        switch (type) {
            case 0:
                return prefs(context).getInt(key, 0);
            case 2:
                return prefs(context).getBoolean(key, false);
            default:
                return prefs(context).getString(key, "");
        }
    }

    public static void put(Context context, String key, Object value, int type) {
        SharedPreferences.Editor editor = prefs(context).edit();
        switch (type) {
            case 0:
                // The value must match the type code, an Integer for 0 and a Boolean for 2, or the
                // cast throws ClassCastException. For the String case, any object is stored as its
                // String.valueOf text.
                editor.putInt(key, (Integer) value);
                break;
            case 2:
                editor.putBoolean(key, (Boolean) value);
                break;
            default:
                editor.putString(key, String.valueOf(value));
                break;
        }
        // apply() writes in the background, but later reads in this process already see the new
        // value.
        editor.apply();
    }

    public static void remove(Context context, String key) {
        prefs(context).edit().remove(key).apply();
    }
}
