/*
 * Holds one image, either a plain Bitmap or a NinePatch, and draws it into a width-by-height area
 * of a Canvas in a layout picked by a numeric mode, with an optional color filter and an offset.
 * setBitmap must run after padding and chunkData are set, since only it reads them: it crops the
 * bitmap, picks the image kind and records the natural size that draw lays out from. draw works
 * through one static Rect and one static Paint shared by every instance, so each call overwrites
 * what the previous one left. When a bitmap is drawn at a size other than its own, or cropped, the
 * derived copy is cached in scaledBitmap between calls.
 */
package com.app.mobile;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.NinePatch;
import android.graphics.Paint;
import android.graphics.PorterDuffColorFilter;
import android.graphics.Rect;

import java.nio.ByteBuffer;

public final class BitmapDrawer {
	/**
	 * Holds the destination rectangle (or each tile's rectangle) for the current draw call.
	 */
	public static final Rect scratchRect = new Rect();
	/**
	 * Set up once in the static block; draw changes only its color filter and bitmap filtering.
	 */
	public static final Paint scratchPaint = new Paint();
	/**
	 * Natural size of the image after the padding crop; setBitmap sets both, and draw lays out
	 * from them.
	 */
	public int height;
	public int width;
	/**
	 * A Bitmap when isBitmap is true, otherwise a NinePatch; null makes draw do nothing.
	 */
	public Object drawable;
	public boolean isBitmap;
	/**
	 * Crop rectangle in source pixels, given as edge coordinates, not insets; setBitmap clamps it
	 * to the bitmap.
	 */
	public Rect padding;
	/**
	 * Nine-patch chunk; array() needs a buffer with an accessible backing array.
	 */
	public ByteBuffer chunkData;
	public Bitmap scaledBitmap;
	// Source origin of the cropped copy in scaledBitmap, or -1 for a scaled copy.
	public int scaledLeft, scaledTop;

	static {
		scratchPaint.setDither(false);
		scratchPaint.setAntiAlias(false);
		scratchPaint.setStyle(Paint.Style.FILL);
	}

	/**
	 * translateXY is added to both x and y, so the area starts at (translateXY, translateXY). Mode
	 * 12 tiles the image; the switch picks the rectangle for the other modes.
	 */
	public final void draw(Canvas canvas, int width, int height, int mode, PorterDuffColorFilter colorFilter, int translateXY) {
		if (this.drawable != null) {
			double left;
			Rect bounds;
			Paint paint;
			double scaledWidth;
			double divideBy;
			double areaWidth = width;
			double areaHeight = height;
			int boundsWidth = this.width;
			int boundsHeight = this.height;

			bounds = BitmapDrawer.scratchRect;

			// Modes: 0 stretches to the area, 1 fits inside keeping aspect, 2 fills keeping
			// aspect, 3 centers at natural size, 4 to 7 center on the top, bottom, left or right
			// edge, 8 to 11 pin to a corner, and 13 fills like 2 but aligned to the bottom.
			switch (mode) {
				case 0:
					bounds.set(0, 0, width, height);
					break;
				case 1:
					// Example: area 200x100, image 100x100 gives ratios 2 and 1; min 1 keeps
					// 100x100, so bounds is 50,0 to 150,100.
					divideBy = areaWidth / (double) boundsWidth;
					left = areaHeight / (double) boundsHeight;
					divideBy = Math.min(divideBy, left);
					scaledWidth = (double) boundsWidth * divideBy;
					left = (double) boundsHeight * divideBy;
					bounds.left = (int) Math.round((areaWidth - scaledWidth) / 2.0D);
					bounds.top = (int) Math.round((areaHeight - left) / 2.0D);
					bounds.right = (int) Math.round((areaWidth + scaledWidth) / 2.0D);
					bounds.bottom = (int) Math.round((areaHeight + left) / 2.0D);
					break;
				case 2:
					// Same example with max: ratio 2 gives 200x200, so bounds is 0,-50 to 200,150
					// and the overflow is split evenly above and below.
					divideBy = areaWidth / (double) boundsWidth;
					left = areaHeight / (double) boundsHeight;
					divideBy = Math.max(divideBy, left);
					scaledWidth = (double) boundsWidth * divideBy;
					left = (double) boundsHeight * divideBy;
					bounds.left = (int) Math.round((areaWidth - scaledWidth) / 2.0D);
					bounds.top = (int) Math.round((areaHeight - left) / 2.0D);
					bounds.right = (int) Math.round((areaWidth + scaledWidth) / 2.0D);
					bounds.bottom = (int) Math.round((areaHeight + left) / 2.0D);
					break;
				case 3:
					bounds.left = (int) Math.round((areaWidth - (double) boundsWidth) / 2.0D);
					bounds.top = (int) Math.round((areaHeight - (double) boundsHeight) / 2.0D);
					bounds.right = bounds.left + boundsWidth;
					bounds.bottom = bounds.top + boundsHeight;
					break;
				case 4:
					bounds.left = (int) Math.round((areaWidth - (double) boundsWidth) / 2.0D);
					bounds.top = 0;
					bounds.right = bounds.left + boundsWidth;
					bounds.bottom = boundsHeight;
					break;
				case 5:
					bounds.left = (int) Math.round((areaWidth - (double) boundsWidth) / 2.0D);
					bounds.top = height - boundsHeight;
					bounds.right = bounds.left + boundsWidth;
					bounds.bottom = height;
					break;
				case 6:
					bounds.left = 0;
					bounds.top = (int) Math.round((areaHeight - (double) boundsHeight) / 2.0D);
					bounds.right = boundsWidth;
					bounds.bottom = bounds.top + boundsHeight;
					break;
				case 7:
					bounds.left = width - boundsWidth;
					bounds.top = (int) Math.round((areaHeight - (double) boundsHeight) / 2.0D);
					bounds.right = width;
					bounds.bottom = bounds.top + boundsHeight;
					break;
				case 8:
					bounds.set(0, 0, boundsWidth, boundsHeight);
					break;
				case 9:
					bounds.set(width - boundsWidth, 0, width, boundsHeight);
					break;
				case 10:
					bounds.set(0, height - boundsHeight, boundsWidth, height);
					break;
				case 11:
					bounds.set(width - boundsWidth, height - boundsHeight, width, height);
					break;
				case 13:
					// Same scale as mode 2, but bottom stays at height, so all vertical overflow
					// is cut from the top: 200x100 area, 100x100 image gives top -100.
					divideBy = areaWidth / (double) boundsWidth;
					left = areaHeight / (double) boundsHeight;
					divideBy = Math.max(divideBy, left);
					scaledWidth = (double) boundsWidth * divideBy;
					bounds.left = (int) Math.round((areaWidth - scaledWidth) / 2.0D);
					bounds.right = (int) Math.round((areaWidth + scaledWidth) / 2.0D);
					bounds.bottom = height;
					bounds.top = (int) Math.round(areaHeight - (double) boundsHeight * divideBy);
					break;
				default:
					break;
			}

			// With no filter, paint is null, and a nine-patch drops any paint set on it by an
			// earlier call.
			if (colorFilter != null) {
				paint = BitmapDrawer.scratchPaint;

				paint.setColorFilter(colorFilter);

				if (this.isBitmap) paint.setFilterBitmap(true);
				else {
					paint.setFilterBitmap(false);
					((NinePatch) this.drawable).setPaint(paint);
				}
			} else {
				paint = null;
				if (!this.isBitmap) ((NinePatch) this.drawable).setPaint(null);
			}

			if (mode == 12) {
				// Tile the image over the whole area
				int endY = translateXY + height;

				// Tiles step by the natural size from the area origin; the last row and column can
				// run past the area's far edge.
				for (int y = translateXY; y < endY; y += boundsHeight) {
					int endX = translateXY + width;

					for (int x = translateXY; x < endX; x += boundsWidth) {
						if (this.isBitmap) canvas.drawBitmap((Bitmap) this.drawable, x, y, paint);
						else {
							bounds.set(x, y, x + boundsWidth, y + boundsHeight);
							((NinePatch) this.drawable).draw(canvas, bounds);
						}
					}
				}
			} else if (!bounds.isEmpty()) {
				// Offset is applied only here, after the empty check, so the mode layouts stay in
				// area-local coordinates.
				bounds.offset(translateXY, translateXY);

				if (this.isBitmap) {
					int drawWidth = bounds.width();
					int drawHeight = bounds.height();

					// The scaled copy is cached in scaledBitmap and reused while the target size
					// matches. A size change, or a cropped copy in the cache, rebuilds it.
					if (this.width != drawWidth || this.height != drawHeight) {
						if (this.scaledBitmap != null && (this.scaledLeft >= 0 || this.scaledBitmap.getWidth() != drawWidth || this.scaledBitmap.getHeight() != drawHeight)) {
							this.scaledBitmap = null;
							// Drops the only reference the class holds before asking for a
							// collection, so the old copy's memory can be reclaimed before the new
							// one is made.
							System.gc();
						}

						try {
							if (this.scaledBitmap == null) this.scaledBitmap = Bitmap.createScaledBitmap((Bitmap) this.drawable, drawWidth, drawHeight, true);
							// -1 marks a scaled copy; the crop branch compares against offsets
							// that are never negative, so it always rebuilds rather than reuse
							// this copy.
							this.scaledLeft = this.scaledTop = -1;

							canvas.drawBitmap(this.scaledBitmap, bounds.left, bounds.top, paint);
						} catch (Exception exception) {
							exception.printStackTrace();
						}
					} else if (drawWidth > width && drawHeight > height) {
						// Draw only the part of the oversized bitmap that fits the area
						int cropLeft = Math.max(bounds.left, translateXY);
						// Clamping to translateXY drops the part of the image left of or above the
						// area; the copy then runs to the area's right and bottom edges.
						int cropTop = Math.max(bounds.top, translateXY);

						// This branch shares the scaledBitmap cache, keyed by the copy's source origin
						// and size. Example: bounds.left -50 in a 200-wide area gives source x 50 and
						// a copy width of 200.
						if (this.scaledBitmap != null && (this.scaledLeft != cropLeft - bounds.left || this.scaledTop != cropTop - bounds.top || this.scaledBitmap.getWidth() != translateXY + width - cropLeft || this.scaledBitmap.getHeight() != translateXY + height - cropTop)) {
							this.scaledBitmap = null;
							System.gc();
						}

						try {
							if (this.scaledBitmap == null) this.scaledBitmap = Bitmap.createBitmap((Bitmap) this.drawable, cropLeft - bounds.left, cropTop - bounds.top, translateXY + width - cropLeft, translateXY + height - cropTop);
							this.scaledLeft = cropLeft - bounds.left;
							this.scaledTop = cropTop - bounds.top;

							canvas.drawBitmap(this.scaledBitmap, cropLeft, cropTop, paint);
						} catch (Exception exception) {
							exception.printStackTrace();
						}
					} else canvas.drawBitmap((Bitmap) this.drawable, bounds.left, bounds.top, paint);
				} else ((NinePatch) this.drawable).draw(canvas, bounds);
			}
		}
	}

	/**
	 * Example: a 100x80 bitmap with padding 10,5,90,200 clamps to right 90, bottom 80 and crops to
	 * 80x75 from 10,5.
	 */
	public final void setBitmap(Bitmap bitmap) {
		this.scaledBitmap = null;
		System.gc();

		if (bitmap != null) {
			// A padding equal to the full bitmap skips the crop and its copy.
			if (this.padding != null && (this.padding.left != 0 || this.padding.top != 0 || this.padding.right != bitmap.getWidth() || this.padding.bottom != bitmap.getHeight())) {
				int right = Math.min(this.padding.right, bitmap.getWidth());
				int bottom = Math.min(this.padding.bottom, bitmap.getHeight());
				int left = Math.min(Math.max(0, this.padding.left), right);
				int top = Math.min(Math.max(0, this.padding.top), bottom);

				right -= left;
				bottom -= top;

				if (right > 0 && bottom > 0) bitmap = Bitmap.createBitmap(bitmap, left, top, right, bottom);
				else {
					// An empty crop clears the image and returns before width and height are
					// updated, so they keep the old values.
					this.drawable = null;

					return;
				}
			}

			if (this.chunkData != null) {
				// The chunk is applied to the cropped bitmap, not the original.
				this.drawable = new NinePatch(bitmap, this.chunkData.array(), null);
				this.isBitmap = false;
			} else {
				this.drawable = bitmap;
				this.isBitmap = true;
			}

			width = bitmap.getWidth();
			height = bitmap.getHeight();
		} else this.drawable = null;
	}
}
