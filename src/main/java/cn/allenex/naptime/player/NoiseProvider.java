/*
 * Lazily creates one shared instance on the first getInstance call and keeps a single current
 * noise behind synchronized accessors, so threads see each other's writes.
 */
package cn.allenex.naptime.player;

import cn.allenex.naptime.model.Noise;

/** Holds the noise that MediaManager plays. */
public class NoiseProvider {
    private static NoiseProvider mInstance;
    /**
     * Null until setCurNoise is first called.
     */
    private Noise mCurNoise;

    public static synchronized NoiseProvider getInstance() {
        if (mInstance == null) {
            mInstance = new NoiseProvider();
        }
        return mInstance;
    }

    public synchronized Noise getCurNoise() {
        return mCurNoise;
    }

    public synchronized void setCurNoise(Noise noise) {
        mCurNoise = noise;
    }
}
