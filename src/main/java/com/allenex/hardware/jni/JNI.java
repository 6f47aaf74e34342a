/*
 * Singleton bridge to the native naptime library, which is loaded once when the class initialises.
 * dataInit sets the batch size, empties the buffer and initialises the native side, so it comes
 * before any appending. append buffers raw samples and hands each full batch to appendRawData.
 * Results come back through getAnalyzedDataPack, instantProcess or getMusicPiece, and finish ends
 * a session by reading the final data back in chunks of 200.
 */
package com.allenex.hardware.jni;

import java.util.ArrayList;
import java.util.List;

import kotlin.jvm.functions.Function2;

public class JNI {
    private static volatile JNI mInstance;

    /**
     * Double-checked locking: because mInstance is volatile, a thread that sees it non-null also
     * sees the fully constructed object.
     */
    public static JNI getInstance() {
        if (mInstance == null) {
            synchronized (JNI.class) {
                if (mInstance == null) {
                    mInstance = new JNI();
                }
            }
        }
        return mInstance;
    }

    private JNI() {

    }

    static {
        System.loadLibrary("naptime");
    }

    public native String getVersion();

    public native void initialize(float samplingRate);

    /**
     * Turns a dotted decimal version into two hex digits per part plus a trailing 00, so 2.1.3
     * gives 02010300. A result that is not 8 characters long, such as one from two parts or from a
     * part above 255, falls back to 02000000.
     */
    public String getVersionCode(){
        String versionName=getVersion();
        String[] split = versionName.split("\\.");
        StringBuilder builder=new StringBuilder();
        for (String s : split) {
            builder.append(String.format("%02x",Integer.valueOf(s)));
        }
        builder.append("00");
        return builder.toString().length()==8?builder.toString():"02000000";
    }

    // 算法：计算每次要传入数据的个数
    // EEG2.0：每次传入的点是256个
    // EEG3.0：每次传入的点是250个
    List<Double> temp = new ArrayList<>();
    int length = 250;

    public void dataInit(float samplingRate) {
        // Only exactly 3.0f selects 250; every other rate selects 256. Values left from before
        // are dropped, since append checks only for equality with the batch size.
        if (samplingRate==3.0f){
            length = 250;
        }else{
            length = 256;
        }
        temp.clear();
        initialize(samplingRate);
    }

    public FinishDataPack finish() {
        // stop all
        finishAll();

        FinishDataPack dp = new FinishDataPack();
        getFinishDataPack(dp);
        // Native code reports the totals, and each pass asks for up to 200 entries starting at
        // index; for example, 450 values take requests at 0, 200 and 400.
        for (int index = 0; index < dp.getSleepStateValueSize(); index += 200) {
            List<Double> values = getFinishSleepStateValue(index, 200);
            dp.sleepStateValue.addAll(values);
        }
        for (int index = 0; index < dp.getSleepStateRecordSize(); index += 200) {
            List<Integer> values = getFinishSleepStateRecord(index, 200);
            dp.sleepStateRecord.addAll(values);
        }
        // return FinishData if you need
        return dp;
    }

    private native void finishAll();

    // call this method for sleep audio analysis
    public native void clearAudioData();

    public native void setTouchState(boolean touched);

    public native void setManualOperated(double operated);

    // call this method to pass audio data for sleep audio analysis
    public native void appendAudioData(List<Double> audioDataList);

    // return true if data is ready
    public native boolean audioDataToSleepManager();

    public native void appendAnalyzedData(double hr, double hrTP, int posAmount, int negAmount);

    private native void getAnalyzedDataPack(AnalyzedDataPack dp);

    public native int getMusicPieces(ArrayList<MusicPiece> mpList);

    private native void getFinishDataPack(FinishDataPack dp);

    private native List<Double> getFinishSleepStateValue(int index, int count);

    private native List<Integer> getFinishSleepStateRecord(int index, int count);

    public native boolean rawDataToNapManager();

    public native void rawDataToNapManagerInstant(InstantResult instantResult);


    /**
     * Returns null when native code has no new result ready. Otherwise it fills the pack, collects
     * the music pieces and invokes the callback before returning, with the int state mapped to
     * MusicState by ordinal.
     */
    public AnalyzedDataPack getAnalyzedDataPack(Function2<List<MusicPiece>, MusicState, Void> getMusicPieceCallback) {
        AnalyzedDataPack analyzedDataPack = null;
        boolean result = rawDataToNapManager();
        if (result) {
            analyzedDataPack = new AnalyzedDataPack();
            getAnalyzedDataPack(analyzedDataPack);
            ArrayList<MusicPiece> mpList = new ArrayList<MusicPiece>();
            int musicState = getMusicPieces(mpList);
            getMusicPieceCallback.invoke(mpList, MusicState.values()[musicState]);
        }
        return analyzedDataPack;
    }

    public InstantResult instantProcess(){
        InstantResult instantResult=new InstantResult();
        rawDataToNapManagerInstant(instantResult);
        return instantResult;
    }

    public native boolean rawDataToSleepManager();


    public native void appendRawData(List<Double> rawDataList);

    public native boolean rawDataToEEGMusicManager();

    /**
     * Every value is fed in, even after a batch has been sent, and the result is true if at least
     * one batch was handed over during this call.
     */
    public boolean append(double[] values) {
        boolean isAnalyzed = false;
        for (double value : values) {
            isAnalyzed |= append(value);
        }
        return isAnalyzed;
    }


    /**
     * 缓存原始数据，凑满一批后传入算法
     *
     * @return 本次是否传入了一批数据
     */
    public boolean append(double value) {
        temp.add(value);
        boolean isAnalyzed = false;
        // With a length of 250, the 250th append sends all 250 values. temp is cleared only after
        // appendRawData returns, so the native call reads the full batch.
        if (length == temp.size()) {
            appendRawData(temp);
            temp.clear();
            isAnalyzed = true;
        }
        return isAnalyzed;
    }

    /**
     * @Deprecated 使用getAnalyzedDataPack方法替代
     */
    @Deprecated
    public List<MusicPiece> getMusicPiece() {
        ArrayList<MusicPiece> mpList = new ArrayList<MusicPiece>();
        // Returns an empty list when native code reports that no music is ready.
        if (rawDataToEEGMusicManager()) {
            getMusicPieces(mpList);
            return mpList;
        }
        return mpList;
    }

}
