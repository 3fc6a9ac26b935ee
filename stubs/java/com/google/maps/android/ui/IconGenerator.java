// Stand-in for android-maps-utils (com.google.maps.android.ui.IconGenerator), with the project's
// setTextColor, which no release has: makeIcon draws the text on a rounded box of the set colour
// into a Bitmap, for a marker icon.
package com.google.maps.android.ui;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;

public class IconGenerator {

    private final float mDensity;
    private int mColor = Color.WHITE;
    private int mTextColor = Color.BLACK;

    public IconGenerator(Context context) {
        mDensity = context.getResources().getDisplayMetrics().density;
    }

    public void setColor(int color) {
        mColor = color;
    }

    public void setTextColor(int color) {
        mTextColor = color;
    }

    public Bitmap makeIcon(CharSequence text) {
        String s = text == null ? "" : text.toString();
        Paint textPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        textPaint.setColor(mTextColor);
        textPaint.setTextSize(14 * mDensity);
        Paint.FontMetrics fm = textPaint.getFontMetrics();
        float pad = 6 * mDensity;
        int width = (int) Math.ceil(textPaint.measureText(s) + 2 * pad);
        int height = (int) Math.ceil(fm.descent - fm.ascent + 2 * pad);
        Bitmap bitmap = Bitmap.createBitmap(Math.max(1, width), Math.max(1, height), Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        Paint boxPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        boxPaint.setColor(mColor);
        // This is a plain rounded box, whereas the library's default background is a speech bubble
        // with a pointer.
        canvas.drawRoundRect(new RectF(0, 0, width, height), 3 * mDensity, 3 * mDensity, boxPaint);
        canvas.drawText(s, pad, pad - fm.ascent, textPaint);
        return bitmap;
    }
}
