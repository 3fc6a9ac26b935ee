/*
 * Shows a single header text in a section list. headerTextView is null until SectionHeader_
 * inflates its layout and binds it, so setHeader must be called on a built or inflated instance.
 */
package me.evvazo.gpsexplorer.update.views;

import android.content.Context;
import android.support.constraint.ConstraintLayout;
import android.util.AttributeSet;
import android.widget.TextView;

public class SectionHeader extends ConstraintLayout {

    protected TextView headerTextView;

    public SectionHeader(Context context) {
        super(context);
    }

    public SectionHeader(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public SectionHeader(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    public void setHeader(CharSequence header) {
        headerTextView.setText(header);
    }
}
