/*
 * Lists the blocks of the first FMS page and opens a detail view for a tapped block. The
 * constructor passes the HTTP client and the selected device id to the FMS controller. After
 * setView and onResume, each controller notification posts runTask to the UI thread, which reloads
 * the list and refreshes the status, title and description labels from page 0. Blocks are greyed
 * out unless some field holds a non-empty value and the last FMS timestamp is at most five minutes
 * old. Tapping a block hides the fms_all list and shows a lazily created block view, and OnPrev
 * reverses that.
 */
package me.evvazo.gpsexplorer.FMS;

import android.content.Context;
import android.content.Intent;
import android.support.v7.app.AppCompatActivity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Observable;
import java.util.Observer;

import me.evvazo.gpsexplorer.Controller.BaseActionActivity;
import me.evvazo.gpsexplorer.Controller.BaseActionController;
import me.evvazo.gpsexplorer.Controller.MyArrayAdapter;
import me.evvazo.gpsexplorer.Model.GPSDevice;
import me.evvazo.gpsexplorer.R;
import me.evvazo.gpsexplorer.update.utils.debug.Logger;

import org.json.JSONException;
import org.json.JSONObject;

public class FMSListViewController extends BaseActionController implements Observer {

    /**
     * This is compared against whole seconds, so data 300 s old is still current and data 301 s
     * old is outdated.
     */
    private static final float kMaxFMSTimestampAge = 5 * 60;//seconds
    private static final float AMPEL_SCALE = 0.7f;

    Runnable run;
    ArrayList<JSONObject> fmsData;
    FMSListAdapter mFMSAdapter;
    JSONObject mDataArray = null;
    View mChildPop;
    int mSelIndex;

    View mBlockView;
    FMSBlockViewController mBlockController;
    FMSFavViewController favoritesVC;
    FMSFavObj mFavObj;
    View mRootView;

    public FMSListViewController(Context context, FMSFavObj fmsfav) {
        super();
        mContext = context;
        mFavObj = fmsfav;

        // With no selected device, the controller's device id is left untouched.
        GPSDevice currDevice = getDeviceManager().selectedDevice();
        FMSController fmsCtrl = FMSController.getFMSController(mContext);
        fmsCtrl.setHttpClient(mhttpClient);
        if (currDevice != null) {
            setDeviceid(currDevice.getIdNum());
        }
    }

    void selectItem(int pos) {
        mSelIndex = pos;
    }

    /**
     * A page counts as having data when any of its blocks does; a page with outdated data, or
     * without a blocks entry, returns false.
     */
    boolean hasDataForPage(JSONObject page) {
        if (isFMSDataOutdated()) {
            Logger.d("FMS Data Outdated");
            return false;
        }
        try {
            JSONObject[] blocks = (JSONObject[]) page.get("blocks");
            for (int i = 0; i < blocks.length; i++) {
                if (hasDataForBlock(blocks[i])) {
                    return true;
                }
            }
        } catch (JSONException exc) {
            Logger.d("First Exception");
            Logger.e(exc);
            return false;
        }
        Logger.d("Reached end");
        return false;
    }

    /**
     * A field counts when its fvalue exists and is not an empty string, so numbers and other
     * non-string values always count, while fields without fvalue are skipped. For example,
     * fvalues "", missing and 0 give true at the third field.
     */
    boolean hasDataForBlock(JSONObject block) {
        if (isFMSDataOutdated()) {
            return false;
        }

        try {
            JSONObject[] fields = (JSONObject[]) block.get("fields");
            for (int i = 0; i < fields.length; i++) {
                JSONObject field = fields[i];
                try {
                    Object value = field.get("fvalue");
                    if (value instanceof String) {
                        String stringfValue = (String) value;
                        if (stringfValue.isEmpty()) {
                            continue;
                        }
                    }
                    return true;
                } catch (JSONException exc) {
                    continue;
                }
            }
        } catch (JSONException exc) {
            return false;
        }

        return false;
    }

    /*
     * Returns true if current time is more than 5 min after the last timestamp.
     */
    boolean isFMSDataOutdated() {
        FMSController fmsCtrl = FMSController.getFMSController(mContext);
        Date lastTimeStamp = fmsCtrl.mLastFMSTimestamp;
        long currentTimeStamp = System.currentTimeMillis();
        // lastTimeStamp must be set. Integer division drops the milliseconds, so 300 999 ms gives
        // 300 s, which is not outdated.
        long differenceInMills = currentTimeStamp - lastTimeStamp.getTime();
        long seconds = differenceInMills / 1000;

        return seconds > kMaxFMSTimestampAge;
    }

    void setDeviceid(int deviceid) {
        FMSController fmsCtrl = FMSController.getFMSController(mContext);
        fmsCtrl.setDeviceid(deviceid);
    }


    /**
     * This posts run, which exists only after setView, and keeps list and label changes on the UI
     * thread.
     */
    @Override
    public void update(Observable observable, Object data) {
        ((AppCompatActivity) mContext).runOnUiThread(run);
    }

    /**
     * Requires fmsData to hold at least one page and the controller to hold a non-null timestamp,
     * because page 0 and the date are read without checks.
     */
    public void runTask() {
        FMSController fmsCtrl = FMSController.getFMSController(mContext);
        fmsData = fmsCtrl.getFMSData();
        reloadData();
        ListView view = (ListView) ((AppCompatActivity) mContext).findViewById(R.id.fmslistView);
        // Reads the selected position back from the list; it is -1 (INVALID_POSITION) when nothing
        // is selected.
        mSelIndex = view.getSelectedItemPosition();
        if (mChildPop != null && mSelIndex >= 0 && mSelIndex < fmsData.size()) {
            try {
                JSONObject[] blocks = (JSONObject[]) fmsData.get(0).get("blocks");
                JSONObject block = blocks[mSelIndex];
            } catch (JSONException exc) {
            }
        }

        isFMSDataOutdated();
        Date date = fmsCtrl.mLastFMSTimestamp;
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        String lastChangedString = "";
        lastChangedString = sdf.format(date);
        lastChangedString = mContext.getResources().getString(R.string.letzte_Änderung) + " " + lastChangedString;
        TextView statusView = mRootView.findViewById(R.id.update_status);
        statusView.setText(lastChangedString);
        TextView titleLabel = mRootView.findViewById(R.id.titleLabel);
        TextView descLabel = mRootView.findViewById(R.id.descLabel);
        JSONObject page = fmsData.get(0);
        // plabel and pinfo come from page 0; a missing key stops at that key and keeps the earlier
        // label text.
        if (page != null) {
            try {
                String plabel = page.getString("plabel");
                titleLabel.setEnabled(true);
                titleLabel.setText(plabel);
                descLabel.setText(page.getString("pinfo"));
            } catch (JSONException exc) {
            }

        }
    }

    /**
     * The first call builds an adapter over page 0's blocks and wires the listeners; later calls
     * only notify the existing adapter and invalidate the list.
     */
    public void reloadData() {
        if (mFMSAdapter != null) {
            mFMSAdapter.notifyDataSetChanged();
            //refresh listview
            ListView list = mRootView.findViewById(R.id.fmslistView);
            if (list != null) {
                list.invalidateViews();
                list.refreshDrawableState();
            }
        } else {
            JSONObject page = fmsData.get(0);
            try {
                JSONObject[] blocks = (JSONObject[]) page.get("blocks");

                mFMSAdapter = new FMSListAdapter(mContext, R.layout.fms_list_cell, blocks);
                final ListView listView = mRootView.findViewById(R.id.fmslistView);
                listView.setAdapter(mFMSAdapter);
                listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

                    @Override
                    public void onItemClick(AdapterView<?> parent, View view,
                                            int pos, long id) {
                        // The tap position indexes the blocks array directly, because the list
                        // shows one row per block of page 0.
                        mFMSAdapter.doItemSelected(listView, view, pos);
                        JSONObject page = fmsData.get(0);
                        try {
                            // select the block which the user expect to show in the detail interface
                            JSONObject[] blocks = (JSONObject[]) page.get("blocks");
                            JSONObject block = blocks[pos];
                            String title = block.getString("blabel");
                            ((BaseActionActivity) mContext).setTitle(title);

                            ((BaseActionActivity) mContext).setHome(R.drawable.back_arrow, R.string.FMS);
                            // The detail view and its controller are created once, on the first
                            // tap, added over the root view at full size and reused for later
                            // blocks.
                            if (mBlockView == null) {
                                mBlockView = LayoutInflater.from(mContext).
                                        inflate(R.layout.fms_block, null, false);
                                ((ViewGroup) mRootView).addView(mBlockView, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));

                                mBlockController = new FMSBlockViewController(mContext, mFavObj);
                                mBlockController.setView(mBlockView);
                            }
                            mBlockView.setVisibility(View.VISIBLE);

                            // After the block is handed over, fms_all is hidden so that only the
                            // block detail shows, and then next() is called on the activity.
                            mBlockController.setFmsBlock(block);
                            View allFMS = mRootView.findViewById(R.id.fms_all);
                            if (allFMS != null) {
                                allFMS.setVisibility(View.GONE);
                            }

                            ((BaseActionActivity) mContext).next();
                        } catch (JSONException exc) {
                        }
                    }
                });
                listView.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {

                    @Override
                    public void onItemSelected(AdapterView<?> parent, View view,
                                               int pos, long id) {
                        // Keyboard or trackball selection only highlights the row and records the
                        // index; it does not open the block.
                        mFMSAdapter.doItemSelected(listView, view, pos);
                        mSelIndex = pos;
                    }

                    @Override
                    public void onNothingSelected(AdapterView<?> parent) {
                        System.out.println("onNothingSelected");
                    }
                });
            } catch (JSONException exc) {
            }
        }
    }

    @Override
    public void setView(View view) {
        // Only the first view is kept. A tap on fms_title opens the dashboard activity full
        // screen, without the bottom bar, with fms_dashboard passed as contentid.
        if (mRootView == null) {
            mRootView = view;
            View fmsTitle = mRootView.findViewById(R.id.fms_title);
            if (fmsTitle != null) {
                fmsTitle.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        Intent intent = new Intent(mContext, FMSDashboardActivity.class);
                        intent.putExtra("contentid", R.layout.fms_dashboard);
                        intent.putExtra("bottombar", false);
                        intent.putExtra("fullscreen", true);
                        mContext.startActivity(intent);
                    }
                });
            }

            run = new Runnable() {
                @Override
                public void run() {
                    runTask();
                }
            };
        }
    }

    public void setFavoritesVC(FMSFavViewController vc) {
        favoritesVC = vc;
        // The favorites list refreshes immediately, and any open block tooltip is hidden.
        favoritesVC.runTask();
        if (mBlockController != null) {
            mBlockController.hideTooltip();
        }
    }

    @Override
    public void OnNext(int index) {
        // Assumes a block has been opened, because mBlockController is created only on the first
        // block tap.
        mBlockController.OnNext(index);
    }

    @Override
    public void OnPrev(int index) {
        // Acts only while the block view is showing: it restores the full list and hides the
        // detail view and its tooltip.
        if (mBlockController != null && mBlockView != null && mBlockView.getVisibility() == View.VISIBLE) {
            View allFMS = mRootView.findViewById(R.id.fms_all);
            if (allFMS != null) {
                allFMS.setVisibility(View.VISIBLE); // Show all fms blocks
            }
            mBlockView.setVisibility(View.GONE);
            mBlockController.hideTooltip();
        }
    }


    /**
     * Unregistered while paused and registered again by onResume, so updates arrive only between
     * onResume and onPause.
     */
    public void onPause() {
        FMSController fmsCtrl = FMSController.getFMSController(mContext);
        fmsCtrl.unregisterFMSObserver(this);
    }

    @Override
    public void onResume() {
        FMSController fmsCtrl = FMSController.getFMSController(mContext);
        fmsCtrl.registerFMSObserver(this);
    }

    public boolean isBlockViewOn() {
        return (mBlockView != null) && mBlockView.getVisibility() == View.VISIBLE;
    }

    /**
     * Shows one row per block, titled by blabel, with the selected row highlighted.
     */
    class FMSListAdapter extends MyArrayAdapter<JSONObject> {
        int index = 0;

        public FMSListAdapter(Context context, int resource, JSONObject[] objects) {
            super(context, resource, objects);
        }

        /**
         * Selected rows use the accent background with white text; other rows use the theme's
         * listbackColor and listtextColor attributes.
         */
        @Override
        public void setItemColor(View view, boolean selected) {
            int textColor = getAttrColor(R.attr.listtextColor);
            int backColor = getAttrColor(R.attr.listbackColor);
            view.setBackgroundColor(selected ? mContext.getResources().getColor(R.color.colorAccent) : backColor);
            TextView label = view.findViewById(R.id.list_item_vehicle_simple_vehicle_name);
            if (selected) {
                label.setTextColor(mContext.getResources().getColor(R.color.white));
            } else {
                label.setTextColor(textColor);
            }
        }


        @Override
        public View getView(final int pos, View v, ViewGroup parent) {
            final JSONObject block = this.getItem(pos);
            // Recycled rows are reused, and only a null convertView is inflated.
            if (v == null) {
                v = LayoutInflater.from(this.getContext()).inflate(R.layout.fms_list_cell, parent, false);
            }
            TextView label = v.findViewById(R.id.list_item_vehicle_simple_vehicle_name);
            setItemColor(v, pos == getSelectedItem());

            try {
                String blabel = block.getString("blabel");
                label.setText(blabel);
            } catch (JSONException exc) {
            }

            // The label is disabled when hasDataForBlock is false, which holds for every block
            // once the data is older than five minutes.
            label.setEnabled(hasDataForBlock(block));

            return v;
        }

    }
}
