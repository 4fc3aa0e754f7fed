package com.lorranix.hlstv.ui.view.media;

import android.content.Context;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.widget.TextView;

/**
 * Reports itself as focused whenever the ellipsize mode is marquee, so the marquee keeps running.
 */
public class MarqueeTextView extends TextView {
    public MarqueeTextView(Context context) {
        super(context);
    }

    public MarqueeTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public MarqueeTextView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    @Override
    public boolean isFocused() {
        // && binds before ||, so marquee ellipsize alone answers true. Any other ellipsize, or
        // none, falls back to the real focus state.
        return getEllipsize() != null && getEllipsize().equals(TextUtils.TruncateAt.MARQUEE) || super.isFocused();
    }
}
