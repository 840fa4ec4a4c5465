package common;

/**
 * Enums stored as int values 1..n: value v has ordinal v - 1.
 */
public final class EnumUtils {
    private EnumUtils() {
    }

    /**
     * values(3) is {1, 2, 3}; count 0 gives an empty array.
     */
    public static int[] values(int count) {
        int[] values = new int[count];
        for (int i = 0; i < count; i++) values[i] = i + 1;
        return values;
    }

    public static int ordinal(int value) {
        return value - 1;
    }
}
