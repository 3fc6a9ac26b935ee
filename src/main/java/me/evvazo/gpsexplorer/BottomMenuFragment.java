package me.evvazo.gpsexplorer;

import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;

/**
 * The screens of the selected vehicle, opened from the right side of the car callout on the map.
 */
public class BottomMenuFragment extends DialogFragment {

    boolean mAllDevice;

    public void setAllDevice(boolean allDevice, Context context) {
        // the context is the hosting activity, which getActivity() gives once shown
        mAllDevice = allDevice;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        ListView list = (ListView) inflater.inflate(R.layout.fragment_bottom_menu, container, false);
        VehicleMenu.show(getActivity(), list, mAllDevice, new Runnable() {
            @Override
            public void run() {
                dismiss();
            }
        });
        return list;
    }
}
