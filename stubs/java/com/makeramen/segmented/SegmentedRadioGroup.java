// Stand-in for android-segmentedradiobutton (com.makeramen.segmented.SegmentedRadioGroup, with the
// project's local additions setTransparent and CheckChange): a RadioGroup of segment buttons.
// CheckChange restyles the newly checked segment (opaque) and the previously checked one (dimmed);
// with no previous one (-1) it dims every other segment.
package com.makeramen.segmented;

import android.content.Context;
import android.graphics.Color;
import android.util.AttributeSet;
import android.view.View;
import android.widget.RadioGroup;

/**
 * The library gives segments left, middle or right backgrounds on inflation; this stub sets none.
 */
public class SegmentedRadioGroup extends RadioGroup {

    private static final float UNCHECKED_ALPHA = 0.5f;

    private boolean mTransparent;

    public SegmentedRadioGroup(Context context) {
        super(context);
    }

    public SegmentedRadioGroup(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /** Transparent segments: their backgrounds are cleared, only the alpha tells the checked one. */
    public void setTransparent(boolean transparent) {
        mTransparent = transparent;
        if (transparent) {
            for (int i = 0; i < getChildCount(); i++) {
                getChildAt(i).setBackgroundColor(Color.TRANSPARENT);
            }
        }
    }

    public void CheckChange(int newCheckedId, int oldCheckedId) {
        if (oldCheckedId == View.NO_ID) {
            for (int i = 0; i < getChildCount(); i++) {
                restyle(getChildAt(i), getChildAt(i).getId() == newCheckedId);
            }
            return;
        }
        View old = findViewById(oldCheckedId);
        if (old != null && oldCheckedId != newCheckedId) {
            restyle(old, false);
        }
        View checked = newCheckedId == View.NO_ID ? null : findViewById(newCheckedId);
        if (checked != null) {
            restyle(checked, true);
        }
    }

    private void restyle(View segment, boolean checked) {
        segment.setAlpha(checked ? 1f : UNCHECKED_ALPHA);
        if (mTransparent) {
            segment.setBackgroundColor(Color.TRANSPARENT);
        }
    }
}
