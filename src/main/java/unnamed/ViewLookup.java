/*
 * Looks up an id below a root by asking each direct child in turn; the first child whose subtree
 * holds the id wins.
 */
package unnamed;

import android.view.View;
import android.view.ViewGroup;

/** Finds a view binding's child views (also reached as ViewBindingUtils and findChildViewById). */
public class ViewLookup {
    /** The view with the id below root (root itself excluded), or null. */
    public static View findChildViewById(int id, View root) {
        if (!(root instanceof ViewGroup)) {
            return null;
        }
        ViewGroup group = (ViewGroup) root;
        for (int i = 0; i < group.getChildCount(); i++) {
            // findViewById also matches the child itself, so a direct child that carries the id is
            // returned at once.
            View found = group.getChildAt(i).findViewById(id);
            if (found != null) {
                return found;
            }
        }
        return null;
    }

    public static View findChildView(int id, View root) {
        return findChildViewById(id, root);
    }
}
