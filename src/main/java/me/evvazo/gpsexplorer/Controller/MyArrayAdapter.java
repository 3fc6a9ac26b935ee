/*
 * An ArrayAdapter that remembers one selected position, -1 for none, and leaves the row colouring
 * to subclasses through setItemColor. doItemSelected repaints the previously selected row as
 * unselected and the clicked one as selected.
 */
package me.evvazo.gpsexplorer.Controller;

import android.content.Context;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public abstract class MyArrayAdapter<T> extends ArrayAdapter<T> {
    public void setSelectedItem(int selectedItem) {
        mSelectedItem = selectedItem;
    }

    public int getSelectedItem() {
        return mSelectedItem;
    }

    int mSelectedItem;

    public MyArrayAdapter(Context context, int resourceId)
    {
        // The 0 is the text view resource id passed to ArrayAdapter.
        super(context, resourceId, 0, new ArrayList<T>());
        mSelectedItem=-1;
    }
    public MyArrayAdapter(Context context, int resourceId, List<T> arrayData)
    {
        super(context, resourceId, 0, arrayData);
        mSelectedItem=-1;
    }
    public MyArrayAdapter(Context context, int resourceId, T[] arrayData) {
        super(context, resourceId, 0, Arrays.asList(arrayData));
        mSelectedItem=-1;
    }


    public abstract void setItemColor(View view, boolean sel);

    public void doItemSelected(ListView listview, View view, int position) {
        int actSel=getSelectedItem();
        if (actSel!=-1 && actSel!=position) {
            // Child views are indexed from the first visible row, so a selected row scrolled off
            // screen returns null and is skipped.
            View alt=listview.getChildAt(actSel-listview.getFirstVisiblePosition());
            if (alt!=null) {
                setItemColor(alt, false);
            }
        }
        // Clicking the row that is already selected changes nothing.
        if (actSel!=position) {

            setSelectedItem(position);
            setItemColor(view, true);
        }
    }




}
