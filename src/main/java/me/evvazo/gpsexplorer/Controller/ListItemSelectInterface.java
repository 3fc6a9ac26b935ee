/*
 * Callback that styles a list row view for its item and selected state.
 */
package me.evvazo.gpsexplorer.Controller;

import android.view.View;

public interface ListItemSelectInterface
{
    void setItemColor(View view, Object item, boolean isSelected);
}
