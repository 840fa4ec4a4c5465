package engine;

import com.app.mobile.FilePicker;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

/** Engine stand-in for FilePicker's natives: records the picked files, directory and the end of picking. */
@Implements(FilePicker.class)
public class ShadowFilePicker {
	@Implementation
	protected static void NativeAddPickedFile(long pickerId, String uri) {
		Engine.record("NativeAddPickedFile", pickerId, uri);
	}

	@Implementation
	protected static void NativeSetPickedDirectory(long pickerId, String uri) {
		Engine.record("NativeSetPickedDirectory", pickerId, uri);
	}

	@Implementation
	protected static void NativeFinishPicking(long pickerId, int resultCode) {
		Engine.record("NativeFinishPicking", pickerId, resultCode);
	}
}
