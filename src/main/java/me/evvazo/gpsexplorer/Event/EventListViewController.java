/*
 * Loads rule events from the server, shows them in a list and opens a detail view for the row
 * tapped. loadEvents sends a listevents request, filtered to the selected device when there is
 * one; on success parseEvents rebuilds mDataList from numbered response keys and reloadData either
 * creates the adapter and list listeners or, on later loads, refreshes them. A tap hides the list,
 * shows a detail layout added once to the activity, creates a fresh EventDetailViewController and
 * advances the activity; OnPrev reverses this or, with no detail open, finishes the activity.
 */
package me.evvazo.gpsexplorer.Event;

import android.app.ProgressDialog;
import android.content.Context;
import android.support.v7.app.AppCompatActivity;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.google.android.gms.maps.model.LatLng;
import com.loopj.android.http.RequestParams;

import cz.msebera.android.httpclient.Header;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;

import me.evvazo.gpsexplorer.Controller.BaseActionController;
import me.evvazo.gpsexplorer.Controller.MyArrayAdapter;
import me.evvazo.gpsexplorer.Model.GPSApiUtils;
import me.evvazo.gpsexplorer.Model.GPSBaseObj;
import me.evvazo.gpsexplorer.Model.GPSDevice;
import me.evvazo.gpsexplorer.Model.GPSEvent;
import me.evvazo.gpsexplorer.Model.GPSHttpResponseHandler;
import me.evvazo.gpsexplorer.R;

import org.json.JSONObject;

public class EventListViewController extends BaseActionController {
    private static final String LOG_TAG = "EventListViewController";
    private Runnable run;
    /**
     * One list instance is kept: parseEvents clears and refills it, and the adapter and getView
     * read from it, so it is never reassigned.
     */
    private ArrayList<GPSEvent> mDataList;
    private EventListAdapter mEventAdapter;
    private int mSelIndex;
    private SimpleDateFormat mDayFormatter;
    private SimpleDateFormat mTimeFormatter;

    private View mRootView;
    private View mDetailRoot;
    /**
     * Non-null only while an event detail is open; EventActivity's map setup and OnPrev both test
     * it.
     */
    private EventDetailViewController mDetailController;
    /**
     * Set only when the request is filtered to one device, and copied into each parsed event as
     * its car name.
     */
    private String deviceName;
    private boolean bAllDevices = false;
    private JSONObject mDataArray = null;

    EventListViewController(Context context) {
        mContext = context;
        if (mDataList == null)
            mDataList = new ArrayList<GPSEvent>();
    }

    public void setView(View root) {
        mRootView = root;
        loadEvents();
    }

    private void loadEvents() {
        final GPSDevice dev = getDeviceManager().selectedDevice();
        // 0 stands for no selected device and leaves the request unfiltered.
        int deviceID = (dev != null) ? dev.getIdNum() : 0;

        RequestParams params = new RequestParams();
        params.put("module", "rule");
        params.put("action", "listevents");
        // The deviceid parameter is added only for a real selected device while bAllDevices is
        // off; otherwise the request carries no deviceid.
        if (deviceID != 0 && ! bAllDevices) {
            deviceName = dev.name;
            params.put("deviceid", dev.getIdNum());
        }
        // The dialog is dismissed on success and in both failure overloads.
        final ProgressDialog pd = GPSApiUtils.progressDlg(mContext, 0, R.string.Loading);
        getHttpClient().apiCallWithParameters(params, new GPSHttpResponseHandler() {
            public void onSuccess(int rc, Header[] headers, GPSBaseObj baseObject) {
                parseEvents(baseObject);
                reloadData();
                pd.dismiss();
            }

            public void onFailure(int rc, Header[] headers, String response, Throwable error) {
                pd.dismiss();
                GPSApiUtils.alertView(mContext, error);
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, Throwable throwable, GPSBaseObj baseObj) {
                pd.dismiss();
                GPSApiUtils.alertView(mContext, throwable);
            }
        });
    }

    /**
     * Events arrive as flat keys numbered from 1 (eventid1, ruleid1, name1 and so on); reading
     * stops at the first eventidN that comes back null or empty. Example: with eventid1 and
     * eventid2 present and no eventid3, two events are built and i ends at 3.
     */
    void parseEvents(GPSBaseObj baseObject) {
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        // Cleared first, so a reload replaces the previous results instead of appending to them.
        mDataList.clear();
        String eventIDKey = "eventid1";
        String eventID = baseObject.getString(eventIDKey);
        int i = 1;
        while (eventID != null && !eventID.isEmpty()) {
            GPSEvent evtAnnotation = new GPSEvent(this.mContext);
            evtAnnotation.mCarName = this.deviceName;
            evtAnnotation.eventID = Integer.valueOf(eventID);
            evtAnnotation.ruleID = baseObject.getInt("ruleid" + i);
            evtAnnotation.refID = baseObject.getInt("refid" + i);
            String key = "alarmts" + i;
            try {
                evtAnnotation.timestamp = sdf.parse(baseObject.getString(key));
            } catch (ParseException e) {
                // An alarm time not matching yyyy-MM-dd HH:mm:ss falls back to the current time
                // rather than failing the whole parse.
                evtAnnotation.timestamp = new Date();
            }
            evtAnnotation.speed = baseObject.getFloat("value" + i);
            evtAnnotation.deviceID = baseObject.getInt("deviceid" + i);
            evtAnnotation.type = baseObject.getString("type" + i);
            key = "description" + i;
            String encoded = baseObject.getString(key);

            try {
                // Text fields are Base64; description, name and city are decoded as ISO-8859-1
                // bytes, falling back to the platform default charset if that conversion throws.
                evtAnnotation.eventDescription = new String((android.util.Base64.decode(encoded, android.util.Base64.DEFAULT)), "ISO-8859-1");
            } catch (Exception ex) {
                evtAnnotation.eventDescription = new String((android.util.Base64.decode(encoded, android.util.Base64.DEFAULT)));
            }

            key = "name" + i;
            encoded = baseObject.getString(key);

            try {
                evtAnnotation.name = new String((android.util.Base64.decode(encoded, android.util.Base64.DEFAULT)), "ISO-8859-1");
            } catch (Exception ex) {
                evtAnnotation.name = new String((android.util.Base64.decode(encoded, android.util.Base64.DEFAULT)));
            }

            key = "city" + i;
            encoded = baseObject.getString(key);

            try {
                evtAnnotation.city = new String((android.util.Base64.decode(encoded, android.util.Base64.DEFAULT)), "ISO-8859-1");
            } catch (Exception ex) {
                evtAnnotation.city = new String((android.util.Base64.decode(encoded, android.util.Base64.DEFAULT)));
            }
            evtAnnotation.zipCode = baseObject.getString("code" + i);

            key = "street" + i;
            encoded = baseObject.getString(key);

            // Street and country are decoded with the platform default charset only.
            evtAnnotation.street = new String((android.util.Base64.decode(encoded, android.util.Base64.DEFAULT)));
            evtAnnotation.housenumber = baseObject.getString("housenumber" + i);
            key = "country" + i;
            encoded = baseObject.getString(key);

            evtAnnotation.country = new String((android.util.Base64.decode(encoded, android.util.Base64.DEFAULT)));
            // Latitude and longitude are read as floats and passed through GPSApiUtils.nmea2gmaps
            // before they become the marker coordinate.
            double nlatitude = GPSApiUtils.nmea2gmaps(baseObject.getFloat("lat" + i));
            double nlongitude = GPSApiUtils.nmea2gmaps(baseObject.getFloat("lon" + i));

            evtAnnotation.coordinate = new LatLng(nlatitude, nlongitude);

            mDataList.add(evtAnnotation);
            ++i;
            eventIDKey = "eventid" + i;
            eventID = baseObject.getString(eventIDKey);
        }
    }

    /**
     * Created on first use and cached for all cells; the pattern prints the full month name, a
     * two-digit day and the year.
     */
    SimpleDateFormat dayFormatter() {
        if (mDayFormatter == null) {
            SimpleDateFormat tf = new SimpleDateFormat();
            tf.applyPattern("MMMMM dd, yyyy");
            mDayFormatter = tf;
        }
        return mDayFormatter;
    }

    /**
     * Same lazy caching; hh:mm a is a 12-hour clock with an AM/PM marker.
     */
    private SimpleDateFormat timeFormatter() {
        if (mTimeFormatter == null) {
            SimpleDateFormat tf = new SimpleDateFormat();
            tf.applyPattern("hh:mm a");
            mTimeFormatter = tf;
        }
        return mTimeFormatter;
    }

    /**
     * The first call builds the adapter over mDataList and attaches the click, selection and
     * long-click listeners; each later call only notifies the existing adapter and redraws the
     * list. mRootView must be the ListView itself for these casts to succeed.
     */
    private void reloadData() {
        if (mEventAdapter != null) {
            mEventAdapter.notifyDataSetChanged();
            ListView v = (ListView)mRootView;
            if (v != null) {
                v.invalidateViews();
                v.refreshDrawableState();
            }
        } else {
            mEventAdapter = new EventListAdapter(
                    mContext, R.layout.event_cell, mDataList);

            final ListView listView = (ListView)mRootView;
            listView.setAdapter(mEventAdapter);
            listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                    mEventAdapter.doItemSelected(listView, view, position);
                    final GPSEvent event = mDataList.get(position);

                    mEventAdapter.setSelection(position, view);

                    // The detail layout is inflated and added to the activity only on the first
                    // tap; later taps just make it visible again.
                    mRootView.setVisibility(View.GONE);
                    if (mDetailRoot == null) {
                        mDetailRoot = LayoutInflater.from(mContext).inflate(R.layout.event_detail, null, false);
                        ((EventActivity)mContext).addContentView(mDetailRoot, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                                ViewGroup.LayoutParams.MATCH_PARENT));
                    }
                    else
                        mDetailRoot.setVisibility(View.VISIBLE);
                    // A new controller per tap starts with no map, so the setUpMap and onMapReady
                    // round trip that setView triggers hands it the map and it draws this event's
                    // marker. event must be assigned first because setView reads it immediately.
                    mDetailController = new EventDetailViewController(mContext);
                    mDetailController.event = event;
                    mDetailController.setView(mDetailRoot);
                    ((EventActivity)mContext).setTitle(event.name);
                    ((EventActivity)mContext).next();
                }
            });

            listView.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
                public void onItemSelected(AdapterView<?> parent, View view, int position, long id)
                {
                    mEventAdapter.doItemSelected(listView, view, position);
                    mSelIndex = position;
                }

                public void onNothingSelected(AdapterView<?>parent)
                {
                    System.out.println("onNothingSelected");
                }
            });

            listView.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
                public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id)
                {
                    mEventAdapter.doItemSelected(listView, view, position);
                    return false;
                }
            });
        }
    }

    private class EventListAdapter extends MyArrayAdapter<GPSEvent> {
        /**
         * Row index recorded by setSelection; -1 means none yet.
         */
        private int mSelection = -1;
        /**
         * The row last highlighted, so the next setSelection can restore its colors.
         */
        private View lastSelectedView = null;

        private EventListAdapter(Context context, int resource, ArrayList<GPSEvent> data) {
            super(context, resource, data);
        }

        /**
         * Restores the previous row's sidebar to light gray and its background to the theme's
         * listbackColor, then paints the new row and its sidebar in colorAccent; nothing is
         * repainted when view is null or the same view is passed again.
         */
        public void setSelection(int pos, View view) {
            mSelection = pos;
            if (view != null && view != lastSelectedView) {
                if (lastSelectedView != null) {
                    View sidebar = lastSelectedView.findViewById(R.id.prefix);
                    if (sidebar != null)
                        sidebar.setBackgroundResource(R.color.light_gray);

                    TypedValue value = new TypedValue();
                    mContext.getTheme().resolveAttribute(R.attr.listbackColor, value, true);
                    lastSelectedView.setBackgroundResource(value.resourceId);
                }
                View sidebar = view.findViewById(R.id.prefix);
                if (sidebar != null)
                    sidebar.setBackgroundResource(R.color.colorAccent);
                view.setBackgroundResource(R.color.colorAccent);
            }
            // Updated even when view is null, so a later call will not try to restore the old row.
            lastSelectedView = view;
        }

        public View getView(int position, View convertView, ViewGroup parent) {
            View cell = convertView;

            // Check if an existing view is being reused, otherwise inflate the view
            if (cell == null) {
                LayoutInflater inflater = LayoutInflater.from(getContext());
                cell = inflater.inflate(R.layout.event_cell, parent, false);
            }

            final GPSEvent event = mDataList.get(position);

            TextView titleLabel = (TextView) cell.findViewById(R.id.titleLabel);
            TextView infoLabel = (TextView) cell.findViewById(R.id.infoLabel);
            TextView dayLabel = (TextView) cell.findViewById(R.id.dayLabel);
            TextView timeLabel = (TextView) cell.findViewById(R.id.timeLabel);

            titleLabel.setText(event.name);
            infoLabel.setText(event.typeString());
            dayLabel.setText(dayFormatter().format(event.timestamp));
            timeLabel.setText(timeFormatter().format(event.timestamp));

            // The highlight is recomputed on every bind because a recycled cell may still carry
            // another row's colors.
            boolean selected = (position == getSelectedItem());
            setItemColor(cell, selected);
            return cell;
        }

        @Override
        public void setItemColor(View cell, boolean selected) {
            // Unselected rows take text and background colors from theme attributes; selected rows
            // use colorAccent with white text.
            int txtColor = getAttrColor(R.attr.listtextColor);
            int bgColor = getAttrColor(R.attr.listbackColor);

            int cellColor = selected ? mContext.getResources().getColor(R.color.colorAccent) : bgColor;
            cell.setBackgroundColor(cellColor);

            TextView titleLabel = (TextView) cell.findViewById(R.id.titleLabel);
            TextView infoLabel = (TextView) cell.findViewById(R.id.infoLabel);
            TextView dayLabel = (TextView) cell.findViewById(R.id.dayLabel);
            TextView timeLabel = (TextView) cell.findViewById(R.id.timeLabel);

            int textColor = selected ? mContext.getResources().getColor(R.color.white) : txtColor;

            titleLabel.setTextColor(textColor);
            infoLabel.setTextColor(textColor);
            dayLabel.setTextColor(textColor);
            timeLabel.setTextColor(textColor);

            // Only unselected rows reset the prefix sidebar to light gray; a selected row's
            // sidebar keeps whatever color it already has.
            if (! selected) {
                int color = mContext.getResources().getColor(R.color.light_gray);

                LinearLayout prefix = (LinearLayout) cell.findViewById(R.id.prefix);
                if (prefix != null)
                    prefix.setBackgroundColor(color);
            }
        }
    }

    /**
     * Null when no detail is open, which EventActivity uses to skip map setup.
     */
    protected EventDetailViewController getDetailVC() {
        return mDetailController;
    }

    /**
     * If a detail is open, the list is shown again, the detail hidden, the activity resets its
     * home button and title, and the controller is dropped so map callbacks no longer reach it;
     * with no detail open the activity is finished.
     */
    @Override
    public void OnPrev(int step) {
        if (mDetailController != null && mDetailRoot != null) {
            mRootView.setVisibility(View.VISIBLE);
            if (mDetailRoot != null) {
                mDetailRoot.setVisibility(View.GONE);
                ((EventActivity)mContext).prev();
            }
            mDetailController = null;
        } else {
            ((AppCompatActivity)mContext).finish();
        }
    }

    /**
     * Nothing happens here; moving forward comes from a list tap calling EventActivity.next.
     */
    @Override
    public void OnNext(int step) {

    }
}
