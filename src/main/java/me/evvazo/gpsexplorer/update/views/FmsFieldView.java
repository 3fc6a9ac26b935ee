/*
 * Shows one FMS field as two text lines: the field's label or name, and its block's label or name.
 */
package me.evvazo.gpsexplorer.update.views;

import android.content.Context;
import android.support.constraint.ConstraintLayout;
import android.util.AttributeSet;
import android.widget.TextView;

import me.evvazo.gpsexplorer.update.data.responses.fms.fields.FmsFieldResponse;

public class FmsFieldView extends ConstraintLayout {

    protected TextView fieldName;

    protected TextView blockName;

    public FmsFieldView(Context context) {
        super(context);
    }

    public FmsFieldView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public FmsFieldView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    /**
     * The text views are bound only after FmsFieldView_ inflates its layout, so calling this
     * earlier fails. An empty decoded label falls back to the plain name, for both the field and
     * its block.
     */
    public void setFmsField(FmsFieldResponse field) {

        if (field.getLabel().getDecoded().isEmpty()) {
            fieldName.setText(field.getName());
        } else {
            fieldName.setText(field.getLabel());
        }

        if (field.getBlock().getLabel().getDecoded().isEmpty()) {
            blockName.setText(field.getBlock().getName());
        } else {
            blockName.setText(field.getBlock().getLabel());
        }
    }
}
