package unnamed;

import android.view.View;

import androidx.core.view.accessibility.AccessibilityViewCommand;
import androidx.viewpager2.widget.ViewPager2;

public final class PageArrowAction implements AccessibilityViewCommand {
    // 0 moves to the next page, any other value to the previous one.
    public final int direction;
    public final PagerAccessibilityDelegate holder;

    public PageArrowAction(PagerAccessibilityDelegate holder, int direction) {
        this.direction = direction;
        this.holder = holder;
    }

    /**
     * The passed view must be a ViewPager2. The target page is computed from that view but applied
     * to the holder's pager.
     */
    @Override
    public final boolean perform(View view, CommandArguments arguments) {
        switch (this.direction) {
            case 0: {
                int nextItem = ((ViewPager2) view).getCurrentItem() + 1;
                ViewPager2 viewPager2 = this.holder.viewPager;
                // The move is skipped when user input is disabled, yet the action still reports true.
                if (viewPager2.isUserInputEnabled()) {
                    viewPager2.setCurrentItem(nextItem, true);
                }
                return true;
            }
            default: {
                int previousItem = ((ViewPager2) view).getCurrentItem() - 1;
                ViewPager2 viewPager2 = this.holder.viewPager;
                if (viewPager2.isUserInputEnabled()) {
                    viewPager2.setCurrentItem(previousItem, true);
                }
                return true;
            }
        }
    }
}
