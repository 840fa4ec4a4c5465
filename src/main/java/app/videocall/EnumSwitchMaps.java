/*
 * Builds four lookup tables at class load that turn enum ordinals into small case numbers starting
 * at 1, so switch statements elsewhere can branch on an int. Each table is sized from its enum's
 * value count and filled one slot per try block; a slot that is never written stays 0. Each try
 * catches only NoSuchFieldError, so an index past the array end throws
 * ArrayIndexOutOfBoundsException and class initialization fails. Each table must therefore be
 * longer than the highest index written into it.
 */
package app.videocall;

import common.EnumUtils;

public abstract class EnumSwitchMaps {
    /**
     * Five slots are filled, and the case numbers do not follow index order: index 3 gets 1 and
     * index 1 gets 5.
     */
    public static final int[] deviceStatuses = new int[EnumUtils.values(5).length];
    public static final int[] captureDevices;
    public static final int[] qualityLevels;
    public static final int[] eventKindSwitch;

    static {
        try {
            deviceStatuses[3] = 1;
        } catch (NoSuchFieldError e) {
        }
        try {
            deviceStatuses[2] = 2;
        } catch (NoSuchFieldError e) {
        }
        try {
            deviceStatuses[0] = 3;
        } catch (NoSuchFieldError e) {
        }
        try {
            deviceStatuses[4] = 4;
        } catch (NoSuchFieldError e) {
        }
        try {
            deviceStatuses[1] = 5;
        } catch (NoSuchFieldError e) {
        }
        // Index 1 maps to case 1, index 2 to case 2 and index 0 to case 3.
        captureDevices = new int[EnumUtils.values(3).length];
        try {
            captureDevices[1] = 1;
        } catch (NoSuchFieldError e) {
        }
        try {
            captureDevices[2] = 2;
        } catch (NoSuchFieldError e) {
        }
        try {
            captureDevices[0] = 3;
        } catch (NoSuchFieldError e) {
        }
        // Sized by QualityLevel itself: Good (ordinal 0), Average (1) and Bad (2) map to cases 1,
        // 2 and 3.
        qualityLevels = new int[QualityLevel.values().length];
        try {
            qualityLevels[0] = 1;
        } catch (NoSuchFieldError e) {
        }
        try {
            qualityLevels[1] = 2;
        } catch (NoSuchFieldError e) {
        }
        try {
            qualityLevels[2] = 3;
        } catch (NoSuchFieldError e) {
        }
        // Needs at least 36 slots because index 35 is written; case numbers follow index order
        // only up to index 16.
        eventKindSwitch = new int[EnumUtils.values(36).length];
        try {
            eventKindSwitch[0] = 1;
        } catch (NoSuchFieldError e) {
        }
        try {
            eventKindSwitch[1] = 2;
        } catch (NoSuchFieldError e) {
        }
        try {
            eventKindSwitch[2] = 3;
        } catch (NoSuchFieldError e) {
        }
        try {
            eventKindSwitch[3] = 4;
        } catch (NoSuchFieldError e) {
        }
        try {
            eventKindSwitch[4] = 5;
        } catch (NoSuchFieldError e) {
        }
        try {
            eventKindSwitch[5] = 6;
        } catch (NoSuchFieldError e) {
        }
        try {
            eventKindSwitch[6] = 7;
        } catch (NoSuchFieldError e) {
        }
        try {
            eventKindSwitch[7] = 8;
        } catch (NoSuchFieldError e) {
        }
        try {
            eventKindSwitch[8] = 9;
        } catch (NoSuchFieldError e) {
        }
        try {
            eventKindSwitch[9] = 10;
        } catch (NoSuchFieldError e) {
        }
        try {
            eventKindSwitch[10] = 11;
        } catch (NoSuchFieldError e) {
        }
        try {
            eventKindSwitch[11] = 12;
        } catch (NoSuchFieldError e) {
        }
        try {
            eventKindSwitch[12] = 13;
        } catch (NoSuchFieldError e) {
        }
        try {
            eventKindSwitch[13] = 14;
        } catch (NoSuchFieldError e) {
        }
        try {
            eventKindSwitch[14] = 15;
        } catch (NoSuchFieldError e) {
        }
        try {
            eventKindSwitch[15] = 16;
        } catch (NoSuchFieldError e) {
        }
        try {
            eventKindSwitch[16] = 17;
        } catch (NoSuchFieldError e) {
        }
        // Index 17 is skipped and stays 0, so that ordinal matches no case; index 18 continues
        // with case 18.
        try {
            eventKindSwitch[18] = 18;
        } catch (NoSuchFieldError e) {
        }
        // Indices 28 to 30 take cases 19 to 21 before indices 19 to 27 take cases 22 to 30. For
        // example, index 28 gives 19 and index 19 gives 22.
        try {
            eventKindSwitch[28] = 19;
        } catch (NoSuchFieldError e) {
        }
        try {
            eventKindSwitch[29] = 20;
        } catch (NoSuchFieldError e) {
        }
        try {
            eventKindSwitch[30] = 21;
        } catch (NoSuchFieldError e) {
        }
        try {
            eventKindSwitch[19] = 22;
        } catch (NoSuchFieldError e) {
        }
        try {
            eventKindSwitch[20] = 23;
        } catch (NoSuchFieldError e) {
        }
        try {
            eventKindSwitch[21] = 24;
        } catch (NoSuchFieldError e) {
        }
        try {
            eventKindSwitch[22] = 25;
        } catch (NoSuchFieldError e) {
        }
        try {
            eventKindSwitch[23] = 26;
        } catch (NoSuchFieldError e) {
        }
        try {
            eventKindSwitch[24] = 27;
        } catch (NoSuchFieldError e) {
        }
        try {
            eventKindSwitch[25] = 28;
        } catch (NoSuchFieldError e) {
        }
        try {
            eventKindSwitch[26] = 29;
        } catch (NoSuchFieldError e) {
        }
        try {
            eventKindSwitch[27] = 30;
        } catch (NoSuchFieldError e) {
        }
        // From index 31 on, index and case number are equal again, up to 35.
        try {
            eventKindSwitch[31] = 31;
        } catch (NoSuchFieldError e) {
        }
        try {
            eventKindSwitch[32] = 32;
        } catch (NoSuchFieldError e) {
        }
        try {
            eventKindSwitch[33] = 33;
        } catch (NoSuchFieldError e) {
        }
        try {
            eventKindSwitch[34] = 34;
        } catch (NoSuchFieldError e) {
        }
        try {
            eventKindSwitch[35] = 35;
        } catch (NoSuchFieldError e) {
        }
    }
}
