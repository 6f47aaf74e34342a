/*
 * One note of a music piece: instrument, pitch, pan, duration and a list of volume control points,
 * which every constructor sets to an empty list.
 */
package com.allenex.hardware.jni;

import java.util.ArrayList;

public class NoteCommand {
    public int instrument;
    public int pitch;
    public double pan;
    public int duration;
    ArrayList<VolumeControlPoint> volumeControlPoints;

    public NoteCommand() {
        volumeControlPoints = new ArrayList<VolumeControlPoint>();
    }

    /**
     * Maps the int instrument to BrainMusicType by ordinal; a value outside the enum's range
     * throws ArrayIndexOutOfBoundsException.
     */
    public BrainMusicType getInstrument() {
        return BrainMusicType.values()[instrument];
    }

    /**
     * The parameters put duration before pan, unlike the field order.
     */
    public NoteCommand(int instrument, int pitch, int duration, double pan) {
        this.instrument = instrument;
        this.pitch = pitch;
        this.pan = pan;
        this.duration = duration;
        this.volumeControlPoints = new ArrayList<VolumeControlPoint>();
    }

    @Override
    public String toString() {
        return "NoteCommand{" +
                "instrument=" + instrument +
                ", pitch=" + pitch +
                ", pan=" + pan +
                ", duration=" + duration +
                ", volumeControlPoints=" + volumeControlPoints +
                '}';
    }
}
