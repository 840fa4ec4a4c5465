package engine;

import com.app.mobile.Utils;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

/** Engine stand-in for Utils' natives: the engine's string ids are handed back unchanged (no text is invented). */
@Implements(Utils.class)
public class ShadowUtils {
	@Implementation
	protected static String NativeLoadString(String key) {
		return key;
	}
}
