/*
 * Minimal controller for the dashboard screen that only stores the context it receives.
 */
package me.evvazo.gpsexplorer.FMS;

import android.content.Context;

import me.evvazo.gpsexplorer.Controller.BaseActionController;

public class FMSDashboardVC extends BaseActionController {
    FMSDashboardVC(Context context){
        mContext = context;
    }

}
