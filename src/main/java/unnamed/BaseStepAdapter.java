/*
 * Adapts RecyclerView's adapter calls to the app's RecyclerViewHolder type. The final framework
 * overrides cast and forward to the typed overloads that subclasses implement, and creation
 * records the view type on the holder.
 */
package unnamed;

import android.view.ViewGroup;

import androidx.recyclerview.widget.RecyclerView;

/**
 * The base of the app's list adapters: subclasses create holders for the RecyclerView and bind them
 * in onBindViewHolder(RecyclerViewHolder, int) or bindViewHolder(RecyclerViewHolder, int).
 */
public abstract class BaseStepAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    public abstract RecyclerViewHolder onCreateViewHolder(RecyclerView parent, int viewType);

    /**
     * Overriding this skips bindViewHolder, since this default is its only caller here.
     */
    public void onBindViewHolder(RecyclerViewHolder holder, int position) {
        bindViewHolder(holder, position);
    }

    /**
     * Empty by default, so a subclass overriding neither bind method leaves its views unbound.
     */
    public void bindViewHolder(RecyclerViewHolder holder, int position) {
    }

    @Override
    public final RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // The parent must be a RecyclerView, and the subclass must return a RecyclerViewHolder.
        RecyclerViewHolder holder = onCreateViewHolder((RecyclerView) parent, viewType);
        holder.viewType = viewType;
        return holder;
    }

    @Override
    public final void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        onBindViewHolder((RecyclerViewHolder) holder, position);
    }
}
