package unnamed;

import android.view.View;

import androidx.coordinatorlayout.widget.CoordinatorLayout;

/** A CoordinatorLayout behaviour whose subclasses see the layout params as CoordinatorParams. */
public abstract class CoordinatorBehavior extends CoordinatorLayout.Behavior<View> {
	public CoordinatorBehavior() {}

	public CoordinatorBehavior(int flags) {}

	/** Whether this behaviour takes the given child. */
	public boolean acceptsChild(View child) {
		return false;
	}

	public void onAttachedToLayoutParams(CoordinatorParams lp) {}

	@Override
	public void onAttachedToLayoutParams(CoordinatorLayout.LayoutParams lp) {
		CoordinatorParams params = new CoordinatorParams(lp);
		onAttachedToLayoutParams(params);
		lp.gravity = params.gravity;
	}
}
