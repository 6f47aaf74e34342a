package cn.allenex.naptime;

import android.os.Build;

import com.orhanobut.logger.AndroidLogAdapter;
import com.orhanobut.logger.Logger;

import no.nordicsemi.android.dfu.DfuServiceInitiator;

/**
 * The process singleton; SettingManager and FileUtil reach the app context through it.
 */
public class Application extends android.app.Application {
    private static Application sInstance;
    /** True until the first headband of this process has played its welcome sound. */
    public static boolean isFirstTime = true;

    public static Application getInstance() {
        return sInstance;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        sInstance = this;
        Logger.addLogAdapter(new AndroidLogAdapter());
        // The firmware update runs as a foreground service whose notification needs this channel.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            DfuServiceInitiator.createDfuNotificationChannel(this);
        }
    }
}
