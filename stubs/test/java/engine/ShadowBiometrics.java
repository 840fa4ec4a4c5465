package engine;

import com.app.mobile.Biometrics;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

/** Engine stand-in for Biometrics' natives: each completion is recorded with its result, error, value and callback. */
@Implements(Biometrics.class)
public class ShadowBiometrics {
	@Implementation
	protected static void verificationFinished(int result, String error, long cbAddr) {
		Engine.record("verificationFinished", result, error, cbAddr);
	}

	@Implementation
	protected static void putDataComplete(int result, String error, long cbAddr) {
		Engine.record("putDataComplete", result, error, cbAddr);
	}

	@Implementation
	protected static void getDataComplete(int result, String error, String value, long cbAddr) {
		Engine.record("getDataComplete", result, error, value, cbAddr);
	}

	@Implementation
	protected static void deleteDataComplete(int result, String error, long cbAddr) {
		Engine.record("deleteDataComplete", result, error, cbAddr);
	}
}
