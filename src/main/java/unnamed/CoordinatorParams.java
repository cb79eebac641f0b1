package unnamed;

import androidx.coordinatorlayout.widget.CoordinatorLayout;

/** CoordinatorLayout's layout params as the app's behaviours receive them. */
public class CoordinatorParams extends CoordinatorLayout.LayoutParams {
	public CoordinatorParams(CoordinatorLayout.LayoutParams source) {
		super(source);
		gravity = source.gravity;
	}
}
