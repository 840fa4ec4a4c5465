/*
 * Plain holder of a picture's mirror flag, scale, matrix and rotation, passed to saveFrame.
 */
package com.app.mobile;

import android.graphics.Matrix;

public final class PictureTransform {

	public boolean mirrored;
	public float scale;
	public Matrix matrix;
	public int rotation;

}
