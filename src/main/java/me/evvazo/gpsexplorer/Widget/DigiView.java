/*
 * Draws a strip of four equal fields for an integer state: setState stores the value and calls
 * invalidate so the next onDraw repaints, and a state outside 1 to 4 leaves every field grey.
 */
package me.evvazo.gpsexplorer.Widget;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;

// the digital state of a vehicle: four fields, the one of the state (1-4) lit, all grey otherwise
public class DigiView extends View {
    private final Paint mPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private int mState;

    public DigiView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setState(int state) {
        mState = state;
        invalidate();
    }

    public int getState() {
        return mState;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        float w = getWidth() / 4f;
        for (int i = 0; i < 4; i++) {
            mPaint.setColor(mState == i + 1 ? Color.GREEN : Color.LTGRAY);
            // One pixel is trimmed on each side as a gap; at width 400 each field is 100 wide and
            // field index 2 spans 201 to 299.
            canvas.drawRect(i * w + 1, 0, (i + 1) * w - 1, getHeight(), mPaint);
        }
    }
}
