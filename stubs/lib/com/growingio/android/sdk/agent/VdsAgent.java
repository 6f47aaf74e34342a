// Stand-in for the GrowingIO SDK's VdsAgent hooks: events are logged; showDialog shows the dialog.
package com.growingio.android.sdk.agent;

import android.app.Dialog;
import android.content.DialogInterface;
import android.util.Log;
import android.view.View;

/**
 * Each hook only writes a debug log, unlike GrowingIO, which records events; showDialog shows the
 * dialog.
 */
public class VdsAgent {
    private static final String TAG = "VdsAgent";

    public static void onClick(Object listener, View view) {
        Log.d(TAG, "click " + view);
    }

    public static void onClick(Object listener, DialogInterface dialog, int which) {
        Log.d(TAG, "dialog click " + which);
    }

    public static void showDialog(Dialog dialog) {
        dialog.show();
    }

    public static void onFragmentHiddenChanged(Object fragment, boolean hidden) {
        Log.d(TAG, fragment + " hidden " + hidden);
    }

    public static void onFragmentPause(Object fragment) {
        Log.d(TAG, fragment + " pause");
    }

    public static void onFragmentResume(Object fragment) {
        Log.d(TAG, fragment + " resume");
    }

    public static void setFragmentUserVisibleHint(Object fragment, boolean visible) {
        Log.d(TAG, fragment + " visible " + visible);
    }
}
