package com.google.android.material.floatingactionbutton;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.view.View;

import androidx.coordinatorlayout.widget.CoordinatorLayout;

import com.google.android.material.R;

import unnamed.CoordinatorBehavior;
import unnamed.CoordinatorParams;
import unnamed.WindowUtils;

public class FloatingActionButton$BaseBehavior<T> extends CoordinatorBehavior {
	public FloatingActionButton$BaseBehavior() {}

	public FloatingActionButton$BaseBehavior(Context context, AttributeSet attrs) {
		super(0);
		TypedArray array = context.obtainStyledAttributes(attrs, R.styleable.FloatingActionButton_Behavior_Layout);
		array.getBoolean(R.styleable.FloatingActionButton_Behavior_Layout_behavior_autoHide, true);
		// Every attribute read must happen before recycle; the array goes back to a shared pool
		// and must not be touched afterwards.
		array.recycle();
	}

	@Override
	public final boolean acceptsChild(View child) {
		WindowUtils.checkView(child);
		return child instanceof FloatingActionButton;
	}

	@Override
	public final void onAttachedToLayoutParams(CoordinatorParams lp) {
		// Default to 80 (Gravity.BOTTOM) when nothing is set
		if (lp.gravity == 0) {
			lp.gravity = 80;
		}
	}

	@Override
	public final boolean onDependentViewChanged(CoordinatorLayout parent, View child, View dependency) {
		WindowUtils.checkView(child);
		return false;
	}

	@Override
	public final boolean onLayoutChild(CoordinatorLayout parent, View child, int layoutDirection) {
		WindowUtils.checkView(child);
		parent.onLayoutChild(child, layoutDirection);
		return true;
	}
}
