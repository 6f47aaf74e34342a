/*
 * Central list of SharedPreferences key names, plus the settings file name, read and written by
 * SettingManager. Each string value is the exact key stored on the device, so changing a value
 * makes previously saved data for that setting unreachable and the getter falls back to its
 * default.
 */
package cn.allenex.naptime.setting;

public class Constants {

    /**
     * Name of the private preferences file; changing it points every setting at a new, empty file.
     */
    public static final String SP_SETTING = "setting";
    public static final String CLOCK_INTELLIGENT = "clock_intelligent";
    public static final String CLOCK_NORMAL = "clock_normal";
    public static final String CLOCK_NORMAL_TIME = "clock_normal_time";
    public static final String CLOCK_NAME = "clock_name";
    /**
     * SettingManager stores the chosen alarm sound id under this key through setAlarmId and
     * getAlarmId.
     */
    public static final String CLOCK_SOUND = "clock_sound";

    public static final String ALARM_SLEEP_INTELLIGENT = "alarm_sleep_intelligent";
    public static final String ALARM_SLEEP_TIME = "alarm_sleep_time";
    public static final String ALARM_SLEEP_RANGE = "alarm_sleep_range";

    public static final String HOW_TO_USE_DATA = "how_to_use_data";
    public static final String HOW_TO_USE_RELAX = "how_to_use_relax";
    public static final String HOW_TO_USE = "how_to_use";
    /**
     * Holds the selected noise id, while NOISE_STATE holds its on/off switch and NOISE_VOLUME a
     * float level.
     */
    public static final String NOISE_SOUND = "noise_sound";
    public static final String NOISE_STATE = "noise_state";
    public static final String NOISE_VOLUME = "noise_volume";
    public static final String DATA_PLAY = "data_play";
    public static final String DATA_DOWNLOAD = "data_download";
    public static final String SHAKE_FEEDBACK = "shake_feedback";
    public static final String DEVICE_ID = "device_id";
    public static final String USER_ID = "user_id";

    public static final String CLIENT_TOKEN = "client_token";

    public static final String CHANNEL_ID = "channel_id";
    public static final String CHANNEL_NAME = "channel_name";

    public static final String SET_LANGUAGE = "set_language";
    /**
     * Holds the language index that was active before the most recent setLanguageIndex call.
     */
    public static final String LAST_LANGUAGE = "last_language";

    public static final String SERVER_HOST = "server_host";
    public static final String SERVER_NAME = "server_name";

    public static final String RELAX_VOLUME = "relax_volume";
    public static final String ALARM_VOLUME = "alarm_volume";

    /**
     * Holds a millisecond timestamp that SettingManager.isSameDay compares against the current
     * calendar day.
     */
    public static final String APP_VERSION_TICK = "app_version_tick";
    public static final String LAST_MSG_CHECK_TICK = "last_msg_check_tick";
    public static final String MSG_UNREAD = "msg_unread";
    public static final String LOCAL_MUSIC_NAME = "local_music_name";
    public static final String LOCAL_MUSIC_PATH = "local_music_path";
    public static final String LAB_SHAKE = "lab_shake";
    public static final String LAB_MUSIC = "lab_music";
    public static final String BLE_MAC = "ble_mac";
    /**
     * The string here is the stored key, so it must stay exactly as written for firmware values
     * saved earlier to be found.
     */
    public static final String BLE_FIRMWARE = "ble_fireware";
    public static final String BLE_HARDWARE = "ble_hardware";
    public static final String PLAY_MODE = "play_mode";
    public static final String RELAX_IS_BRAIN_MUSIC = "relax_is_brain_music";
    public static final String SLEEP_TIP_IGNORE = "sleep_tip_ignore";
}
