/*
 * Shows Android toast messages through static helpers, short or long, from either a string or a
 * string resource id resolved through the given Context.
 */
package com.velderen.sdk.utils;

import android.content.Context;
import android.widget.Toast;

public class EasyToast {
    /**
     * The private constructor prevents instantiation, since every member is static.
     */
    private EasyToast() {
    }

    public static void showShort(Context context, String msg) {
        Toast.makeText(context, msg, Toast.LENGTH_SHORT).show();
    }

    public static void showShort(Context context, int msgId) {
        Toast.makeText(context, context.getString(msgId), Toast.LENGTH_SHORT).show();
    }

    public static void showLong(Context context, String msg) {
        Toast.makeText(context, msg, Toast.LENGTH_LONG).show();
    }

    public static void showLong(Context context, int msgId) {
        Toast.makeText(context, context.getString(msgId), Toast.LENGTH_LONG).show();
    }

}
