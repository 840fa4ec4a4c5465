package engine;

import java.lang.reflect.Method;

import org.robolectric.annotation.ClassName;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

/**
 * Engine stand-in for UIText's drawing: records each NativeOnDraw and draws the text a run put into
 * {@link Engine#data} under "text:" + handle through the GraphicsImpl it is handed, as the engine draws its texts.
 */
@Implements(className = "com.app.mobile.UIText")
public class ShadowUIText extends ShadowUIView {
	@Implementation
	protected static void NativeOnDraw(long nativeView, @ClassName("com.app.mobile.GraphicsImpl") Object gc, int w, int h) {
		Engine.record("NativeOnDraw", nativeView, w, h);
		Object text = Engine.data.get("text:" + nativeView);
		if (text instanceof String) {
			try {
				Method drawText = gc.getClass().getMethod("drawText", char[].class, int.class, float.class, float.class);
				drawText.setAccessible(true);
				drawText.invoke(gc, ((String) text).toCharArray(), ((String) text).length(), 0.0f, 0.0f);
			} catch (ReflectiveOperationException e) {
				throw new IllegalStateException(e);
			}
		}
	}
}
