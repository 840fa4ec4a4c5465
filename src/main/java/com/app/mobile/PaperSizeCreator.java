/*
 * Rebuilds a PaperSize from the ordinal written by writeToParcel; an ordinal outside values()
 * throws.
 */
package com.app.mobile;

import android.os.Parcel;
import android.os.Parcelable;

public final class PaperSizeCreator implements Parcelable.Creator {

	@Override
	public Object createFromParcel(Parcel source) {
		return PaperSize.values()[source.readInt()];
	}

	@Override
	public Object[] newArray(int size) {
		return new PaperSize[size];
	}
}
