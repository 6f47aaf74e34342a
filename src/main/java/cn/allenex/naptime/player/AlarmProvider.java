/*
 * A lazily created, process-wide holder. The alarm is null until setCurAlarm runs, and the
 * synchronized accessors let any thread read the alarm last set.
 */
package cn.allenex.naptime.player;

import cn.allenex.naptime.model.Noise;

/** Holds the alarm sound that MediaManager plays. */
public class AlarmProvider {
    private static AlarmProvider mInstance;
    private Noise mCurAlarm;

    public static synchronized AlarmProvider getInstance() {
        if (mInstance == null) {
            mInstance = new AlarmProvider();
        }
        return mInstance;
    }

    public synchronized Noise getCurAlarm() {
        return mCurAlarm;
    }

    public synchronized void setCurAlarm(Noise alarm) {
        mCurAlarm = alarm;
    }
}
