/*
 * Holds one ViewPager2 for page actions to move; the reference is fixed at construction.
 */
package unnamed;

import androidx.viewpager2.widget.ViewPager2;

/** The pager whose page actions (PageArrowAction) move its pages. */
public final class PagerAccessibilityDelegate {
    public final ViewPager2 viewPager;

    public PagerAccessibilityDelegate(ViewPager2 viewPager) {
        this.viewPager = viewPager;
    }
}
