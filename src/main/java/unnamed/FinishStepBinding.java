/*
 * Binding for a plan step's finish row that exposes just the root layout, the view a list shows as
 * the row.
 */
package unnamed;

import android.view.View;

import androidx.constraintlayout.widget.ConstraintLayout;

/** The finish row of item_list_plan_step_finish; nothing is bound in it. */
public final class FinishStepBinding {
    public final ConstraintLayout root;

    public FinishStepBinding(ConstraintLayout root, View description, View guideline, View icon, ConstraintLayout container, View transportLine) {
        this.root = root;
    }
}
