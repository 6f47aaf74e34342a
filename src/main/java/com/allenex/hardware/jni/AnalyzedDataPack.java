/*
 * Holds one set of analysis results as six package-private fields, three int and three double,
 * each exposed by a getter. There are no setters, so Java code outside this package can only read
 * the values.
 */
package com.allenex.hardware.jni;

// Filled by libnaptime through GetFieldID: field names and types must match the native side.
public class AnalyzedDataPack {
    int dataQuality;
    int soundControl;
    int awakenStatus;
    double sleepStatusMoveCurrent;
    double restStatusMoveCurrent;
    double lzComplexityMoveCurrent;

    public int getDataQuality() {
        return dataQuality;
    }

    public int getSoundControl() {
        return soundControl;
    }

    public int getAwakenStatus() {
        return awakenStatus;
    }

    public double getSleepStatusMoveCurrent() {
        return sleepStatusMoveCurrent;
    }

    public double getRestStatusMoveCurrent() {
        return restStatusMoveCurrent;
    }

    public double getLzComplexityMoveCurrent() {
        return lzComplexityMoveCurrent;
    }
}
