/*
 * Base row holder that records which view type it was made for.
 */
package unnamed;

import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

/** A BaseStepAdapter row; viewType is the type it was created for. */
public abstract class RecyclerViewHolder extends RecyclerView.ViewHolder {
    /**
     * Stays 0 until set.
     */
    public int viewType;

    public RecyclerViewHolder(View itemView) {
        super(itemView);
    }
}
