/*
 * Draws four bars for a satellite count; setSatCount stores the count and invalidates the view so
 * onDraw repaints with it.
 */
package me.evvazo.gpsexplorer.Widget;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;

// the satellites in view as four rising bars: one bar for every three satellites
public class SatCountView extends View {
    private final Paint mPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private int mSatCount;

    public SatCountView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setSatCount(int satCount) {
        mSatCount = satCount;
        invalidate();
    }

    public int getSatCount() {
        return mSatCount;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        float w = getWidth() / 4f;
        for (int i = 0; i < 4; i++) {
            // Bar i is dark once the count reaches 3(i+1): a count of 7 darkens bars 0 and 1,
            // since bar 2 needs 9.
            mPaint.setColor(mSatCount >= (i + 1) * 3 ? Color.DKGRAY : Color.LTGRAY);
            // The top edge steps from three quarters of the height down to zero, so at height 80
            // bar 0 is 20 tall and bar 3 is 80.
            canvas.drawRect(i * w + 1, getHeight() * (3 - i) / 4f, (i + 1) * w - 1, getHeight(), mPaint);
        }
    }
}
