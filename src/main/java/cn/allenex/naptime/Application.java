package cn.allenex.naptime;

import com.orhanobut.logger.AndroidLogAdapter;
import com.orhanobut.logger.Logger;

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
    }
}
