package engine;

import com.app.mobile.MultimediaToolsImpl;

import java.io.OutputStream;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

/**
 * Engine stand-in for MultimediaToolsImpl's natives: callbacks are recorded; the audio record
 * stream is what a run put into {@link Engine#data} under "NativeOpenAudioRecordStream:" + handle;
 * device locks are granted.
 */
@Implements(MultimediaToolsImpl.class)
public class ShadowMultimediaToolsImpl {
	@Implementation
	protected static void NativePlayAudioComplete(long nativeHandle, int position) {
		Engine.record("NativePlayAudioComplete", nativeHandle, position);
	}

	@Implementation
	protected static void NativeOnPlayTextComplete(long nativeHandle) {
		Engine.record("NativeOnPlayTextComplete", nativeHandle);
	}

	@Implementation
	protected static void NativeTtsInitialized(long nativeHandle) {
		Engine.record("NativeTtsInitialized", nativeHandle);
	}

	@Implementation
	protected static OutputStream NativeOpenAudioRecordStream(long nativeHandle) {
		Engine.record("NativeOpenAudioRecordStream", nativeHandle);
		return (OutputStream) Engine.data.get("NativeOpenAudioRecordStream:" + nativeHandle);
	}

	@Implementation
	protected static void NativeOnStopAudioRecording(long nativeHandle) {
		Engine.record("NativeOnStopAudioRecording", nativeHandle);
	}

	@Implementation
	protected static boolean NativeTryLockDevices(int micLock, int cameraLock) {
		Engine.record("NativeTryLockDevices", micLock, cameraLock);
		return true;
	}

	@Implementation
	protected static void NativeUnlockDevices(int devicesUnlock) {
		Engine.record("NativeUnlockDevices", devicesUnlock);
	}

	@Implementation
	protected static void NativeWriteAudioBuffer(long nativeHandle, byte[] buffer, int bytesRead) {
		Engine.record("NativeWriteAudioBuffer", nativeHandle, bytesRead);
	}
}
