package com.bratetix.sdk.video;

import android.content.Context;
import android.graphics.drawable.StateListDrawable;
import android.widget.RadioButton;

/**
 * A tab of the bookmark kind row: a radio button that shows its label with the count of the
 * kind, and one background while checked and another otherwise.
 */
public class SegmentedControlButton extends RadioButton {

    private String mLabel = "";
    private int mCount = -1;

    public SegmentedControlButton(Context context) {
        super(context);
        setButtonDrawable(null);
    }

    public void setText(String label) {
        mLabel = label == null ? "" : label;
        updateText();
    }

    public void setCount(int count) {
        mCount = count;
        updateText();
    }

    /** pressed: the background while the tab is checked; normal: while it is not. */
    public void setBackgroundResource(int pressed, int normal) {
        StateListDrawable drawable = new StateListDrawable();
        drawable.addState(new int[] { android.R.attr.state_checked }, getResources().getDrawable(pressed, null));
        drawable.addState(new int[] {}, getResources().getDrawable(normal, null));
        setBackground(drawable);
    }

    private void updateText() {
        super.setText(mCount < 0 ? mLabel : mLabel + " " + mCount);
    }
}
