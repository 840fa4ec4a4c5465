/*
 * Holds a table from an enum ordinal to a 1-based case number, filled once when the class loads;
 * any ordinal left unassigned stays 0.
 */
package com.app.mobile;

// Maps audio device ordinals to switch case indices
public abstract class AudioDeviceMapping {
	public static final int[] ordinalMap = new int[common.EnumUtils.values(5).length];

	static {
		// Ordinals 2 and 3 are swapped: ordinal 3 gets case 3 and ordinal 2 gets case 4.
		try {
			ordinalMap[0] = 1;
		} catch (NoSuchFieldError ignored) {}
		try {
			ordinalMap[1] = 2;
		} catch (NoSuchFieldError ignored) {}
		try {
			ordinalMap[3] = 3;
		} catch (NoSuchFieldError ignored) {}
		try {
			ordinalMap[2] = 4;
		} catch (NoSuchFieldError ignored) {}
		try {
			ordinalMap[4] = 5;
		} catch (NoSuchFieldError ignored) {}
	}
}
