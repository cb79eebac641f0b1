/*
 * Sets CoordinatorLayout rules for a child view: bottom gravity when none is set, acceptance of
 * FloatingActionButton children only, no reaction to dependency changes, and the parent's own
 * layout for placement. The inflation constructor reads the auto-hide attribute from the XML
 * attributes.
 */
package com.google.android.material.floatingactionbutton;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;

import androidx.coordinatorlayout.widget.CoordinatorLayout;

import com.google.android.material.R;

import unnamed.WindowUtils;

public class FloatingActionButton$BaseBehavior<T> extends CoordinatorLayout.Behavior<View> {
	public FloatingActionButton$BaseBehavior() {}

	public FloatingActionButton$BaseBehavior(Context context, AttributeSet attrs) {
		super(context, attrs);
		// The TypedArray is recycled right after reading, before it goes out of scope.
		TypedArray array = context.obtainStyledAttributes(attrs, R.styleable.FloatingActionButton_Behavior_Layout);
		array.getBoolean(R.styleable.FloatingActionButton_Behavior_Layout_behavior_autoHide, true);
		array.recycle();
	}

	public final boolean acceptsChild(View child) {
		WindowUtils.checkView(child);
		return child instanceof FloatingActionButton;
	}

	@Override
	public void onAttachedToLayoutParams(CoordinatorLayout.LayoutParams lp) {
		// Default to Gravity.BOTTOM when nothing is set
		if (lp.gravity == Gravity.NO_GRAVITY) {
			lp.gravity = Gravity.BOTTOM;
		}
	}

	@Override
	public final boolean onDependentViewChanged(CoordinatorLayout parent, View child, View dependency) {
		WindowUtils.checkView(child);
		// Returning false tells CoordinatorLayout that the child's size and position were not
		// changed.
		return false;
	}

	@Override
	public final boolean onLayoutChild(CoordinatorLayout parent, View child, int layoutDirection) {
		WindowUtils.checkView(child);
		parent.onLayoutChild(child, layoutDirection);
		// Returning true tells CoordinatorLayout the child is already laid out, so it skips its
		// own pass.
		return true;
	}
}
