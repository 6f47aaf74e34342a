/*
 * Pairs amp with time as plain doubles; NoteCommand keeps a list of these in volumeControlPoints
 * and prints them through its toString.
 */
package com.allenex.hardware.jni;

public class VolumeControlPoint {
    double amp;
    double time;

    public VolumeControlPoint(double amp, double time) {
        this.amp = amp;
        this.time = time;
    }

    @Override
    public String toString() {
        return "VolumeControlPoint{" +
                "amp=" + amp +
                ", time=" + time +
                '}';
    }
}
