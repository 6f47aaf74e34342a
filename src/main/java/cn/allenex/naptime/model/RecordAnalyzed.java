/*
 * Holds six analysis values for one sample and serializes them to a fixed hex record for file
 * storage. An instance is built either from an AnalyzedDataPack, narrowing each of its getters to
 * short, or from six explicit shorts. getAnalyzedString writes the six fields in declaration order
 * as two-digit lowercase hex and adds four zero digits. toFileBytes hands that text to HexDump to
 * produce the stored bytes.
 */
package cn.allenex.naptime.model;

import com.allenex.hardware.hardware.HexDump;
import com.allenex.hardware.jni.AnalyzedDataPack;

import org.jetbrains.annotations.NotNull;

public class RecordAnalyzed implements BrainDataUnit {
    private short mDataQuality;
    private short mVolumeState;
    private short mWakeUpState;
    private short mSleepDegree;
    private short mRelaxDegree;
    private short mWearState;

    @NotNull
    @Override
    public byte[] toFileBytes() {
        // The file form is exactly the hex text from getAnalyzedString converted by HexDump, so
        // both methods always agree on field order.
        return HexDump.hexStringToByteArray(getAnalyzedString());
    }

    public String getAnalyzedString() {
        StringBuilder hexDataStringBuilder = new StringBuilder();
        hexDataStringBuilder.append(formatString(mDataQuality));
        hexDataStringBuilder.append(formatString(mVolumeState));
        hexDataStringBuilder.append(formatString(mWakeUpState));
        hexDataStringBuilder.append(formatString(mSleepDegree));
        hexDataStringBuilder.append(formatString(mRelaxDegree));
        hexDataStringBuilder.append(formatString(mWearState));
        // Four zero hex digits follow the six fields; with every field in 0..255 the text is 16
        // characters, e.g. quality 5 and the rest 0 gives 050000000000 followed by 0000.
        hexDataStringBuilder.append("0000");
        return hexDataStringBuilder.toString();
    }

    /**
     * The short is widened to int and printed as lowercase hex padded to at least two digits: 10
     * becomes 0a, but 300 becomes 12c and a negative value prints as eight digits, so fields keep
     * their two-character width only within 0..255.
     */
    private String formatString(int val) {
        return String.format("%02x", val);
    }

    /**
     * Each int from the pack is cast to short, keeping only its low 16 bits; the sleep, relax and
     * wear fields take the pack's current move values.
     */
    public RecordAnalyzed(AnalyzedDataPack analyzedDataPack) {
        this.mDataQuality = (short) analyzedDataPack.getDataQuality();
        this.mVolumeState = (short) analyzedDataPack.getSoundControl();
        this.mWakeUpState = (short) analyzedDataPack.getAwakenStatus();
        this.mSleepDegree = (short) analyzedDataPack.getSleepStatusMoveCurrent();
        this.mRelaxDegree = (short) analyzedDataPack.getRestStatusMoveCurrent();
        this.mWearState = (short) analyzedDataPack.getLzComplexityMoveCurrent();
    }

    /**
     * Arguments come in the same order that getAnalyzedString writes the fields.
     */
    public RecordAnalyzed(short dataQuality, short volumeControl, short wakeUp, short sleepDegree, short relaxDegree, short wearState) {
        this.mDataQuality = dataQuality;
        this.mVolumeState = volumeControl;
        this.mWakeUpState = wakeUp;
        this.mSleepDegree = sleepDegree;
        this.mRelaxDegree = relaxDegree;
        this.mWearState = wearState;
    }

    public short getDataQuality() {
        return mDataQuality;
    }

    public short getVolumeState() {
        return mVolumeState;
    }

    public short getWakeUpState() {
        return mWakeUpState;
    }

    public short getSleepDegree() {
        return mSleepDegree;
    }

    public short getRelaxDegree() {
        return mRelaxDegree;
    }

    public short getWearState() {
        return mWearState;
    }

    public enum VolumeState {
        NORMAL, MIDDLE, LOW
    }

    public enum WakeUpState {
        NO, YES
    }

    public enum WearState {
        UNNORMAL, NORMAL
    }

    @Override
    public String toString() {
        return "RecordAnalyzed{" +
                "mDataQuality=" + mDataQuality +
                ", mVolumeState=" + mVolumeState +
                ", mWakeUpState=" + mWakeUpState +
                ", mSleepDegree=" + mSleepDegree +
                ", mRelaxDegree=" + mRelaxDegree +
                ", mWearState=" + mWearState +
                '}';
    }
}
