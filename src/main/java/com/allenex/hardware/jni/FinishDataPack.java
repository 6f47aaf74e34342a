package com.allenex.hardware.jni;

import java.util.ArrayList;
import java.util.List;

// Filled by libnaptime through GetFieldID: field names and types must match the native side.
// Times are in minutes; degrees and score run from 0 to 100.
public class FinishDataPack {
    public double soberTime;
    public double sleepLightTime;
    public double sleepHeavyTime;
    public double relaxDegree;
    public double sleepDegree;
    public double totalScore;
    int sleepStateValueSize;
    int sleepStateRecordSize;
    List<Double> sleepStateValue = new ArrayList<>();
    List<Integer> sleepStateRecord = new ArrayList<>();

    public int getSleepStateValueSize() {
        return sleepStateValueSize;
    }

    public int getSleepStateRecordSize() {
        return sleepStateRecordSize;
    }
}
