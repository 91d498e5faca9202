/* Stand-in for the host app's gallery pager. */
package com.tencent.mm.ui.base;

import android.content.Context;
import android.widget.FrameLayout;

/**
 * Stores the current page index in a plain field; setting it moves no view.
 */
public class MMViewPager extends FrameLayout {
    private int currentItem;

    public MMViewPager(Context context) {
        super(context);
    }

    public int getCurrentItem() {
        return currentItem;
    }

    public void setCurrentItem(int item) {
        currentItem = item;
    }
}
