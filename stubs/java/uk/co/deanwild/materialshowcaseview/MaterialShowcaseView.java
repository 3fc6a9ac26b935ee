// Stand-in for MaterialShowcaseView 1.x (uk.co.deanwild.materialshowcaseview.MaterialShowcaseView,
// with the project's Builder.setTarget(Target), which upstream lacks): an overlay added to the
// activity's decor view after its delay, dimming everything but the target's bounds and showing the
// content text next to them; a click anywhere removes it. With singleUse(id) it shows once per id
// (remembered in the SharedPreferences file PREFS_NAME).
package uk.co.deanwild.materialshowcaseview;

import android.app.Activity;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.os.Handler;
import android.os.Looper;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.TextView;

import uk.co.deanwild.materialshowcaseview.target.Target;

public class MaterialShowcaseView extends FrameLayout {

    /** SharedPreferences file of the single-use ids and the sequences' progress. */
    public static final String PREFS_NAME = "material_showcase_stand_in";

    interface OnDismissListener {
        void onDismissed(MaterialShowcaseView view);
    }

    private final Activity mActivity;
    private final TextView mContentView;
    private final Paint mDimPaint = new Paint();
    private final Paint mRingPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Handler mHandler = new Handler(Looper.getMainLooper());
    private Target mTarget;
    private long mDelay;
    private String mSingleUseId;
    private OnDismissListener mDismissListener;

    MaterialShowcaseView(Activity activity) {
        super(activity);
        mActivity = activity;
        setWillNotDraw(false);
        setClickable(true);
        mDimPaint.setColor(0xDD000000);
        mRingPaint.setStyle(Paint.Style.STROKE);
        mRingPaint.setColor(Color.WHITE);
        mRingPaint.setStrokeWidth(2 * getResources().getDisplayMetrics().density);
        mContentView = new TextView(activity);
        mContentView.setTextColor(Color.WHITE);
        mContentView.setTextSize(18);
        int pad = (int) (16 * getResources().getDisplayMetrics().density);
        mContentView.setPadding(pad, pad, pad, pad);
        addView(mContentView, new LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT));
        setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                dismiss();
            }
        });
    }

    void setDelay(long delay) {
        mDelay = delay;
    }

    void setDismissListener(OnDismissListener listener) {
        mDismissListener = listener;
    }

    /** Shows the overlay after the delay, unless its single-use id has been shown before. */
    boolean show() {
        if (mSingleUseId != null
                && prefs(mActivity).getBoolean("single_use_" + mSingleUseId, false)) {
            return false;
        }
        mHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                attach();
            }
        }, Math.max(0, mDelay));
        return true;
    }

    private void attach() {
        if (mActivity.isFinishing() || getParent() != null) {
            return;
        }
        ViewGroup decor = (ViewGroup) mActivity.getWindow().getDecorView();
        Rect bounds = mTarget != null ? mTarget.getBounds() : null;
        LayoutParams textParams = (LayoutParams) mContentView.getLayoutParams();
        if (bounds != null && decor.getHeight() > 0 && bounds.centerY() > decor.getHeight() / 2) {
            textParams.gravity = Gravity.BOTTOM;
            textParams.bottomMargin = decor.getHeight() - bounds.top;
        } else {
            textParams.gravity = Gravity.TOP;
            textParams.topMargin = bounds != null ? bounds.bottom : 0;
        }
        decor.addView(this, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT));
        if (mSingleUseId != null) {
            prefs(mActivity).edit().putBoolean("single_use_" + mSingleUseId, true).apply();
        }
    }

    private void dismiss() {
        if (getParent() instanceof ViewGroup) {
            ((ViewGroup) getParent()).removeView(this);
        }
        if (mDismissListener != null) {
            mDismissListener.onDismissed(this);
        }
    }

    static android.content.SharedPreferences prefs(Context context) {
        return context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        int w = getWidth();
        int h = getHeight();
        Rect b = mTarget != null ? mTarget.getBounds() : null;
        if (b == null) {
            canvas.drawRect(0, 0, w, h, mDimPaint);
            return;
        }
        // dim all around the target's bounds, and ring them
        canvas.drawRect(0, 0, w, b.top, mDimPaint);
        canvas.drawRect(0, b.bottom, w, h, mDimPaint);
        canvas.drawRect(0, b.top, b.left, b.bottom, mDimPaint);
        canvas.drawRect(b.right, b.top, w, b.bottom, mDimPaint);
        canvas.drawRect(b, mRingPaint);
    }

    public static class Builder {
        private final Activity mActivity;
        private final MaterialShowcaseView mView;

        public Builder(Activity activity) {
            mActivity = activity;
            mView = new MaterialShowcaseView(activity);
        }

        public Builder setTarget(Target target) {
            mView.mTarget = target;
            return this;
        }

        public Builder setContentText(int textRes) {
            mView.mContentView.setText(mActivity.getString(textRes));
            return this;
        }

        public Builder setDelay(int delayMs) {
            mView.mDelay = delayMs;
            return this;
        }

        /** Shows this showcase only once for this id. */
        public Builder singleUse(String id) {
            mView.mSingleUseId = id;
            return this;
        }

        public MaterialShowcaseView build() {
            return mView;
        }

        public MaterialShowcaseView show() {
            mView.show();
            return mView;
        }
    }
}
