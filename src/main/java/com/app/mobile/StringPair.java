package com.app.mobile;

import android.util.Pair;

/** Account name/type pair; equal when both values are equal (Pair.equals). */
class StringPair extends Pair<String, String> {
    /**
     * Pair's hashCode agrees with equals, so instances work as map keys.
     */
    StringPair(String first, String second)
    {
        super(first, second);
    }
}
