/* Stand-in for ActiveAndroid's Log (not served by any registry): hands on to android.util.Log. */
package com.activeandroid.util;

public final class Log {

    private Log() {
    }

    public static int i(String tag, String msg) {
        return android.util.Log.i(tag, msg);
    }
}
