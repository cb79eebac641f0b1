/*
 * Static view and window helpers: checkView throws with a fixed message that names child, and
 * setTransparency gives a window a flat colour drawable as its background.
 */
package unnamed;

import android.graphics.drawable.ColorDrawable;
import android.view.View;
import android.view.Window;

/** Small view and window helpers. */
public final class WindowUtils {
	/**
	 * The constructor is private because the class has only static members.
	 */
	private WindowUtils() {}

	/** Fails with the parameter's name when a view that a callback receives is null. */
	public static void checkView(View view) {
		if (view == null) {
			throw new NullPointerException("Parameter specified as non-null is null: child");
		}
	}

	/** Gives a window a background of one colour (0: fully transparent). */
	public static void setTransparency(int color, Window window) {
		window.setBackgroundDrawable(new ColorDrawable(color));
	}
}
