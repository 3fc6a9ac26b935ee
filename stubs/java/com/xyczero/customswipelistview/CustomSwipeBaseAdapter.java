// Stand-in for CustomSwipeListView (com.xyczero.customswipelistview.CustomSwipeBaseAdapter, forked
// 1.0): an adapter whose rows are a FrameLayout holding the item view and, above it, the swipe-left
// view (hidden until CustomSwipeListView shows it), both made and bound by the subclass.
package com.xyczero.customswipelistview;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.FrameLayout;

import java.util.ArrayList;
import java.util.List;

public abstract class CustomSwipeBaseAdapter<T> extends BaseAdapter {

    private static final Object ROW_TAG = new Object();

    protected final Context mContext;
    private List<T> mData = new ArrayList<>();
    /** The adapter position whose swipe-left view is shown, or -1. */
    int mSwipeShownPosition = -1;

    public CustomSwipeBaseAdapter(Context context) {
        mContext = context;
    }

    public void setAdapterData(List<T> data) {
        mData = data;
        notifyDataSetChanged();
    }

    protected List<T> getAdapterData() {
        return mData;
    }

    /** Removes the item at position from the data and updates the list; gives the removed item. */
    public T removeItemByPosition(int position) {
        if (position < 0 || position >= mData.size()) {
            return null;
        }
        mSwipeShownPosition = -1;
        T removed = mData.remove(position);
        notifyDataSetChanged();
        return removed;
    }

    protected abstract View newItemView(Context context, int position, ViewGroup parent);

    protected abstract View newSwipeLeftView(Context context, int position, ViewGroup parent);

    protected abstract void bindItemView(View view, Context context, int position);

    protected abstract void bindSwipeLeftView(View view, Context context, int position);

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        FrameLayout row;
        if (isRow(convertView)) {
            row = (FrameLayout) convertView;
        } else {
            row = new FrameLayout(mContext);
            row.setTag(ROW_TAG);
            row.addView(newItemView(mContext, position, row));
            row.addView(newSwipeLeftView(mContext, position, row));
        }
        View swipe = row.getChildAt(1);
        swipe.setVisibility(position == mSwipeShownPosition ? View.VISIBLE : View.GONE);
        bindItemView(row.getChildAt(0), mContext, position);
        bindSwipeLeftView(swipe, mContext, position);
        return row;
    }

    static boolean isRow(View view) {
        return view instanceof FrameLayout && view.getTag() == ROW_TAG;
    }
}
