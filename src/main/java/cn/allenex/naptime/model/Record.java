/*
 * Holds one nap session in two forms: Gson's JSON, through the SerializedName keys, and a row that
 * RecordDao writes and reads back field by field, except the musics. The class has only the
 * implicit no-argument constructor. Both Gson and RecordDao build an empty record and then fill
 * its fields.
 */
package cn.allenex.naptime.model;

import com.google.gson.annotations.SerializedName;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;

/**
 * One nap session. Durations are in seconds. A record not yet uploaded has a negative local id
 * (minus its start time in milliseconds); the server assigns the positive one.
 */
public class Record {
    @SerializedName("user_id")
    private long mUserID;
    /**
     * Holds the negative local id until the upload's answer brings the server's. RecordDao can
     * look a record up by either id.
     */
    @SerializedName("record_id")
    private long mRecordID;
    /**
     * RecordDao stores this as epoch milliseconds and matches sessions on it exactly, so it must
     * be set before the record is stored or looked up.
     */
    @SerializedName("start_time")
    private Date mStartTime;
    @SerializedName("duration")
    private int mDuration;
    /**
     * Starts empty, so a record built in code, or parsed without the key, has an empty list rather
     * than null.
     */
    @SerializedName("musics")
    private List<Music> mMusics = new ArrayList<>();
    @SerializedName("clock_mode")
    private short mClockMode;
    @SerializedName("device_id")
    private String mDeviceId;
    @SerializedName("version")
    private String mVersion;
    @SerializedName("sober_duration")
    private int mSoberDuration;
    @SerializedName("sleep_light_duration")
    private int mSleepLightDuration;
    @SerializedName("sleep_heavy_duration")
    private int mSleepHeavyDuration;
    @SerializedName("relax_degree")
    private short mRelaxDegree;
    @SerializedName("sleep_degree")
    private short mSleepDegree;
    @SerializedName("score")
    private short mScore;

    public long getUserID() {
        return mUserID;
    }

    public void setUserID(long userID) {
        this.mUserID = userID;
    }

    public long getRecordID() {
        return mRecordID;
    }

    public void setRecordID(long recordID) {
        this.mRecordID = recordID;
    }

    public Date getStartTime() {
        return mStartTime;
    }

    public void setStartTime(Date startTime) {
        this.mStartTime = startTime;
    }

    /**
     * Builds a new formatter on each call, with the device's default locale and time zone. For
     * example, the pattern "HH:mm" for a start at 13:05 gives "13:05". A start time must be set.
     */
    public String getStartTimeFormat(String pattern) {
        return new SimpleDateFormat(pattern, Locale.getDefault()).format(mStartTime);
    }

    public int getDuration() {
        return mDuration;
    }

    public void setDuration(int duration) {
        this.mDuration = duration;
    }

    /**
     * Returns the record's own list, not a copy, so changes made by a caller show in the record
     * and in its JSON.
     */
    public List<Music> getMusics() {
        return mMusics;
    }

    /**
     * Stores the given list itself; later changes to that list change the record.
     */
    public void setMusics(List<Music> musics) {
        this.mMusics = musics;
    }

    public short getClockMode() {
        return mClockMode;
    }

    public void setClockMode(short clockMode) {
        this.mClockMode = clockMode;
    }

    public String getDeviceId() {
        return mDeviceId;
    }

    public void setDeviceId(String deviceId) {
        this.mDeviceId = deviceId;
    }

    public String getVersion() {
        return mVersion;
    }

    public void setVersion(String version) {
        this.mVersion = version;
    }

    public int getSoberDuration() {
        return mSoberDuration;
    }

    public void setSoberDuration(int soberDuration) {
        this.mSoberDuration = soberDuration;
    }

    public int getSleepLightDuration() {
        return mSleepLightDuration;
    }

    public void setSleepLightDuration(int sleepLightDuration) {
        this.mSleepLightDuration = sleepLightDuration;
    }

    public int getSleepHeavyDuration() {
        return mSleepHeavyDuration;
    }

    public void setSleepHeavyDuration(int sleepHeavyDuration) {
        this.mSleepHeavyDuration = sleepHeavyDuration;
    }

    public short getRelaxDegree() {
        return mRelaxDegree;
    }

    public void setRelaxDegree(short relaxDegree) {
        this.mRelaxDegree = relaxDegree;
    }

    public short getSleepDegree() {
        return mSleepDegree;
    }

    public void setSleepDegree(short sleepDegree) {
        this.mSleepDegree = sleepDegree;
    }

    public short getScore() {
        return mScore;
    }

    public void setScore(short score) {
        this.mScore = score;
    }
}
