/*
 * Stand-in for the circular reveal library's container (io.codetail), which no registry serves:
 * a plain FrameLayout, since Android's own reveal needs no help from the parent.
 */
package io.codetail.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.FrameLayout;

public class RevealFrameLayout extends FrameLayout {

    public RevealFrameLayout(Context context) {
        super(context);
    }

    public RevealFrameLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
