// Stand-in for the Instabug SDK's static API: no feedback service here, settings are kept and invoke() is logged.
package com.instabug.library;

import android.util.Log;

import com.instabug.library.invocation.InstabugInvocationMode;

public class Instabug {
    private static final String TAG = "Instabug";
    private static String sUser;

    public static void setAttachmentTypesEnabled(boolean screenshot, boolean extraScreenshot, boolean galleryImage,
                                                 boolean voiceNote, boolean screenRecording) {
    }

    public static void setEmailFieldVisibility(boolean visible) {
    }

    public static void setShouldPlayConversationSounds(boolean play) {
    }

    public static void setShakingThreshold(int threshold) {
    }

    public static void identifyUser(String name, String email) {
        sUser = name + " <" + email + ">";
    }

    /**
     * Only logs the mode and the identified user here, while the Instabug SDK opens its feedback
     * screen.
     */
    public static void invoke(InstabugInvocationMode mode) {
        Log.i(TAG, "invoke " + mode + " for " + sUser);
    }
}
