/*
 * RecyclerView whose vertical flings carry less speed, while horizontal velocity passes through
 * unchanged.
 */
package com.lorranix.hlstv.ui.view;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.util.AttributeSet;

public class SlowerRecyclerView extends RecyclerView {
    public SlowerRecyclerView(Context context) {
        super(context);
    }

    public SlowerRecyclerView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public SlowerRecyclerView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    // Vertical fling velocity is reduced to 75%
    @Override
    public boolean fling(int velocityX, int velocityY) {
        // The scaled value is truncated toward zero, so 1001 becomes 750 and -1001 becomes -750.
        return super.fling(velocityX, (int) (velocityY*0.75));
    }
}
