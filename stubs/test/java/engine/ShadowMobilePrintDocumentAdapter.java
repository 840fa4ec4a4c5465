package engine;

import org.robolectric.annotation.ClassName;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

/**
 * Engine stand-in for Android printing: the page count is what a run put into Engine.data under "printPages"
 * (else 1); drawing and completion are recorded.
 */
@Implements(className = "com.app.mobile.MobilePrintDocumentAdapter")
public class ShadowMobilePrintDocumentAdapter {
	@Implementation
	protected static void nativeOnComplete(long printHandle) {
		Engine.record("nativeOnComplete", printHandle);
	}

	@Implementation
	protected static int nativeOnPaginatePage(int w, int h, int aLeft, int aTop, int resolution, long printHandle) {
		Engine.record("nativeOnPaginatePage", w, h, aLeft, aTop, resolution, printHandle);
		Object pages = Engine.data.get("printPages");
		return pages == null ? 1 : (Integer) pages;
	}

	@Implementation
	protected static void nativeOnDrawPage(@ClassName("com.app.mobile.GraphicsImpl") Object c, int pageNo, long printHandle) {
		Engine.record("nativeOnDrawPage", pageNo, printHandle);
	}
}
