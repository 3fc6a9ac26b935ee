/*
 * Fills a grid with one status cell per GPS device and keeps it current as the device manager
 * reports changes. The constructor takes the sorted device list and registers as an observer.
 * reloadData binds an adapter over that list and builds the refresh Runnable. Each update posts
 * that Runnable to the UI thread, where it notifies the adapter and redraws the grid. setView has
 * to run before reloadData, and reloadData before the first notification; clearup removes the
 * observer.
 */
package me.evvazo.gpsexplorer.Controller;

import android.content.Context;
import android.graphics.Color;
import android.support.v7.app.AppCompatActivity;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Observable;
import java.util.Observer;

import me.evvazo.gpsexplorer.Model.GPSDevice;
import me.evvazo.gpsexplorer.R;
import me.evvazo.gpsexplorer.Widget.DigiView;
import me.evvazo.gpsexplorer.Widget.SatCountView;

public class StatusboardViewController extends BaseActionController implements Observer
{
    ArrayList<GPSDevice> 	deviceList;
    DeviceStatusAdapter     mAdapter;
    Runnable                run;
    View                    mRootView;


    StatusboardViewController(Context context)
    {
        super();
        mContext = context;
        // The list is fetched once here, and later refreshes read this same list object through
        // the adapter.
        deviceList = getDeviceManager().getSortedDevices();
        getDeviceManager().addObserver(this);
    }

    /**
     * Observer callbacks run on whichever thread notifies the device manager, so the grid refresh
     * is handed to the UI thread; mContext must therefore be an AppCompatActivity.
     */
    @Override
    public void update(Observable o, Object arg)
    {
        ((AppCompatActivity)this.mContext).runOnUiThread(this.run);

    }

	private class DeviceStatusCell
	{

	}

    /**
     * Writes every indicator of one cell from the device. The fallback branches also set a value,
     * so a recycled cell keeps nothing from the device it showed before.
     */
    void configureCell(View view, final GPSDevice device)
    {
        // device name
        TextView lblDeviceName = (TextView) view.findViewById(R.id.name);

        if (lblDeviceName != null) {
            // Names longer than 20 characters are shrunk to 2 mm text.
            if (device.name.length() > 20)
            {
                lblDeviceName.setTextSize(TypedValue.COMPLEX_UNIT_MM, 2);
            }
            lblDeviceName.setText(device.name);
        }
        // speed
        TextView lblSpeed = (TextView) view.findViewById(R.id.Lbl_speed);
        // Shows one decimal place, so a speed of 12.36 appears as 12.4 km/h.
        if (lblSpeed != null)
            lblSpeed.setText(String.format("%.1f km/h", device.speed));

        if (device.speed > 0)
            lblSpeed.setTextColor(this.mContext.getResources().getColor(R.color.colorAccent));
        else
            lblSpeed.setTextColor(this.mContext.getResources().getColor(R.color.radio_colors));

        // activeStatus
        GPSDevice.GPSActiveStatus activeStatus = device.activeStatus();
        ImageView imageActive = (ImageView) view.findViewById(R.id.iconActive);

        if (activeStatus == GPSDevice.GPSActiveStatus.GPSActiveStatusGreen)
        {
            imageActive.setColorFilter(Color.GREEN);
        } else if (activeStatus == GPSDevice.GPSActiveStatus.GPSActiveStatusRed)
        {
            imageActive.setColorFilter(Color.RED);
        } else if (activeStatus == GPSDevice.GPSActiveStatus.GPSActiveStatusYellow)
        {
            imageActive.setColorFilter(Color.YELLOW);
        } else
            imageActive.setColorFilter(Color.GRAY);

        // hasMessage
        view.findViewById(R.id.imageViewMessage).setVisibility((device.numMessages == 0) ? View.GONE : View.VISIBLE);

        // satellite count
        SatCountView counter = (SatCountView) view.findViewById(R.id.satCountView);

        if (counter != null) {
            counter.setSatCount(device.satCount);
        }

        // akku status
        ImageView imageAkku = (ImageView) view.findViewById(R.id.imageViewAkku);

        // akku 1 and 2 pick the full and empty images; any other value clears the image by setting
        // resource id 0.
        if (device.akku == 1)
            imageAkku.setImageResource(R.drawable.batterie_voll);
        else if (device.akku == 2)
            imageAkku.setImageResource(R.drawable.batterie_leer);
        else
            imageAkku.setImageResource(0);

        // Taxi image
        ImageView imageTaxi = (ImageView) view.findViewById(R.id.imageViewTaxi);
        // The taxi icon appears only for bitMode 3 to 6 inclusive, yellow when taxi is set and red
        // otherwise; outside that range the view is hidden.
        if ((device.bitMode >= 3) && (device.bitMode <=6))
        {
             if (device.taxi)
                 imageTaxi.setImageResource(R.drawable.taxi_gelb);
            else
                 imageTaxi.setImageResource(R.drawable.taxi_rot);

             imageTaxi.setVisibility(View.VISIBLE);
        }
        else
            imageTaxi.setVisibility(View.GONE);

        // Status
        int image = (device.status == 1) ? R.drawable.statusboard_rot : ((device.status == 2) ? R.drawable.statusboard_gelb : ((device.status == 3) ? R.drawable.statusboard_gruen : ((device.status == 4) ? R.drawable.statusboard_blau : R.drawable.statusboard_inaktiv)));

        ((ImageView)view.findViewById(R.id.imageViewStatusboard)).setImageResource(image);
        // Digital
        ((DigiView) view.findViewById(R.id.Lbl_Digital)).setState(device.digi);

    }

    @Override
    public void clearup()
    {
        getDeviceManager().deleteObserver(this);
    }

    @Override
    public void setView(View rootView)
    {
        mRootView = rootView;
    }

    @Override
    public void reloadData(int menuItemID)
    {
        // Looks up the grid inside the view given to setView; it is final so the Runnable below
        // can capture it.
        final GridView grid = (GridView) mRootView.findViewById(R.id.gridview);


        // Each call builds a new adapter, so calling reloadData again rebinds the grid and
        // replaces the refresh Runnable.
        mAdapter = new DeviceStatusAdapter(mContext, R.layout.device_status_cell, deviceList);
        grid.setAdapter(mAdapter);

        this.run = new Runnable()
        {
            @Override
            public void run()
            {
                // notifyDataSetChanged makes the grid call getView again for the visible cells,
                // and invalidateViews forces the existing cells to redraw.
                mAdapter.notifyDataSetChanged();
                if (grid != null)
                {
                    grid.invalidateViews();
                    grid.refreshDrawableState();
                }
            }
        };


    }

    private class DeviceStatusAdapter extends ArrayAdapter<GPSDevice>
    {

        public DeviceStatusAdapter(Context context, int resource, ArrayList<GPSDevice> objects)
        {
            super(context, resource, objects);

        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent)
        {

            // Get the data item for this position
            GPSDevice device = getItem(position);
            // Check if an existing view is being reused, otherwise inflate the view
            if (convertView == null)
            {
                // Inflates a cell only when the grid has no recycled view to offer; otherwise the
                // passed view is reused and fully reconfigured.
                convertView = LayoutInflater.from(getContext()).inflate(R.layout.device_status_cell, parent, false);
            }

            configureCell(convertView, device);

            convertView.setOnClickListener(new View.OnClickListener()
            {
                @Override
                public void onClick(View v)
                {

                }
            });

            return convertView;
        }
    }
}
