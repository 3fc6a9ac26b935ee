// Stand-in for android-target-tooltip 1.3.x (it.sephiroth.android.library.tooltip.Tooltip): make()
// gives a TooltipView, a TextView that show() adds to the activity's content (android.R.id.content)
// next to its anchor after the show delay, and that closes when touched (by its ClosePolicy) or after
// the close timeout, reporting to its Callback. The fade duration is kept only: nothing animates.
package it.sephiroth.android.library.tooltip;

import android.app.Activity;
import android.content.Context;
import android.content.ContextWrapper;
import android.graphics.Color;
import android.os.Handler;
import android.os.Looper;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.TextView;

/**
 * Builder only collects settings, and make wraps them in a TextView. show posts attach after the
 * show delay. attach either reports onTooltipFailed or places the view centred above the anchor in
 * the activity's content and arms the close timeout. A touch, the timeout or hide cancels pending
 * posts, removes the view and reports to the Callback.
 */
public final class Tooltip {

    private Tooltip() {
    }

    /** Where the tooltip stands relative to its anchor. */
    public enum Gravity {
        /**
         * TOP is the only gravity in this stub; the library's enum also has LEFT, RIGHT, BOTTOM
         * and CENTER.
         */
        TOP
    }

    /** When a touch closes the tooltip, and whether that touch is consumed. */
    public static final class ClosePolicy {
        /**
         * This stub has only this policy; the library's ClosePolicy also has outside and anywhere
         * variants such as TOUCH_ANYWHERE_CONSUME.
         */
        public static final ClosePolicy TOUCH_INSIDE_NO_CONSUME = new ClosePolicy(true, false);

        final boolean mInside;
        final boolean mConsume;

        private ClosePolicy(boolean inside, boolean consume) {
            mInside = inside;
            mConsume = consume;
        }
    }

    public interface Callback {
        void onTooltipClose(TooltipView view, boolean fromUser, boolean containsTouch);

        void onTooltipFailed(TooltipView view);

        void onTooltipShown(TooltipView view);

        void onTooltipHidden(TooltipView view);
    }

    /**
     * This stub has only show and hide; the library's TooltipView also offers calls such as
     * remove().
     */
    public interface TooltipView {
        void show();

        void hide();
    }

    public static final class Builder {
        final int mId;
        int mMaxWidth;
        View mAnchor;
        Gravity mGravity = Gravity.TOP;
        ClosePolicy mClosePolicy;
        long mCloseTimeout;
        CharSequence mText;
        boolean mFitToScreen;
        long mFadeDuration;
        long mShowDelay;
        Callback mCallback;

        public Builder(int id) {
            mId = id;
        }

        public Builder maxWidth(int maxWidth) {
            mMaxWidth = maxWidth;
            return this;
        }

        public Builder anchor(View view, Gravity gravity) {
            mAnchor = view;
            mGravity = gravity;
            return this;
        }

        /** timeout: close by itself after this many ms (0: never). */
        public Builder closePolicy(ClosePolicy policy, long timeout) {
            mClosePolicy = policy;
            mCloseTimeout = timeout;
            return this;
        }

        public Builder text(CharSequence text) {
            mText = text;
            return this;
        }

        public Builder fitToScreen(boolean fit) {
            mFitToScreen = fit;
            return this;
        }

        public Builder fadeDuration(long ms) {
            mFadeDuration = ms;
            return this;
        }

        public Builder showDelay(long ms) {
            mShowDelay = ms;
            return this;
        }

        public Builder withCallback(Callback callback) {
            mCallback = callback;
            return this;
        }

        public Builder build() {
            return this;
        }
    }

    public static TooltipView make(Context context, Builder builder) {
        return new TooltipTextView(context, builder);
    }

    private static final class TooltipTextView extends TextView implements TooltipView {
        private final Builder mBuilder;
        private final Handler mHandler = new Handler(Looper.getMainLooper());
        private boolean mShown;
        private final Runnable mShowRunnable = new Runnable() {
            @Override
            public void run() {
                attach();
            }
        };
        private final Runnable mTimeoutRunnable = new Runnable() {
            @Override
            public void run() {
                close(false, false);
            }
        };

        TooltipTextView(Context context, Builder builder) {
            super(context);
            mBuilder = builder;
            float density = getResources().getDisplayMetrics().density;
            int pad = (int) (8 * density);
            setPadding(pad, pad, pad, pad);
            setBackgroundColor(0xE0303030);
            setTextColor(Color.WHITE);
            setText(builder.mText);
            if (builder.mMaxWidth > 0) {
                setMaxWidth(builder.mMaxWidth);
            }
            setOnTouchListener(new OnTouchListener() {
                @Override
                public boolean onTouch(View v, MotionEvent event) {
                    ClosePolicy policy = mBuilder.mClosePolicy;
                    if (policy != null && policy.mInside && event.getActionMasked() == MotionEvent.ACTION_DOWN) {
                        close(true, true);
                        return policy.mConsume;
                    }
                    return false;
                }
            });
        }

        @Override
        public void show() {
            if (!mShown) {
                removePending();
                postOnMain(mShowRunnable, mBuilder.mShowDelay);
            }
        }

        @Override
        public void hide() {
            removePending();
            if (mShown) {
                detach();
            }
        }

        private void attach() {
            Activity activity = activityOf(getContext());
            View anchor = mBuilder.mAnchor;
            ViewGroup content = activity == null ? null : (ViewGroup) activity.findViewById(android.R.id.content);
            if (content == null || anchor == null || anchor.getWindowToken() == null) {
                if (mBuilder.mCallback != null) {
                    mBuilder.mCallback.onTooltipFailed(this);
                }
                return;
            }
            int maxWidth = mBuilder.mMaxWidth > 0 ? mBuilder.mMaxWidth : content.getWidth();
            measure(MeasureSpec.makeMeasureSpec(Math.max(1, maxWidth), MeasureSpec.AT_MOST),
                    MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED));
            int[] anchorPos = new int[2];
            int[] contentPos = new int[2];
            anchor.getLocationInWindow(anchorPos);
            content.getLocationInWindow(contentPos);
            // Gravity.TOP: centred above the anchor
            int x = anchorPos[0] - contentPos[0] + anchor.getWidth() / 2 - getMeasuredWidth() / 2;
            int y = anchorPos[1] - contentPos[1] - getMeasuredHeight();
            if (mBuilder.mFitToScreen) {
                x = Math.max(0, Math.min(content.getWidth() - getMeasuredWidth(), x));
                y = Math.max(0, y);
            }
            FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(
                    ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT,
                    android.view.Gravity.TOP | android.view.Gravity.START);
            lp.leftMargin = x;
            lp.topMargin = y;
            content.addView(this, lp);
            mShown = true;
            if (mBuilder.mCallback != null) {
                mBuilder.mCallback.onTooltipShown(this);
            }
            if (mBuilder.mCloseTimeout > 0) {
                postOnMain(mTimeoutRunnable, mBuilder.mCloseTimeout);
            }
        }

        private void close(boolean fromUser, boolean containsTouch) {
            if (!mShown) {
                return;
            }
            if (mBuilder.mCallback != null) {
                mBuilder.mCallback.onTooltipClose(this, fromUser, containsTouch);
            }
            hide();
        }

        private void detach() {
            mShown = false;
            if (getParent() instanceof ViewGroup) {
                ((ViewGroup) getParent()).removeView(this);
            }
            if (mBuilder.mCallback != null) {
                mBuilder.mCallback.onTooltipHidden(this);
            }
        }

        private void postOnMain(Runnable r, long delay) {
            mHandler.postDelayed(r, delay);
        }

        private void removePending() {
            mHandler.removeCallbacks(mShowRunnable);
            mHandler.removeCallbacks(mTimeoutRunnable);
        }

        private static Activity activityOf(Context context) {
            while (context instanceof ContextWrapper) {
                if (context instanceof Activity) {
                    return (Activity) context;
                }
                context = ((ContextWrapper) context).getBaseContext();
            }
            return null;
        }
    }
}
