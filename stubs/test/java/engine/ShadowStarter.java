/*
 * Each native logs one Engine.record entry; neither start method logs its Bundle extras.
 */
package engine;

import android.os.Bundle;

import com.app.mobile.Starter;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

/** Engine stand-in for Starter's natives: records the shared data, deep links and starts handed to the engine. */
@Implements(Starter.class)
public class ShadowStarter {
	@Implementation
	protected static void addFileShareString(String textValue) {
		Engine.record("addFileShareString", textValue);
	}

	@Implementation
	protected static void addFileShareUri(String uri, String mime) {
		Engine.record("addFileShareUri", uri, mime);
	}

	@Implementation
	protected static void startWithDeepLink(String link, boolean newInstance, Bundle extras) {
		Engine.record("startWithDeepLink", link, newInstance);
	}

	@Implementation
	protected static void startWithFileShare(boolean newInstance, Bundle extras, boolean editIntent) {
		Engine.record("startWithFileShare", newInstance, editIntent);
	}
}
