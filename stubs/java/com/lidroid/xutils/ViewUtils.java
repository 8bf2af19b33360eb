/*
 * Stand-in for xUtils' ViewUtils (not served by any registry). inject() binds an activity's
 * annotated views and handlers; this program annotates none, so there is nothing to bind.
 */
package com.lidroid.xutils;

import android.app.Activity;

public final class ViewUtils {

    private ViewUtils() {
    }

    public static void inject(Activity activity) {
    }
}
