// Stand-in for BottomBar v1 (com.roughike.bottombar.BottomBar, with the project's local additions
// callMenuId and getMyContext): a row of tabs at the bottom of an activity, one per item of a menu
// resource. Each tab is a TextView (title, icon above) whose id is the menu item's id, so a click on
// findViewById(R.id.item) is a tap on that tab: it calls onMenuTabSelected, or onMenuTabReSelected
// when that tab is already the current one.
package com.roughike.bottombar;

import android.app.Activity;
import android.content.Context;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.view.Gravity;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.PopupMenu;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

public class BottomBar extends LinearLayout {

    private final Activity mActivity;
    private final List<TextView> mTabs = new ArrayList<>();
    private OnMenuTabClickListener mListener;
    private int mCurrentPosition;
    private int mActiveColor = Color.BLACK;
    private int mInactiveColor = Color.GRAY;

    private BottomBar(Activity activity) {
        super(activity);
        mActivity = activity;
        setOrientation(HORIZONTAL);
        setBackgroundColor(Color.WHITE);
    }

    /**
     * Adds a bar at the bottom of the activity's content (android.R.id.content); the content's other
     * children keep a bottom margin of the bar's height so the bar does not cover them, and it stays
     * in front of views added later (and comes back after setContentView). savedInstanceState is not
     * used: the stand-in saves no state.
     */
    public static BottomBar attach(Activity activity, Bundle savedInstanceState) {
        // BottomBar v1 moves the existing content layout into the bar's own container; this stub
        // leaves it in place and only adds margins.
        final FrameLayout content = (FrameLayout) activity.findViewById(android.R.id.content);
        for (int i = content.getChildCount() - 1; i >= 0; i--) {
            if (content.getChildAt(i) instanceof BottomBar) {
                content.removeViewAt(i);
            }
        }
        final BottomBar bar = new BottomBar(activity);
        content.addView(bar, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                bar.barHeight(), Gravity.BOTTOM));
        for (int i = 0; i < content.getChildCount(); i++) {
            bar.makeRoom(content.getChildAt(i));
        }
        content.setOnHierarchyChangeListener(new ViewGroup.OnHierarchyChangeListener() {
            @Override
            public void onChildViewAdded(View parent, View child) {
                if (child == bar) {
                    return;
                }
                bar.makeRoom(child);
                if (bar.getParent() == null) {
                    // the content was replaced (setContentView): put the bar back
                    content.addView(bar, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                            bar.barHeight(), Gravity.BOTTOM));
                } else {
                    bar.bringToFront();
                }
            }

            @Override
            public void onChildViewRemoved(View parent, View child) {
            }
        });
        return bar;
    }

    private int barHeight() {
        return (int) (56 * getResources().getDisplayMetrics().density);
    }

    private void makeRoom(View child) {
        if (child != this && child.getLayoutParams() instanceof MarginLayoutParams) {
            ((MarginLayoutParams) child.getLayoutParams()).bottomMargin =
                    getVisibility() == VISIBLE ? barHeight() : 0;
            child.requestLayout();
        }
    }

    private void makeRoomForAll() {
        if (getParent() instanceof ViewGroup) {
            ViewGroup content = (ViewGroup) getParent();
            for (int i = 0; i < content.getChildCount(); i++) {
                makeRoom(content.getChildAt(i));
            }
        }
    }

    /** Builds one tab per item of the menu resource; the first tab is the current one. */
    public void setItems(int menuRes) {
        Menu menu = new PopupMenu(mActivity, this).getMenu();
        new MenuInflater(mActivity).inflate(menuRes, menu);
        removeAllViews();
        mTabs.clear();
        for (int i = 0; i < menu.size(); i++) {
            final MenuItem item = menu.getItem(i);
            final TextView tab = new TextView(mActivity);
            tab.setId(item.getItemId());
            tab.setText(item.getTitle());
            tab.setGravity(Gravity.CENTER);
            tab.setTextSize(12);
            tab.setClickable(true);
            Drawable icon = item.getIcon();
            if (icon != null) {
                tab.setCompoundDrawablesWithIntrinsicBounds(null, icon.mutate(), null, null);
            }
            tab.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    select(mTabs.indexOf(tab), false);
                }
            });
            mTabs.add(tab);
            addView(tab, new LayoutParams(0, ViewGroup.LayoutParams.MATCH_PARENT, 1f));
        }
        mCurrentPosition = 0;
        updateColors();
    }

    public void setOnMenuTabClickListener(OnMenuTabClickListener listener) {
        mListener = listener;
    }

    public int getCurrentTabPosition() {
        return mCurrentPosition;
    }

    /** As a tap on the tab at position (animate is not used). */
    public void selectTabAtPosition(int position, boolean animate) {
        select(position, false);
    }

    /** Makes the tab with this menu item id the current one and calls onMenuTabSelected. */
    public void callMenuId(int menuItemId) {
        for (int i = 0; i < mTabs.size(); i++) {
            if (mTabs.get(i).getId() == menuItemId) {
                select(i, true);
                return;
            }
        }
    }

    private void select(int position, boolean alwaysSelected) {
        if (position < 0 || position >= mTabs.size()) {
            return;
        }
        boolean reselected = position == mCurrentPosition && !alwaysSelected;
        mCurrentPosition = position;
        updateColors();
        if (mListener != null) {
            int id = mTabs.get(position).getId();
            if (reselected) {
                mListener.onMenuTabReSelected(id);
            } else {
                mListener.onMenuTabSelected(id);
            }
        }
    }

    /** The activity the bar is attached to. */
    public Context getMyContext() {
        return mActivity;
    }

    public void hide() {
        setVisibility(GONE);
        makeRoomForAll();
    }

    public void show() {
        setVisibility(VISIBLE);
        makeRoomForAll();
    }

    public void useDarkTheme() {
        setBackgroundColor(Color.rgb(33, 33, 33));
        mActiveColor = Color.WHITE;
        mInactiveColor = Color.GRAY;
        updateColors();
    }

    public void setFixedInactiveIconColor(int color) {
        mInactiveColor = color;
        updateColors();
    }

    public void setActiveTabColor(int color) {
        mActiveColor = color;
        updateColors();
    }

    private void updateColors() {
        for (int i = 0; i < mTabs.size(); i++) {
            TextView tab = mTabs.get(i);
            int color = i == mCurrentPosition ? mActiveColor : mInactiveColor;
            tab.setTextColor(color);
            tab.setSelected(i == mCurrentPosition);
            Drawable icon = tab.getCompoundDrawables()[1];
            if (icon != null) {
                icon.setColorFilter(color, PorterDuff.Mode.SRC_IN);
            }
        }
    }
}
