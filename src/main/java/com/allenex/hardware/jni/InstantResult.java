/*
 * Holds one instant wear and blink reading as ints written by native code; the getters map each
 * int to its enum by ordinal, so a wearStatus of 2 gives GOOD_WEAR.
 */
package com.allenex.hardware.jni;

public class InstantResult {
    int wearStatus;
    int blinkStatus;

    enum BlinkStatus{
        UNBLINK,
        BLINK
    }

    enum WearStatus{
        BAD_WEAR,
        POOR_WEAR,
        GOOD_WEAR,
    }

    @Override
    public String toString() {
        return "InstantResult{" +
                "wearStatus=" + wearStatus +
                ", blinkStatus=" + blinkStatus +
                '}';
    }

    public WearStatus getWearStatus() {
        return WearStatus.values()[wearStatus];
    }

    public BlinkStatus getBlinkStatus() {
        return BlinkStatus.values()[blinkStatus];
    }

}
