/*
 * Forwards an error-level message to android.util.Log under the given tag.
 */
package com.pelvorix.vbox.helper.utils;

import android.util.Log;

public class EsLog {
    public static void e(String tag, String msg) {
        Log.e(tag, msg);
    }
}
