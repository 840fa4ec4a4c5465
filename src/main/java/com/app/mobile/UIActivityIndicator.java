/*
 * Draws an activity indicator as 12 line segments radiating from the centre, each with its own
 * alpha. doAISync applies the properties sent from native code: a determinate progress lights the
 * leading segments. setAnimating starts or stops a 50 ms tick on the main looper. run, the tick,
 * fades every segment, fully lights the next one and turns the ring with a decaying speed. onDraw
 * paints the segments from segmentAlphas using one Paint shared by all indicators.
 */
package com.app.mobile;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.os.Handler;
import android.os.Looper;

import java.util.Arrays;

class UIActivityIndicator extends UIView implements Runnable {
    public static Paint sharedPaint;
    public float strokeWidth;
    public int color;
    public float progress;
    public float progressMax = 1.0f;
    public Handler handler;
    public boolean spinning;
    public float startAngle;
    public float angularVelocity;
    public boolean reversed;
    public boolean animating;
    /**
     * Alpha per segment, 0 to 255, indexed clockwise from the start angle.
     */
    public final int[] segmentAlphas = new int[12];
    public int tickIndex;

    public static IView create(long handle) {
        return new UIActivityIndicator(handle);
    }

    public void doAISync(boolean hasStrokeWidth, float newStrokeWidth, boolean hasProgress, float newProgress,
            float newProgressMax, boolean hasSpinning, boolean newSpinning, boolean hasReversed,
            boolean newReversed, boolean hasColor, int newColor) {
        // The Paint is static and created on first sync. Stroke width and colour are set on it at
        // each draw, so indicators can share it.
        if (sharedPaint == null) {
            sharedPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
            sharedPaint.setStyle(Paint.Style.STROKE);
            sharedPaint.setStrokeCap(Paint.Cap.ROUND);
        }
        if (hasStrokeWidth) {
            this.strokeWidth = newStrokeWidth;
        }
        if (hasColor) {
            this.color = newColor;
        }
        if (hasReversed) {
            this.reversed = newReversed;
        }
        if (hasSpinning) {
            this.setAnimating(newSpinning);
        }
        if (hasProgress) {
            this.progress = newProgress;
            this.progressMax = newProgressMax;
            // While spinning, a progress of zero or less only relights segment 0 and leaves the
            // rest to the tick.
            if (this.spinning) {
                if (newProgress <= 0.0f) {
                    this.segmentAlphas[0] = 255;
                }
            } else {
                // Progress lights the segments up to its own of 12, e.g. progress 0.5 of max 1 lights
                // segments 0 to 5. Progress above max would index past the array.
                Arrays.fill(this.segmentAlphas, 0, (int)(newProgress * 11.0f / newProgressMax) + 1, 255);
            }
        }
        this.invalidate();
    }

    @Override
    public final void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        // Segments run from a quarter to half of the shorter side minus the stroke. For example,
        // bounds 100x80 with stroke 8 give span 72, inner radius 18, outer radius 36, centre (50,
        // 40).
        float size = Math.min(this.boundsRight, this.boundsBottom);
        float lineWidth = this.strokeWidth;
        float span = size - lineWidth;
        float innerRadius = span / 4.0f;
        float outerRadius = span / 2.0f;
        float centerX = this.boundsRight / 2.0f;
        float centerY = this.boundsBottom / 2.0f;
        int count = this.spinning ? 12 : (int) (this.progress * 11.0f / this.progressMax) + 1;
        sharedPaint.setStrokeWidth(lineWidth);
        for (int i = 0; i < count; ++i) {
            // The step is 0.5235988 rad (30 degrees), so 12 segments make a full turn. Because x
            // uses sin and y subtracts cos, angles run clockwise from the top.
            float angle = i * 0.5235988f + this.startAngle;
            Paint paint = sharedPaint;
            // The colour field itself is rewritten: its RGB is kept and the top byte becomes this
            // segment's alpha.
            this.color = (this.segmentAlphas[i] << 24) + (this.color & 0xFFFFFF);
            paint.setColor(this.color);
            canvas.drawLine(centerX + innerRadius * (float) Math.sin(angle), centerY - innerRadius * (float) Math.cos(angle),
                    centerX + outerRadius * (float) Math.sin(angle), centerY - outerRadius * (float) Math.cos(angle), sharedPaint);
        }
        this.animating = false;
    }

    @Override
    public final void removeFromParent() {
        super.removeFromParent();
        this.setAnimating(false);
    }

    @Override
    public final void run() {
        // Ticks do nothing but repost until onDraw clears the flag set by setAnimating(true). run
        // never sets it again.
        if (!this.animating) {
            int n = 0;
            while (n < 12) {
                // Fading 20 per tick takes a fully lit segment to 0 in 13 ticks, or 650 ms.
                this.segmentAlphas[n] = Math.max(0, this.segmentAlphas[n] - 20);
                ++n;
            }
            this.segmentAlphas[this.tickIndex] = 255;
            this.tickIndex = (this.tickIndex + 1) % 12;
            this.startAngle = this.startAngle + this.angularVelocity;
            // Starting at 0.10471976 and losing 0.004363323 per tick, the speed reaches 0 after 24
            // ticks (1.2 s). The segments then keep fading in place.
            this.angularVelocity = Math.max(0.0f, this.angularVelocity - 0.004363323f);
            this.postInvalidate();
        }
        if (this.handler != null) {
            this.handler.postDelayed(this, 50L);
        }
    }

    public void syncHourglassAI(boolean hasSpinning, boolean newSpinning) {
        if (hasSpinning) {
            this.setAnimating(newSpinning);
        }
        this.invalidate();
    }

    public UIActivityIndicator(long handle) {
        this.nativeView = handle;
        this.segmentAlphas[0] = 255;
    }

    /**
     * Removing earlier callbacks before reposting keeps a single tick chain. Stopping clears every
     * alpha, so nothing shows until progress lights segments again.
     */
    public final void setAnimating(boolean value) {
        this.spinning = value;
        if (value) {
            if (this.handler == null) {
                this.handler = new Handler(Looper.getMainLooper());
            } else {
                this.handler.removeCallbacks(this);
            }
            this.handler.postDelayed(this, 50L);
            this.tickIndex = 0;
            this.startAngle = !this.reversed ? 0.0f : (float) Math.PI;
            this.angularVelocity = 0.10471976f;
            this.animating = true;
        } else {
            if (this.handler != null) {
                this.handler.removeCallbacks(this);
                this.handler = null;
            }
            this.startAngle = !this.reversed ? 0.0f : (float) Math.PI;
            this.angularVelocity = 0.0f;
            for (int i = 0; i < 12; ++i) {
                this.segmentAlphas[i] = 0;
            }
        }
    }
}
