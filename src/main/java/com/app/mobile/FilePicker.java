package com.app.mobile;

/**
 * The engine's file picking in progress (request codes 7000 files, 8000 a directory): App.onActivityResult hands the
 * picked files or directory to the engine under pickerId and sets resultCode 0, then finishPicking ends it.
 */
public final class FilePicker {
	public static long pickerId;
	/** 0 once something was picked; otherwise the picking counts as cancelled. */
	public static int resultCode = 1;

	private FilePicker() {
	}

	public static native void NativeAddPickedFile(long pickerId, String uri);

	public static native void NativeSetPickedDirectory(long pickerId, String uri);

	public static native void NativeFinishPicking(long pickerId, int resultCode);

	/**
	 * Reports the code, then clears the state, so the next picking counts as cancelled until
	 * something is picked.
	 */
	public static void finishPicking(int code) {
		NativeFinishPicking(pickerId, code);
		pickerId = 0;
		resultCode = 1;
	}
}
