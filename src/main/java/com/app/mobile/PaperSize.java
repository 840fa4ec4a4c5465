/*
 * Lists paper sizes, each with a numeric code, and parcels a constant by its ordinal.
 */
package com.app.mobile;

import android.os.Parcel;
import android.os.Parcelable;

public enum PaperSize implements Parcelable {

	AUTO(-1),
	CUSTOM(0),
	LETTER(1),
	LEGAL(5),
	EXECUTIVE(7),
	A4(9),
	A5(11),
	B5(13),
	ENV_10(20),
	ENV_DL(27),
	ENV_C6(31),
	JAPANESE_POSTCARD(43),
	A6(70),
	DBL_JAPANESE_POSTCARD_ROTATED(82);

	public final int code;

	private PaperSize(int code) {
		this.code = code;
	}

	public static final Parcelable.Creator<PaperSize> CREATOR = new PaperSizeCreator();
	
	@Override
	public String toString() {
		// Turns ENV_10 into "Env 10" and keeps A4 as "A4"; only the first letter stays upper case.
		String name = super.toString().replace('_', ' ');
		if (name.length() == 0) {
			return "";
		} else if (name.length() == 1) {
			return name.toUpperCase();
		} else {
			return name.substring(0, 1).toUpperCase() + name.substring(1).toLowerCase();
		}
	}
	
	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		// Writes the ordinal, not code, so reordering the constants changes what parceled values
		// read back as.
		dest.writeInt(ordinal());
	}
}
