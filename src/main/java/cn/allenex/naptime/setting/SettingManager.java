/*
 * Stores the app's persistent user settings in one private SharedPreferences file named by
 * Constants.SP_SETTING, behind a lazily created singleton bound to the Application. Each setter
 * opens a fresh editor and applies a single key, and each getter reads that key back with a fixed
 * default. All public methods are synchronized on the one instance, so compound steps such as
 * saving the previous language or comparing stored timestamps do not interleave with other calls
 * through this class. A few setters also act outside storage: user changes register or unregister
 * the id with MiPushClient, and host changes ask ServerConfig to reset.
 */
package cn.allenex.naptime.setting;

import android.content.Context;
import android.content.SharedPreferences;

import cn.allenex.naptime.Application;
import cn.allenex.naptime.R;
import cn.allenex.naptime.http.ServerConfig;
import cn.allenex.naptime.utils.DeviceId;

import com.xiaomi.mipush.sdk.MiPushClient;

import java.util.Calendar;
import java.util.Date;

/**
 * Caches no setting values itself; every read goes back to SharedPreferences, which keeps its own
 * in-memory copy of the file.
 */
public class SettingManager {

    private static SettingManager mInstance;

    private Application mApplication;

    /**
     * The second null check inside the class lock stops two threads that both saw null from each
     * constructing an instance.
     */
    public static SettingManager getInstance() {
        if (mInstance == null) {
            synchronized (SettingManager.class) {
                if (mInstance == null) {
                    mInstance = new SettingManager(Application.getInstance());
                }
            }
        }
        return mInstance;
    }

    private SettingManager(Application mApplication) {
        this.mApplication = mApplication;
    }

    /**
     * Fetched anew on each call rather than held in a field; the same file name and MODE_PRIVATE
     * are used every time.
     */
    private SharedPreferences getSharedPreferences() {
        return mApplication.getSharedPreferences(Constants.SP_SETTING, Context.MODE_PRIVATE);
    }

    /**
     * Returns a new editor each call, so every setter commits only its own key; apply updates the
     * in-memory values at once and writes to disk in the background.
     */
    private SharedPreferences.Editor getEditor() {
        return getSharedPreferences().edit();
    }

    public synchronized void setClockIntelligent(boolean open) {
        getEditor().putBoolean(Constants.CLOCK_INTELLIGENT, open).apply();
    }

    /**
     * Defaults to true, so the intelligent clock counts as on until the user turns it off.
     */
    public synchronized boolean getClockIntelligent() {
        return getSharedPreferences().getBoolean(Constants.CLOCK_INTELLIGENT, true);
    }

    public synchronized void setClockNormalTime(String time) {
        getEditor().putString(Constants.CLOCK_NORMAL_TIME, time).apply();
    }

    /**
     * An empty string means no fixed clock time has been saved.
     */
    public synchronized String getClockNormalTime() {
        return getSharedPreferences().getString(Constants.CLOCK_NORMAL_TIME, "");
    }

    public synchronized void setClockNormal(boolean open) {
        getEditor().putBoolean(Constants.CLOCK_NORMAL, open).apply();
    }

    public synchronized boolean getClockNormal() {
        return getSharedPreferences().getBoolean(Constants.CLOCK_NORMAL, false);
    }

    public synchronized void setAlarmId(int soundId) {
        getEditor().putInt(Constants.CLOCK_SOUND, soundId).apply();
    }

    /**
     * Returns sound id 1 when no alarm sound has been chosen.
     */
    public synchronized int getAlarmId() {
        return getSharedPreferences().getInt(Constants.CLOCK_SOUND, 1);
    }

    public synchronized void setSleepAlarm(boolean open) {
        getEditor().putBoolean(Constants.ALARM_SLEEP_INTELLIGENT, open).apply();
    }

    public synchronized boolean getSleepAlarm() {
        return getSharedPreferences().getBoolean(Constants.ALARM_SLEEP_INTELLIGENT, false);
    }

    public synchronized void setAlarmSleepTime(String time) {
        getEditor().putString(Constants.ALARM_SLEEP_TIME, time).apply();
    }

    public synchronized String getAlarmSleepTime() {
        return getSharedPreferences().getString(Constants.ALARM_SLEEP_TIME, "");
    }

    public synchronized void setAlarmSleepRange(int time) {
        getEditor().putInt(Constants.ALARM_SLEEP_RANGE, time).apply();
    }

    /**
     * Returns 0 when no range has been saved.
     */
    public synchronized int getAlarmSleepRange() {
        return getSharedPreferences().getInt(Constants.ALARM_SLEEP_RANGE, 0);
    }

    public synchronized void setNoiseState(boolean open) {
        getEditor().putBoolean(Constants.NOISE_STATE, open).apply();
    }

    public synchronized boolean getNoiseState() {
        return getSharedPreferences().getBoolean(Constants.NOISE_STATE, true);
    }

    public synchronized void setNoiseVolume(float value) {
        getEditor().putFloat(Constants.NOISE_VOLUME, value).apply();
    }

    public synchronized float getNoiseVolume() {
        // A fresh install reports a noise volume of 0.6.
        return getSharedPreferences().getFloat(Constants.NOISE_VOLUME, 0.6F);
    }

    public synchronized void setNoiseId(int noiseId) {
        getEditor().putInt(Constants.NOISE_SOUND, noiseId).apply();
    }

    public synchronized int getNoiseId() {
        return getSharedPreferences().getInt(Constants.NOISE_SOUND, 0);
    }

    public synchronized void setDataPlay(boolean open) {
        getEditor().putBoolean(Constants.DATA_PLAY, open).apply();
    }

    public synchronized boolean getDataPlay() {
        return getSharedPreferences().getBoolean(Constants.DATA_PLAY, false);
    }

    public synchronized void setDataDownload(boolean open) {
        getEditor().putBoolean(Constants.DATA_DOWNLOAD, open).apply();
    }

    public synchronized boolean getDataDownload() {
        return getSharedPreferences().getBoolean(Constants.DATA_DOWNLOAD, false);
    }

    public synchronized void setShakeFeedback(boolean open) {
        getEditor().putBoolean(Constants.SHAKE_FEEDBACK, open).apply();
    }

    public synchronized boolean getShakeFeedback() {
        return getSharedPreferences().getBoolean(Constants.SHAKE_FEEDBACK, true);
    }

    /**
     * The name and id are applied through two separate editors, name first, so they are two
     * independent writes.
     */
    public synchronized void setChannel(int channelId, String channelName) {
        getEditor().putString(Constants.CHANNEL_NAME, channelName).apply();
        getEditor().putInt(Constants.CHANNEL_ID, channelId).apply();
    }

    public synchronized String getChannelName() {
        // When no channel has been saved, the name falls back to a localized string resource
        // instead of an empty string.
        return getSharedPreferences().getString(Constants.CHANNEL_NAME, Application
                .getInstance().getString(R.string.music_smartmusic));
    }

    public synchronized int getChannelId() {
        // -1 signals that no channel has been chosen yet.
        return getSharedPreferences().getInt(Constants.CHANNEL_ID, -1);
    }

    public synchronized void setUser(long userId) {
        // The id is saved before MiPush is told about it, and the push account name is the id in
        // decimal, e.g. 1024 becomes "1024".
        getEditor().putLong(Constants.USER_ID, userId).apply();
        MiPushClient.setUserAccount(Application.getInstance(), String.valueOf(userId), "");
    }

    public synchronized long getUser() {
        return getSharedPreferences().getLong(Constants.USER_ID, 0);
    }

    /**
     * Must read the current id before it is reset, because the unregister call needs the old
     * account string; reversing the two lines would unregister "0".
     */
    public synchronized void clearUser() {
        MiPushClient.unsetUserAccount(Application.getInstance(), String.valueOf(getUser()), "");
        getEditor().putLong(Constants.USER_ID, 0).apply();
    }

    public synchronized void setClientToken(String token) {
        getEditor().putString(Constants.CLIENT_TOKEN, token).apply();
    }

    public synchronized String getClientToken() {
        return getSharedPreferences().getString(Constants.CLIENT_TOKEN, "");
    }

    public synchronized void setLanguageIndex(int index) {
        // Copies the current index into LAST_LANGUAGE before overwriting it; e.g. with index 2
        // stored, calling with 0 leaves last=2 and current=0. On the first ever call the saved
        // previous index is -1.
        getEditor().putInt(Constants.LAST_LANGUAGE, getLanguageIndex()).apply();
        getEditor().putInt(Constants.SET_LANGUAGE, index).apply();
    }

    public synchronized int getLanguageIndex() {
        return getSharedPreferences().getInt(Constants.SET_LANGUAGE, -1);
    }

    public synchronized int getLanguageLastIndex() {
        // The default of 1 only applies before setLanguageIndex has ever run; after that the
        // stored previous index is returned, which may be -1.
        return getSharedPreferences().getInt(Constants.LAST_LANGUAGE, 1);
    }

    public synchronized void setHost(String host, String serverName) {
        getEditor().putString(Constants.SERVER_HOST, host).apply();
        getEditor().putString(Constants.SERVER_NAME, serverName).apply();
        // Called only after both keys have been applied, so the reset runs after the new host and
        // name are in the in-memory preferences.
        ServerConfig.getInstance().resetHost();
    }

    public synchronized void setServerName(String serverName) {
        getEditor().putString(Constants.SERVER_NAME, serverName).apply();
    }

    public synchronized String getHost() {
        return getSharedPreferences().getString(Constants.SERVER_HOST, "");
    }

    public synchronized String getServerName() {
        // Defaults to "cn" when no server has been chosen.
        return getSharedPreferences().getString(Constants.SERVER_NAME, "cn");
    }

    public synchronized boolean isChinaMainland() {
        // Substring test, not equality: "cn" and any other name containing "cn" count as mainland,
        // so the default server does too.
        return getServerName().contains("cn");
    }

    public synchronized void setDeviceId(String deviceId) {
        getEditor().putString(Constants.DEVICE_ID, deviceId).apply();
    }

    public synchronized DeviceId getDeviceId() {
        // Builds a new DeviceId on each call from the stored string, passing an empty string when
        // none has been saved.
        String deviceIdStr = getSharedPreferences().getString(Constants.DEVICE_ID, "");
        return new DeviceId(deviceIdStr);
    }

    public synchronized boolean isCustomMade() {
        // Parses the stored id twice; true only when the custom type exists and contains "01".
        return getDeviceId().getCustomType() != null && getDeviceId().getCustomType()
                .contains("01");
    }

    public synchronized void setRelaxVolume(int value) {
        getEditor().putInt(Constants.RELAX_VOLUME, value).apply();
    }

    public synchronized int getRelaxVolume() {
        // -1 means no relax volume has been saved yet.
        return getSharedPreferences().getInt(Constants.RELAX_VOLUME, -1);
    }

    public synchronized void setAlarmVolume(int value) {
        getEditor().putInt(Constants.ALARM_VOLUME, value).apply();
    }

    public synchronized int getAlarmVolume() {
        // -1 means no alarm volume has been saved yet.
        return getSharedPreferences().getInt(Constants.ALARM_VOLUME, -1);
    }

    public synchronized void setUpdateData(long appVersionTick) {
        getEditor().putLong(Constants.APP_VERSION_TICK, appVersionTick).apply();
    }

    /**
     * Answers whether the stored tick falls on today's date and records the current time whenever
     * it does not, so the first call on a new day returns false and later calls that day return
     * true. E.g. stored 09:00 today and now 15:00 gives true with no write; stored 23:00 yesterday
     * and now 01:00 gives false and stores 01:00.
     */
    public synchronized boolean isSameDay() {
        boolean isSameDay = false;
        long lastTick = getSharedPreferences().getLong(Constants.APP_VERSION_TICK, -1);
        Calendar last;
        Calendar current;
        current = Calendar.getInstance();
        last = Calendar.getInstance();
        // With no saved tick this is -1 ms; the calendar fields read from it are never used,
        // because the next check rejects -1 first.
        last.setTimeInMillis(lastTick);
        // A stored tick later than now, for instance after the device clock moved back, is treated
        // like a missing one and overwritten with the current time.
        if (lastTick != -1 && !last.after(current)) {
            // Year, month and day are compared in the default time zone of Calendar.getInstance,
            // so the day boundary is local midnight.
            if (current.get(Calendar.YEAR) == last.get(Calendar.YEAR) &&
                    current.get(Calendar.MONTH) == last.get(Calendar.MONTH) &&
                    current.get(Calendar.DAY_OF_MONTH) == last.get(Calendar.DAY_OF_MONTH)) {
                isSameDay = true;
            } else {
                setUpdateData(current.getTimeInMillis());
            }
        } else {
            setUpdateData(current.getTimeInMillis());
        }
        return isSameDay;
    }

    public synchronized void setMessageCheckTime() {
        // Records now as the last check time and clears the unread flag in the same call.
        getEditor().putLong(Constants.LAST_MSG_CHECK_TICK, Calendar.getInstance().getTimeInMillis())
                .apply();
        setMessageUnread(false);
    }

    public synchronized void checkMessageUnread(Date date) {
        // With no check ever recorded the tick is -1, one millisecond before the epoch, so any
        // later message date marks messages unread.
        long lastCheckTick = getSharedPreferences().getLong(Constants.LAST_MSG_CHECK_TICK, -1);
        Date dateLastCheck = new Date(lastCheckTick);
        // Strictly after: a message dated at exactly the last check time counts as read.
        boolean isUnread = date.after(dateLastCheck);
        setMessageUnread(isUnread);
    }

    /**
     * Private so the flag changes only through setMessageCheckTime and checkMessageUnread.
     */
    private synchronized void setMessageUnread(boolean isUnread) {
        getEditor().putBoolean(Constants.MSG_UNREAD, isUnread).apply();
    }

    public synchronized boolean isMessageUnread() {
        return getSharedPreferences().getBoolean(Constants.MSG_UNREAD, false);
    }

    public synchronized void setGuideHowToUse(boolean guide) {
        getEditor().putBoolean(Constants.HOW_TO_USE, guide).apply();
    }

    public synchronized boolean isGuideHowToUse() {
        // Guide flags default to false, meaning the guide has not been marked yet.
        return getSharedPreferences().getBoolean(Constants.HOW_TO_USE, false);
    }

    public synchronized void setGuideData(boolean guide) {
        getEditor().putBoolean(Constants.HOW_TO_USE_DATA, guide).apply();
    }

    public synchronized boolean isGuideData() {
        return getSharedPreferences().getBoolean(Constants.HOW_TO_USE_DATA, false);
    }

    public synchronized void setGuideRelax(boolean guide) {
        getEditor().putBoolean(Constants.HOW_TO_USE_RELAX, guide).apply();
    }

    public synchronized boolean isGuideRelax() {
        return getSharedPreferences().getBoolean(Constants.HOW_TO_USE_RELAX, false);
    }

    public synchronized void setLocalMusicName(String name) {
        getEditor().putString(Constants.LOCAL_MUSIC_NAME, name).apply();
    }

    public synchronized String getLocalMusicName() {
        return getSharedPreferences().getString(Constants.LOCAL_MUSIC_NAME, "");
    }

    public synchronized void setLocalMusicPath(String path) {
        getEditor().putString(Constants.LOCAL_MUSIC_PATH, path).apply();
    }

    public synchronized String getLocalMusicPath() {
        return getSharedPreferences().getString(Constants.LOCAL_MUSIC_PATH, "");
    }

    /**
     * Writes empty strings instead of removing the keys, so the getters afterwards return the same
     * "" as on a fresh install.
     */
    public synchronized void clearLocalMusic() {
        getEditor().putString(Constants.LOCAL_MUSIC_NAME, "").apply();
        getEditor().putString(Constants.LOCAL_MUSIC_PATH, "").apply();
    }

    /**
     * ----------------------------------------------------
     * 抽屉标签实验室设置
     */
    public synchronized void setShake(boolean setShake) {
        getEditor().putBoolean(Constants.LAB_SHAKE, setShake).apply();
    }

    public synchronized boolean isShake() {
        // Shake defaults to true while music order defaults to false.
        return getSharedPreferences().getBoolean(Constants.LAB_SHAKE, true);
    }

    public synchronized void setMusicOrder(boolean musicOrder) {
        getEditor().putBoolean(Constants.LAB_MUSIC, musicOrder).apply();
    }

    public synchronized boolean isMusicOrder() {
        return getSharedPreferences().getBoolean(Constants.LAB_MUSIC, false);
    }

    /**
     * ----------------------------------------------------
     * BLE配置
     */

    public synchronized void setBleMac(String mac) {
        getEditor().putString(Constants.BLE_MAC, mac).apply();
    }

    public synchronized String getBleMac() {
        return getSharedPreferences().getString(Constants.BLE_MAC, "");
    }

    public synchronized void setBleHardware(String hardware) {
        getEditor().putString(Constants.BLE_HARDWARE, hardware).apply();
    }

    public synchronized String getBleHardware() {
        return getSharedPreferences().getString(Constants.BLE_HARDWARE, "");
    }

    public synchronized void setBleFirmware(String firmware) {
        getEditor().putString(Constants.BLE_FIRMWARE, firmware).apply();
    }

    public synchronized String getBleFirmware() {
        return getSharedPreferences().getString(Constants.BLE_FIRMWARE, "");
    }

    /**
     * Clears each value through its own setter, each with its own editor; re-entering the same
     * lock is allowed because synchronized is reentrant.
     */
    public synchronized void unBindBle() {
        setBleMac("");
        setBleFirmware("");
        setBleHardware("");
    }

    /**
     * Only hardware and firmware decide the result; the MAC is not checked, so a saved MAC with
     * empty versions still reads as unbound.
     */
    public synchronized boolean isHasBind() {
        return !getBleHardware().equals("") && !getBleFirmware().equals("");
    }

    /**
     * ----------------------------------------------------
     * 小睡模式
     */

    public synchronized void setPlayMode(int mode) {
        getEditor().putInt(Constants.PLAY_MODE, mode).apply();
    }

    public synchronized int getPlayMode() {
        // Returns play mode 0 when none has been saved.
        return getSharedPreferences().getInt(Constants.PLAY_MODE, 0);
    }

    public synchronized void setRelaxModeIsBrainMusic(boolean mode) {
        getEditor().putBoolean(Constants.RELAX_IS_BRAIN_MUSIC, mode).apply();
    }

    public synchronized boolean getRelaxModeIsBrainMusic() {
        // Defaults to true until a relax mode is explicitly saved.
        return getSharedPreferences().getBoolean(Constants.RELAX_IS_BRAIN_MUSIC, true);
    }

    public synchronized boolean isSleepIgnore() {
        return getSharedPreferences().getBoolean(Constants.SLEEP_TIP_IGNORE, false);
    }

    /**
     * Can only set the flag to true; no method shown here clears it again.
     */
    public synchronized void setSleepTipIgnore() {
        getEditor().putBoolean(Constants.SLEEP_TIP_IGNORE, true).apply();
    }
}
