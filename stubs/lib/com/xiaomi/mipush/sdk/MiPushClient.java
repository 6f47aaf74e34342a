// Stand-in for the Xiaomi push SDK's MiPushClient: no push service here, the calls are only logged.
package com.xiaomi.mipush.sdk;

import android.content.Context;
import android.util.Log;

public class MiPushClient {
    private static final String TAG = "MiPushClient";

    public static void setUserAccount(Context context, String userAccount, String category) {
        Log.i(TAG, "setUserAccount " + userAccount);
    }

    public static void unsetUserAccount(Context context, String userAccount, String category) {
        Log.i(TAG, "unsetUserAccount " + userAccount);
    }
}
