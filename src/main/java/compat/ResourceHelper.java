/*
 * Returns the drawable for a resource id through Context.getDrawable.
 */
package compat;

import android.content.Context;
import android.graphics.drawable.Drawable;

public final class ResourceHelper {
	public static Drawable getDrawable(Context context, int id) {
		return context.getDrawable(id);
	}
}
