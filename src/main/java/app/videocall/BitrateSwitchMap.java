package app.videocall;

/**
 * Video profile ordinal to bitrate case: off 1, low 2, high 3; medium stays 0 (the default limit).
 */
public abstract class BitrateSwitchMap {
    /**
     * Indexed by profile ordinal; index 2 (medium) keeps the array's default 0.
     */
    public static final int[] cases = new int[4];

    static {
        cases[0] = 1;
        cases[1] = 2;
        cases[3] = 3;
    }
}
