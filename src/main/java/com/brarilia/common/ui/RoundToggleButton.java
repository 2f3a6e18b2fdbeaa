/*
 * Keeps a ToggleButton square by measuring it normally, then setting both sides to the larger of
 * the measured width and height.
 */
package com.brarilia.common.ui;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ToggleButton;

public class RoundToggleButton extends ToggleButton {

    public RoundToggleButton(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    public RoundToggleButton(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public RoundToggleButton(Context context) {
        super(context);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        // Example: a button measured 120 wide by 80 high becomes 120 by 120.
        int d = Math.max(getMeasuredHeight(), getMeasuredWidth());
        setMeasuredDimension(d, d);
        setText(getText());
    }
}
