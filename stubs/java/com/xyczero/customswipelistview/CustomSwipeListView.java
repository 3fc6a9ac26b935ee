// Stand-in for CustomSwipeListView (com.xyczero.customswipelistview.CustomSwipeListView, forked 1.0
// with getCurSelectedPosition, Edit and delete): a ListView over a CustomSwipeBaseAdapter. The
// current row is the one last touched, clicked or long-clicked. A swipe to the left over a row (when
// enabled), or Edit(), shows that row's swipe-left view; a swipe to the right (when enabled) hides
// it again. delete() removes the row through the RemoveItemCustomSwipeListener. The stand-in does
// not animate: the animation durations are kept only.
package com.xyczero.customswipelistview;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.HeaderViewListAdapter;
import android.widget.ListAdapter;
import android.widget.ListView;

public class CustomSwipeListView extends ListView {

    public interface RemoveItemCustomSwipeListener {
        void onRemoveItemListener(int position);
    }

    private RemoveItemCustomSwipeListener mRemoveListener;
    private boolean mSwipeLeftEnable;
    private boolean mSwipeRightEnable;
    private int mAnimationLeftDuration;
    private int mAnimationRightDuration;
    private int mCurSelectedPosition = INVALID_POSITION;
    private float mDownX;
    private float mDownY;

    public CustomSwipeListView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOnItemLongClickListener(null);
    }

    public void setRemoveItemCustomSwipeListener(RemoveItemCustomSwipeListener listener) {
        mRemoveListener = listener;
    }

    public void setSwipeItemLeftEnable(boolean enable) {
        mSwipeLeftEnable = enable;
    }

    public void setSwipeItemRightEnable(boolean enable) {
        mSwipeRightEnable = enable;
    }

    public void setAnimationLeftDuration(int duration) {
        mAnimationLeftDuration = duration;
    }

    public void setAnimationRightDuration(int duration) {
        mAnimationRightDuration = duration;
    }

    /** The list position of the row last touched, clicked or long-clicked, or -1. */
    public int getCurSelectedPosition() {
        return mCurSelectedPosition;
    }

    /** Shows the swipe-left view (e.g. the delete button) of the current row. */
    public void Edit() {
        showSwipeLeftView(mCurSelectedPosition);
    }

    /** Removes the row whose swipe-left view is shown (else the current row) through the listener. */
    public void delete() {
        CustomSwipeBaseAdapter<?> adapter = swipeAdapter();
        int position = adapter != null && adapter.mSwipeShownPosition >= 0
                ? adapter.mSwipeShownPosition : mCurSelectedPosition - getHeaderViewsCount();
        if (adapter == null || position < 0 || position >= adapter.getCount()) {
            return;
        }
        adapter.mSwipeShownPosition = -1;
        applySwipeVisibility(adapter);
        mCurSelectedPosition = INVALID_POSITION;
        if (mRemoveListener != null) {
            mRemoveListener.onRemoveItemListener(position);
        }
    }

    @Override
    public boolean performItemClick(View view, int position, long id) {
        mCurSelectedPosition = position;
        return super.performItemClick(view, position, id);
    }

    @Override
    public void setOnItemLongClickListener(final OnItemLongClickListener listener) {
        super.setOnItemLongClickListener(new OnItemLongClickListener() {
            @Override
            public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
                mCurSelectedPosition = position;
                return listener != null && listener.onItemLongClick(parent, view, position, id);
            }
        });
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent event) {
        if (event.getActionMasked() == MotionEvent.ACTION_DOWN) {
            mDownX = event.getX();
            mDownY = event.getY();
            int position = pointToPosition((int) mDownX, (int) mDownY);
            if (position != INVALID_POSITION) {
                mCurSelectedPosition = position;
            }
        } else if (event.getActionMasked() == MotionEvent.ACTION_UP) {
            float dx = event.getX() - mDownX;
            float dy = event.getY() - mDownY;
            int slop = ViewConfiguration.get(getContext()).getScaledTouchSlop();
            if (Math.abs(dx) > 3 * slop && Math.abs(dx) > 2 * Math.abs(dy)) {
                if (dx < 0 && mSwipeLeftEnable) {
                    showSwipeLeftView(pointToPosition((int) mDownX, (int) mDownY));
                } else if (dx > 0 && mSwipeRightEnable) {
                    showSwipeLeftView(INVALID_POSITION);
                }
            }
        }
        return super.dispatchTouchEvent(event);
    }

    /** Shows the swipe-left view of the row at list position (hiding any other); -1 hides all. */
    private void showSwipeLeftView(int listPosition) {
        CustomSwipeBaseAdapter<?> adapter = swipeAdapter();
        if (adapter == null) {
            return;
        }
        int position = listPosition - getHeaderViewsCount();
        adapter.mSwipeShownPosition = position >= 0 && position < adapter.getCount() ? position : -1;
        applySwipeVisibility(adapter);
    }

    private void applySwipeVisibility(CustomSwipeBaseAdapter<?> adapter) {
        for (int i = 0; i < getChildCount(); i++) {
            View row = getChildAt(i);
            if (CustomSwipeBaseAdapter.isRow(row)) {
                int position = getFirstVisiblePosition() + i - getHeaderViewsCount();
                ((ViewGroup) row).getChildAt(1).setVisibility(
                        position == adapter.mSwipeShownPosition ? VISIBLE : GONE);
            }
        }
    }

    private CustomSwipeBaseAdapter<?> swipeAdapter() {
        ListAdapter adapter = getAdapter();
        if (adapter instanceof HeaderViewListAdapter) {
            adapter = ((HeaderViewListAdapter) adapter).getWrappedAdapter();
        }
        return adapter instanceof CustomSwipeBaseAdapter ? (CustomSwipeBaseAdapter<?>) adapter : null;
    }
}
