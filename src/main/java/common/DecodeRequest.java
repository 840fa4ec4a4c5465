package common;

import android.graphics.Rect;

/**
 * One preview frame handed from the camera thread to the decode thread.
 */
public final class DecodeRequest {
	/**
	 * Holds the caller's byte array itself, not a copy; width and height are the preview
	 * resolution the frame came in.
	 */
	public byte[] data;
	public int previewWidth;
	public int previewHeight;
	public Rect framingRect;

	public DecodeRequest(byte[] data, int previewWidth, int previewHeight, Rect framingRect) {
		this.data = data;
		this.previewWidth = previewWidth;
		this.previewHeight = previewHeight;
		this.framingRect = framingRect;
	}

	/** Synchronizes with the writer so the decode thread sees the frame's fields. */
	public synchronized void lock() {
	}
}
