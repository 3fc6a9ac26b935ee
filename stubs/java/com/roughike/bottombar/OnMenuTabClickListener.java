// Stand-in for BottomBar v1 (com.roughike.bottombar.OnMenuTabClickListener): told which tab (by its
// menu item id) was selected, or tapped again while already selected.
package com.roughike.bottombar;

public interface OnMenuTabClickListener {

    void onMenuTabSelected(int menuItemId);

    void onMenuTabReSelected(int menuItemId);
}
