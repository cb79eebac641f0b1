package unnamed;

import android.view.View;

import com.google.android.material.textview.MaterialTextView;

/**
 * One binding name for two rows: item_list_plan_step_finish (RoutePlanAdapter: root, description,
 * guideline, icon, container, transport line) and item_list_price (PriceListAdapter: root, container,
 * item divider, icon, price, title); only the price row reads its views back.
 */
public final class FinishStepBinding {
    public final View root;
    public final View[] views;

    public FinishStepBinding(View root, View... views) {
        this.root = root;
        this.views = views;
    }

    public MaterialTextView getItemPrice() {
        return (MaterialTextView) views[3];
    }

    public MaterialTextView getItemTitle() {
        return (MaterialTextView) views[4];
    }
}
