package util;

public final class Preconditions {
    /**
     * Throws NullPointerException naming the parameter when value is null.
     */
    public static void checkNotNull(Object value, String name) {
        // Returns normally for any non-null value; name appears only in the message.
        if (value == null)
            throw new NullPointerException("Parameter specified as non-null is null: " + name);
    }
}
