/*
 * Touch events log copies of just the first nPointers entries of each pointer array and leave out
 * the time.
 */
package engine;

import java.util.Arrays;

import com.app.mobile.UIView;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowViewGroup;

/** Engine stand-in for UIView's natives: records the touches, animation ends and menu clicks it receives. */
@Implements(UIView.class)
public class ShadowUIView extends ShadowViewGroup {
	@Implementation
	protected static void NativeOnTouchEvent(long nativeView, int kind, long time, int pointerId, int nPointers, int[] pointerIds,
			float[] x, float[] y, boolean lastEvent) {
		Engine.record("NativeOnTouchEvent", nativeView, kind, pointerId, nPointers, Arrays.copyOf(pointerIds, nPointers),
				Arrays.copyOf(x, nPointers), Arrays.copyOf(y, nPointers), lastEvent);
	}

	@Implementation
	protected static void NativeOnAnimationEnd(long nativeView, boolean repeat) {
		Engine.record("NativeOnAnimationEnd", nativeView, repeat);
	}

	@Implementation
	protected static void NativeActionItemClicked(long nativeView, int id) {
		Engine.record("NativeActionItemClicked", nativeView, id);
	}
}
