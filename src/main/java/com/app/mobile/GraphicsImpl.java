/*
 * Provides a drawing context built on an Android Canvas with three Paints (outline, fill and
 * text), plus static helpers that build paths and derive new bitmaps. Instances come from a pool:
 * create or acquire reserves one, callers set pen, brush, font, clip and matrix and then draw, and
 * free resets it for reuse. Each instance either owns a pooled Canvas drawn onto a Bitmap or wraps
 * a Canvas supplied by the caller. The scale, rotate and grayscale helpers each borrow a pooled
 * instance, draw the source into a fresh bitmap and free it. All calls share the static scratch
 * objects, so a returned RectF or float array is overwritten by the next call that uses it.
 */
package com.app.mobile;

import android.graphics.Bitmap;
import android.graphics.BitmapShader;
import android.graphics.Canvas;
import android.graphics.ColorMatrix;
import android.graphics.ColorMatrixColorFilter;
import android.graphics.DashPathEffect;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.Region;
import android.graphics.Shader;
import android.graphics.Typeface;
import android.util.Log;

import java.util.Vector;

class GraphicsImpl {

	/**
	 * These scratch objects are shared by every instance and static method and are never locked,
	 * so a caller must copy a result it wants to keep before the next call.
	 */
	public static final Rect srcRect = new Rect ();
	public static final Rect dstRect = new Rect ();
	public static final RectF tempRectF = new RectF ();
	public static final Paint tempPaint = new Paint ();
	public static final Path tempPath = new Path ();
	/**
	 * Holds every GraphicsImpl ever created; entries are never removed, and inUse marks the ones
	 * that are reserved.
	 */
	public static final Vector pool = new Vector (3);
	public static final Matrix tempMatrix = new Matrix ();
	public static final float matrixValues[] = new float [9];
	public static final float matrixValues6[] = new float [6];
	public static final RectF boundsRectF = new RectF ();

	/**
	 * A positive value means the Canvas was created by the pool, and free restores it to this
	 * count; 0 means the Canvas came from the caller and free only drops the reference.
	 */
	public int saveCount;
	public Canvas canvas;
	public Bitmap bitmap;
	public final Paint strokePaint = new Paint ();
	public final Paint fillPaint = new Paint ();
	public final Paint textPaint = new Paint ();
	/**
	 * Set by acquire and the constructor and cleared by free; acquire hands out only entries where
	 * this is false.
	 */
	public boolean inUse;

	//
	// Public interface
	//

	public static void addArcToPath (Path path, float left, float top, float right, float bottom, float startAngle, float sweepAngle) {
		final RectF rect = tempRectF;
		rect.set (left, top, right, bottom);
		// Sweeps of a full turn or more are drawn as 180-degree pieces so each arcTo call covers
		// less than a full circle; for example 450 becomes 180 from the start, 180 more, and then
		// the last 90.
		if (sweepAngle >= 360F) {
			while (sweepAngle >= 180F) {
				path.arcTo (rect, startAngle, 180F);
				startAngle += 180F;
				sweepAngle -= 180F;
			}
			if (sweepAngle > 0F)
				path.arcTo (rect, startAngle, sweepAngle);
		} else if (sweepAngle <= -360F) {
			while (sweepAngle <= -180F) {
				path.arcTo (rect, startAngle, -180F);
				startAngle -= 180F;
				sweepAngle += 180F;
			}
			if (sweepAngle < 0F)
				path.arcTo (rect, startAngle, sweepAngle);
		} else
			path.arcTo (rect, startAngle, sweepAngle);
	}

	public static void addPath (Path dst, Path src) {
		dst.addPath (src);
	}

	public static Bitmap changeImageSize (Bitmap img, int width, int height) {
		// The ratios map the source size onto the target; a 200x100 image sized to 50x50 is drawn
		// with x scaled by 0.25 and y by 0.5.
		return scaleBitmapTo (img, width, height, (float) width / (float) img.getWidth(), (float) height / (float) img.getHeight());
	}

	public static Bitmap convertImageToGrayScale (Bitmap b) {
		Bitmap bmpGrayscale = null;
		GraphicsImpl g = GraphicsImpl.acquire (null);
		try {
			try {
				Canvas c = g.canvas;
				Paint p = g.fillPaint;
				// The new bitmap keeps the source's config, density and alpha flag, and the pooled
				// canvas draws into it.
				bmpGrayscale = createCompatibleBitmap (b, b.getWidth(), b.getHeight());
				g.bitmap = bmpGrayscale;
				c.setBitmap (bmpGrayscale);
				ColorMatrix cm = new ColorMatrix();
				// Saturation 0 turns every pixel into its gray value; free() resets the fill paint
				// afterwards, so this filter does not carry over to the next user of the pooled
				// instance.
				cm.setSaturation(0);
				ColorMatrixColorFilter f = new ColorMatrixColorFilter(cm);
				p.setColorFilter(f);
				c.drawBitmap (b, 0, 0, p);
			} catch (Exception e) {
				// A bitmap that was already created is returned even if drawing failed
			}
		} finally {
			// The instance is freed even when drawing throws, so the pool entry is never left
			// reserved.
			g.free();
		}
		return bmpGrayscale;
	}

	public static Typeface createFont (String face, boolean bold, boolean mono) {
		return mono ? Typeface.create ("serif", bold ? Typeface.BOLD_ITALIC : Typeface.ITALIC)
			: Typeface.create (face, bold ? Typeface.BOLD : Typeface.NORMAL);
	}

	public static Path createPath() {
		final Path p = new Path();
		p.setFillType(Path.FillType.WINDING);
		return p;
	}

	public static RectF computeBounds (Path path) {
		// The result is the shared boundsRectF, which the next computeBounds call overwrites.
		final RectF rect = boundsRectF;
		path.computeBounds (rect, false);
		return rect;
	}

	/**
	 * The six values map onto the affine part of an Android Matrix: matrix00 and matrix11 are the
	 * scales, matrix10 and matrix01 the x and y skews, and matrix20 and matrix21 the translation.
	 */
	public static RectF computeBounds (Path src, float matrix00, float matrix01, float matrix10, float matrix11, float matrix20, float matrix21) {
		final Path tempPath = new Path();
		final float[] matrixVal = matrixValues;
		matrixVal [Matrix.MSCALE_X] = matrix00;
		matrixVal [Matrix.MSKEW_X] = matrix10;
		matrixVal [Matrix.MTRANS_X] = matrix20;
		matrixVal [Matrix.MSKEW_Y] = matrix01;
		matrixVal [Matrix.MSCALE_Y] = matrix11;
		matrixVal [Matrix.MTRANS_Y] = matrix21;
		matrixVal [Matrix.MPERSP_2] = 1.0f;
		final Matrix matrix = tempMatrix;
		matrix.setValues (matrixVal);
		// Transforming into a new path leaves src unchanged, so only the bounds reflect the
		// matrix.
		src.transform (matrix, tempPath);
		return computeBounds (tempPath);
	}

	public static int getColorDepth (Bitmap img) {
		return (img.getConfig() == Bitmap.Config.ARGB_8888) ? 32 : (img.getConfig() == Bitmap.Config.RGB_565) ? 24 : 0;
	}

	public static void getFontMetricsInt (Typeface typeface, float size, char ch[], float widths[], Paint.FontMetricsInt fm) {
		final Paint paint = GraphicsImpl.tempPaint;
		// Resetting clears whatever the previous caller of the shared tempPaint left on it before
		// the font settings are applied.
		paint.reset();
		paint.setAntiAlias (true);
		paint.setTypeface (typeface);
		paint.setTextSize (size);
		// Widths are measured for widths.length characters, so ch must hold at least that many;
		// either array may be null to fetch only the metrics.
		if (ch != null && widths != null)
			paint.getTextWidths (ch, 0, widths.length, widths);
		paint.getFontMetricsInt (fm);
	}

	public static boolean pathContainsPoint (Path path, float x, float y) {
		final RectF rect = tempRectF;
		// Containment is tested against the path's bounding rectangle.
		path.computeBounds (rect, true);
		return rect.contains (x, y);
	}

	public static Bitmap rotateImage (Bitmap b, float degrees) {
		final GraphicsImpl g = GraphicsImpl.acquire (null);
		Bitmap dupli = null;
		try {
			Canvas c = g.canvas;
			Paint p = g.fillPaint;
			RectF segment = new RectF (0, 0, (float) b.getWidth(), (float) b.getHeight());
			Matrix matrix = new Matrix();
			matrix.setRotate(degrees);
			// A rotation that maps to the identity matrix returns the source bitmap itself, not a
			// copy.
			if (matrix.isIdentity())
				dupli = b;
			else
			{
				RectF boundRect = new RectF();
				// The rotated image's bounding box sets the size of the new bitmap; rotating a
				// 100x50 image by 90 degrees maps it to x from -50 to 0 and y from 0 to 100,
				// giving a 50x100 bitmap.
				matrix.mapRect(boundRect, segment);

				dupli = createCompatibleBitmap (b, Math.round(boundRect.width()), Math.round(boundRect.height()));
				g.bitmap = dupli;
				c.setBitmap (dupli);

				// Shifting by minus the box's top-left corner moves the rotated image into the
				// bitmap; in the 90-degree example the canvas moves 50 to the right.
				c.translate(-boundRect.left, -boundRect.top);
				c.concat(matrix);

				p.setAntiAlias (true);
				c.drawBitmap (b, 0, 0, p);
				p.setAntiAlias (false);
			}
		} catch (Exception e) {
			// A bitmap that was already created is returned even if drawing failed
		} finally {
			g.free();
		}

		return dupli;
	}

	public static Bitmap scaleImage (Bitmap b, float ratio) {
		// Each side is rounded separately; a ratio of 0.5 on a 101x40 image gives 51x20.
		return scaleBitmapTo (b, Math.round ((float) b.getWidth() * ratio), Math.round ((float) b.getHeight() * ratio), ratio, ratio);
	}

	public static Bitmap selectImageArea (Bitmap b, int x, int y, int width, int height) {
		try {
			// Any exception, such as an area that reaches past the bitmap, yields null instead.
			return Bitmap.createBitmap (b, x, y, width, height);
		} catch (Exception e) {
			return null;
		}
	}

	public static Bitmap setColorDepth (Bitmap b, int newColorDepth) {
		Bitmap dupli;

		// 32 maps to ARGB_8888 and 24 to RGB_565; any other depth keeps the current config, so the
		// source is returned unchanged.
		Bitmap.Config newConfig = (newColorDepth == 32) ? Bitmap.Config.ARGB_8888 :
			(newColorDepth == 24) ? Bitmap.Config.RGB_565 : b.getConfig();

		if (newConfig == b.getConfig())
			return b;

		try {
			dupli = b.copy (newConfig, false);
			// Reading the copy's config turns a null result from copy into an exception, which the
			// catch maps to null.
			dupli.getConfig();
		} catch (Exception e) {
			dupli = null;
		}

		return dupli;
	}

	public static void setFillType (Path path, boolean fillNonZeroRuleUsed) {
		path.setFillType (fillNonZeroRuleUsed ? Path.FillType.WINDING : Path.FillType.EVEN_ODD);
	}

	public static Bitmap setImageDensity (Bitmap b, int newDensity) {
		// An equal density returns the same object; any other value gets an immutable copy with
		// the new density.
		if (newDensity == b.getDensity())
			return b;

		Bitmap dupli;
		try {
			dupli = b.copy(b.getConfig(), false);
			dupli.setDensity(newDensity);
		} catch (Exception e) {
			dupli = null;
		}

		return dupli;
	}

	public static void transform (Path dst, float matrix00, float matrix01, float matrix10, float matrix11, float matrix20, float matrix21) {
		final float[] matrixVal = matrixValues;
		matrixVal [Matrix.MSCALE_X] = matrix00;
		matrixVal [Matrix.MSKEW_X] = matrix10;
		matrixVal [Matrix.MTRANS_X] = matrix20;
		matrixVal [Matrix.MSKEW_Y] = matrix01;
		matrixVal [Matrix.MSCALE_Y] = matrix11;
		matrixVal [Matrix.MTRANS_Y] = matrix21;
		matrixVal [Matrix.MPERSP_2] = 1.0f;
		final Matrix matrix = tempMatrix;
		matrix.setValues (matrixVal);
		dst.transform (matrix);
	}


	public void addGlyphToPath (int glyphId, float startX, float startY, Path path) {
		char[] text = new char[2];
		text[0] = (char) glyphId;

		Log.d("MobileGfx", "addGlyphToPath " + text[0]);

		textPaint.getTextPath(text, 0, 1, startX, startY, path);
	}

	public void applyAlphaMask (int x, int y, int width, int height, Bitmap dst, Bitmap alphaMask) {
		Shader shader = new BitmapShader(dst, Shader.TileMode.REPEAT, Shader.TileMode.REPEAT);
		Paint p = GraphicsImpl.tempPaint;
		p.setShader(shader);

		Bitmap alpha = alphaMask.extractAlpha();
		// The mask's alpha channel is drawn with dst tiled as the shader, so dst's pixels appear
		// only where the mask is opaque.
		canvas.drawBitmap (alpha, 0, 0, p);
		p.setShader(null);
	}

	public void drawArc (int left, int top, int right, int bottom, float startAngle, float sweepAngle) {
		final RectF rect = tempRectF;
		rect.set (left, top, right, bottom);
		canvas.drawArc (rect, startAngle, sweepAngle, false, strokePaint);
	}

	public void drawEllipse (int left, int top, int right, int bottom) {
		final RectF rect = tempRectF;
		rect.set (left, top, right, bottom);
		canvas.drawOval (rect, strokePaint);
	}

	public void drawImage (int dstX, int dstY, int dstWidth, int dstHeight, Bitmap img, int srcX, int srcY, int srcWidth, int srcHeight) {
		final Rect srcRect = GraphicsImpl.srcRect;
		srcRect.set (srcX, srcY, srcX + srcWidth, srcY + srcHeight);
		final Rect dstRect = GraphicsImpl.dstRect;
		dstRect.set (dstX, dstY, dstX + dstWidth, dstY + dstHeight);
		final Paint textPaint = this.textPaint;
		// Filtering smooths the image as it is scaled from srcRect to dstRect, and is turned back
		// off afterwards because text drawing uses the same paint.
		textPaint.setFilterBitmap (true);
		canvas.drawBitmap (img, srcRect, dstRect, textPaint);
		textPaint.setFilterBitmap (false);
	}

	public void drawLine (float x1, float y1, float x2, float y2) {
		canvas.drawLine (x1, y1, x2, y2, strokePaint);
	}

	public void drawLines (float[] points) {
		canvas.drawLines (points, strokePaint);
	}

	public void drawMaskedImage (int dstX, int dstY, int dstWidth, int dstHeight, Bitmap img, int srcX, int srcY, int srcWidth, int srcHeight, int maskColor) {
		final Rect srcRect = GraphicsImpl.srcRect;
		srcRect.set (srcX, srcY, srcX + srcWidth, srcY + srcHeight);
		final Rect dstRect = GraphicsImpl.dstRect;
		dstRect.set (dstX, dstY, dstX + dstWidth, dstY + dstHeight);
		final Paint textPaint = this.textPaint;
		textPaint.setFilterBitmap (true);
		// MULTIPLY tints every drawn pixel by maskColor; the filter is removed again right after
		// the draw.
		textPaint.setColorFilter (new PorterDuffColorFilter (maskColor, PorterDuff.Mode.MULTIPLY));
		canvas.drawBitmap (img, srcRect, dstRect, textPaint);
		textPaint.setColorFilter (null);
		textPaint.setFilterBitmap (false);
	}

	public void drawPath (Path path) {
		canvas.drawPath (path, strokePaint);
	}

	public void drawPie (int left, int top, int right, int bottom, float startAngle, float sweepAngle) {
		final Path path = tempPath;
		path.reset();
		final RectF rect = tempRectF;
		rect.set (left, top, right, bottom);
		// The arc, a line to the ellipse's center and the closing segment together form the wedge
		// outline.
		path.arcTo (rect, startAngle, sweepAngle);
		path.lineTo (rect.centerX(), rect.centerY());
		path.close();
		canvas.drawPath (path, strokePaint);
	}

	public void drawPolygon (float points[]) {
		final int length = points.length;
		final Path p = tempPath;

		p.reset();
		// points holds x,y pairs, so it needs an even length of at least 2; the path closes back
		// to the first point.
		p.moveTo(points[0], points[1]);
		for (int i = 2; i < length; i += 2)
			p.lineTo(points[i], points[i + 1]);
		p.close();
		canvas.drawPath (p, strokePaint);
	}

	public void drawRect (int left, int top, int right, int bottom) {
		canvas.drawRect (left, top, right, bottom, strokePaint);
	}

	public void drawText (char[] ch, int numberChar, float startX, float startY) {
		final Canvas canvas = this.canvas;
		final Paint paint = this.textPaint;
		// startY is the top of the text; ascent is negative, so with ascent -12 and startY 10 the
		// baseline is drawn at 22.
		canvas.drawText (ch, 0, numberChar, startX, startY - paint.ascent(), paint);
	}

	public void drawText (char[] ch, int numberChar, float startX, float startY, double theta, float xTranslate, float yTranslate) {
		// Saving and restoring limits the rotation to this one string; theta is in radians and is
		// negated before conversion to degrees, and the offsets apply in the rotated frame.
		canvas.save ();
		canvas.rotate ((float) Math.toDegrees (-theta), startX, startY);
		canvas.drawText (ch, 0, numberChar, startX + xTranslate, startY + yTranslate, textPaint);
		canvas.restore ();
	}

	public void drawUnderline (float startX, float startLineY, float width) {
		canvas.drawLine (startX, startLineY, startX + width, startLineY, textPaint);
	}

	public void fillEllipse (int left, int top, int right, int bottom) {
		final RectF rect = tempRectF;
		rect.set (left, top, right, bottom);
		canvas.drawOval (rect, fillPaint);
	}

	public void fillPath (Path path) {
		final Paint fillPaint = this.fillPaint;
		// Anti-aliasing is on only for this draw and is turned off again afterwards.
		fillPaint.setAntiAlias (true);
		canvas.drawPath (path, fillPaint);
		fillPaint.setAntiAlias (false);
	}

	public void fillPie (int left, int top, int right, int bottom, float startAngle, float sweepAngle, boolean drawLine) {
		final Path path = tempPath;
		path.reset();
		final RectF rect = tempRectF;
		rect.set (left, top, right, bottom);
		path.arcTo (rect, startAngle, sweepAngle);
		path.lineTo (rect.centerX(), rect.centerY());
		path.close();
		final Paint fillPaint = this.fillPaint;
		fillPaint.setAntiAlias (true);
		canvas.drawPath (path, fillPaint);
		fillPaint.setAntiAlias (false);
		// When drawLine is set, the same wedge path is outlined with the pen over the fill.
		if (drawLine)
			canvas.drawPath (path, strokePaint);
	}

	public void fillPolygon (float points[]) {
		final int length = points.length;
		final Path p = tempPath;

		p.reset();
		p.moveTo(points[0], points[1]);
		for (int i = 2; i < length; i += 2)
			p.lineTo(points[i], points[i + 1]);
		p.close();
		canvas.drawPath (p, fillPaint);
	}

	public void fillRect (int left, int top, int right, int bottom) {
		canvas.drawRect (left, top, right, bottom, fillPaint);
	}

	public Bitmap getBitmap() {
		return bitmap;
	}

	public float[] getMatrix () {
		final float[] matrixVal = matrixValues;
		final Matrix matrix = tempMatrix;
		// The values come back in the same order that setMatrix takes them, in the shared
		// matrixValues6 array, which the next call overwrites.
		canvas.getMatrix (matrix);
		matrix.getValues (matrixVal);
		final float[] affineValues = GraphicsImpl.matrixValues6;
		affineValues [0] = matrixVal [Matrix.MSCALE_X];
		affineValues [1] = matrixVal [Matrix.MSKEW_Y];
		affineValues [2] = matrixVal [Matrix.MSKEW_X];
		affineValues [3] = matrixVal [Matrix.MSCALE_Y];
		affineValues [4] = matrixVal [Matrix.MTRANS_X];
		affineValues [5] = matrixVal [Matrix.MTRANS_Y];
		return affineValues;
	}

	public void getTextWidths (char[] text, int numberChar, float width[]) {
		textPaint.getTextWidths (text, 0, numberChar, width);
	}

	public boolean intersectClip (int x, int y, int width, int height) {
		return canvas.clipRect (x, y, width, height, Region.Op.INTERSECT);
	}

	public void restore() {
		canvas.restore();
	}

	public void rotate (float degrees) {
		canvas.rotate (degrees);
	}

	public int save() {
		return canvas.save();
	}

	public void scale (float sx, float sy) {
		canvas.scale (sx, sy);
	}

	public void setAlpha(int alpha)
	{
		textPaint.setAlpha(alpha);
	}

	public void setAntiAliasing (boolean penAntiAliased, boolean fillAntiAliased, boolean textAntiAliased) {
		strokePaint.setAntiAlias (penAntiAliased);
		textPaint.setAntiAlias (textAntiAliased);
	}

	public boolean setClip (int x, int y, int width, int height) {
		// Region.Op.REPLACE throws from target SDK 28 on; the engine sets a clip inside its own save/restore.
		return canvas.clipRect (x, y, width, height, Region.Op.INTERSECT);
	}

	public void setFont (Typeface typeface, float size, int color) {
		// A null typeface leaves size and color unchanged as well.
		if (typeface != null) {
			final Paint textPaint = this.textPaint;
			textPaint.setTypeface (typeface);
			textPaint.setTextSize (size);
			textPaint.setColor (color);
		}
	}

	public void setMatrix (float matrix00, float matrix01, float matrix10, float matrix11, float matrix20, float matrix21) {
		final float[] matrixVal = matrixValues;
		matrixVal [Matrix.MSCALE_X] = matrix00;
		matrixVal [Matrix.MSKEW_X] = matrix10;
		matrixVal [Matrix.MTRANS_X] = matrix20;
		matrixVal [Matrix.MSKEW_Y] = matrix01;
		matrixVal [Matrix.MSCALE_Y] = matrix11;
		matrixVal [Matrix.MTRANS_Y] = matrix21;
		// Setting the last perspective entry to 1 keeps the matrix affine.
		matrixVal [Matrix.MPERSP_2] = 1.0f;
		final Matrix matrix = tempMatrix;
		matrix.setValues (matrixVal);
		canvas.setMatrix (matrix);
	}

	public void setPen (int color, float width, int joinStyle, int capStyle, float dashPattern[]) {
		final Paint strokePaint = this.strokePaint;
		strokePaint.setColor (color);
		strokePaint.setStrokeWidth (width);
		// join: 2 = round, 1 = bevel, otherwise miter; cap: 2 = square, 1 = round, otherwise butt
		strokePaint.setStrokeJoin (joinStyle == 2 ? Paint.Join.ROUND :
			joinStyle == 1 ? Paint.Join.BEVEL : Paint.Join.MITER);
		strokePaint.setStrokeCap (capStyle == 2 ? Paint.Cap.SQUARE :
			capStyle == 1 ? Paint.Cap.ROUND : Paint.Cap.BUTT);
		// A null pattern removes any earlier dash; the pattern starts at phase 0.
		strokePaint.setPathEffect (dashPattern != null ? new DashPathEffect (dashPattern, 0F) : null);
	}

	public void setBrush (Bitmap pattern) {
		// The bitmap is tiled in both directions and fills every shape drawn with the fill paint
		// until a color brush replaces it.
		Shader shader = new BitmapShader(pattern, Shader.TileMode.REPEAT, Shader.TileMode.REPEAT);
		fillPaint.setShader(shader);
	}

	public void setBrush(int color)
	{
		// The shader is removed because a shader takes the place of the paint color when drawing.
		fillPaint.setShader (null);
		fillPaint.setColor (color);
	}

	public void translate (float x, float y) {
		canvas.translate (x, y);
	}

	//
	// Helpers and pooling
	//

	public static Bitmap createCompatibleBitmap (Bitmap b, int width, int height) {
		// The new bitmap keeps the source's pixel config, density and alpha flag so it can stand
		// in for the source.
		Bitmap ret = Bitmap.createBitmap (width, height, b.getConfig());
		ret.setDensity (b.getDensity());
		ret.setHasAlpha (b.hasAlpha());
		return ret;
	}

	public static Bitmap scaleBitmapTo (Bitmap bitmap, int width, int height, float xRatio, float yRatio) {
		Bitmap scaledBitmap = null;
		final GraphicsImpl g = GraphicsImpl.acquire (null);
		try {
			try {
				Canvas c = g.canvas;
				Paint p = g.fillPaint;
				scaledBitmap = createCompatibleBitmap (bitmap, width, height);
				g.bitmap = scaledBitmap;
				c.setBitmap (scaledBitmap);
				Matrix matrix = new Matrix();
				matrix.setScale(xRatio, yRatio);
				// The scale is applied to the canvas, so drawing the source at 0,0 fills the new
				// bitmap.
				c.concat (matrix);
				p.setAntiAlias (true);
				c.drawBitmap (bitmap, 0, 0, p);
				p.setAntiAlias (false);
			} catch (Exception e) {
				// A bitmap that was already created is returned even if drawing failed
			}
		} finally {
			g.free();
		}
		return scaledBitmap;
	}

	public static GraphicsImpl create (int width, int height) {
		GraphicsImpl g = GraphicsImpl.acquire (null);
		Canvas c = g.canvas;
		// The instance owns this ARGB bitmap until free() clears the reference.
		g.bitmap = Bitmap.createBitmap (width, height, Bitmap.Config.ARGB_8888);
		c.setBitmap (g.bitmap);
		return g;
	}

	public static GraphicsImpl create (Canvas canvas) {
		return GraphicsImpl.acquire (canvas);
	}

	public static GraphicsImpl create (Bitmap bitmap, boolean transparent) {
		GraphicsImpl g = GraphicsImpl.acquire (null);
		Canvas c = g.canvas;
		g.bitmap = bitmap;
		c.setBitmap (bitmap);
		if (transparent) {
			// CLEAR mode sets every pixel to fully transparent, whatever the color argument is.
			g.canvas.drawColor (0x000000, PorterDuff.Mode.CLEAR);
		}
		return g;
	}

	public static GraphicsImpl acquire (Canvas canvasParam) {
		final Vector pool = GraphicsImpl.pool;
		synchronized (pool) {
			// The pool is searched from the newest entry, and the first free entry found is
			// reserved inside the lock.
			for (int i = pool.size() - 1; i >= 0; i--) {
				final GraphicsImpl g = (GraphicsImpl) pool.elementAt (i);
				if (!g.inUse) {
					g.inUse = true;
					int saveCount = 0;
					// A caller's Canvas gets saveCount 0, so free() only drops it and never
					// restores it.
					if (canvasParam != null)
						g.canvas = canvasParam;
					else if (g.canvas == null) {
						g.canvas = new Canvas();
						saveCount = g.canvas.save();
					} else
						return g;
					g.saveCount = saveCount;
					return g;
				}
			}
			// The constructor marks the new instance as in use, so it goes into the pool already
			// reserved.
			final GraphicsImpl g = new GraphicsImpl();
			if (canvasParam != null) {
				g.canvas = canvasParam;
				g.saveCount = 0;
			} else if (g.canvas == null) {
				g.canvas = new Canvas();
				g.saveCount = g.canvas.save();
			}
			pool.addElement (g);
			return g;
		}
	}

	public void free() {
		// A pool-owned Canvas is restored and detached from its bitmap but kept for reuse; a
		// caller's Canvas is only dropped.
		if (saveCount > 0) {
			canvas.restoreToCount (saveCount);
			canvas.setBitmap (null);
		} else
			canvas = null;
		bitmap = null;

		// The reset paints get the same defaults the constructor sets, so a reused instance starts
		// the same as a new one.
		strokePaint.reset();
		fillPaint.reset();
		textPaint.reset();
		strokePaint.setStyle (Paint.Style.STROKE);
		strokePaint.setAntiAlias (true);
		fillPaint.setStyle (Paint.Style.FILL);
		textPaint.setAntiAlias (true);
		inUse = false;
	}

	/**
	 * Creates an instance already marked in use, with stroke and fill styles fixed and the outline
	 * and text paints anti-aliased.
	 */
	public GraphicsImpl() {
		// Set fixed pen attributes
		strokePaint.setStyle (Paint.Style.STROKE);
		strokePaint.setAntiAlias (true);
		fillPaint.setStyle (Paint.Style.FILL);
		textPaint.setAntiAlias (true);
		inUse = true;
	}
}
