package unnamed;

import android.view.View;

/** Small view and window helpers. */
public final class WindowUtils {
	private WindowUtils() {}

	/** Fails with the parameter's name when a view that a callback receives is null. */
	public static void checkView(View view) {
		if (view == null) {
			throw new NullPointerException("Parameter specified as non-null is null: child");
		}
	}
}
