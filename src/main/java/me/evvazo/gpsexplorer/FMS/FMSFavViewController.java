/*
 * Shows the user's favorite FMS fields in a swipeable list, labelling each key with the block and
 * field it resolves to in the current FMS data. The constructor registers with the FMS controller
 * as an observer. Each notification posts runTask to the UI thread, which pulls fresh data, builds
 * the adapter on first use or redraws it afterwards, and refreshes the status and footer texts.
 * setView must run before the first notification, because it creates the runnable that update
 * posts and supplies the root view that runTask reads. Swiping an item away removes it through the
 * adapter and marks the favorites object for saving.
 */
package me.evvazo.gpsexplorer.FMS;

import android.content.Context;
import android.os.Build;
import android.support.v7.app.AppCompatActivity;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;

import com.xyczero.customswipelistview.CustomSwipeBaseAdapter;
import com.xyczero.customswipelistview.CustomSwipeListView;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Observable;
import java.util.Observer;

import me.evvazo.gpsexplorer.Controller.BaseActionController;
import me.evvazo.gpsexplorer.R;

import org.json.JSONException;
import org.json.JSONObject;

public class FMSFavViewController extends BaseActionController implements Observer, CustomSwipeListView.RemoveItemCustomSwipeListener {

    Runnable run;
    private FMSController mFMSCtrl;
    private ArrayList<JSONObject> fmsData;

    private int mSelIndex = -1;//current selected item index, -1 t default as no selection
    private View mRootView;
    private FMSFavObj favoriteFields;
    FavListAdapter mFMSAdapter;

    private ListView mListview;
    private TextView mFooterView;

    public FMSFavViewController(Context context, FMSFavObj fields) {
        super();
        mContext = context;
        mFMSCtrl = FMSController.getFMSController(mContext);
        mFMSCtrl.registerFMSObserver(this);
        // Falls back to an empty favorites object when none is passed, so later size and list
        // calls never run on null.
        if (fields == null) {
            this.favoriteFields = new FMSFavObj();
        } else {
            this.favoriteFields = fields;
        }

        // The list view comes from the hosting activity's layout, so the context must be an
        // AppCompatActivity whose content already contains favlistView.
        mListview = (ListView) ((AppCompatActivity) mContext).findViewById(R.id.favlistView);

        //Create footer for tips
        mFooterView = new TextView(mContext);
        mFooterView.setTextSize(16);
        mFooterView.setBackgroundColor(mContext.getResources().getColor(R.color.light_gray));

        // setTextAlignment exists only from API 17, so older devices rely on the gravity set below
        // alone.
        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.JELLY_BEAN) {
            mFooterView.setTextAlignment(View.TEXT_ALIGNMENT_CENTER);
        }
        mFooterView.setGravity(Gravity.CENTER_VERTICAL | Gravity.FILL_HORIZONTAL);
        mFooterView.setLayoutParams(new AbsListView.LayoutParams(ViewGroup.LayoutParams.FILL_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        // The footer is added before any adapter is set, and it carries the empty-list or
        // refresh-interval hint written by runTask.
        mListview.addFooterView(mFooterView);
    }



    /**
     * Scans every page's blocks and fields for the first field whose fname equals the key and
     * returns {block, field}. Both slots stay null when nothing matches. Any exception, such as a
     * page without blocks, stops the search at that page and returns the empty pair.
     */
    private JSONObject[] fieldWithKey(String fieldKey) {
        JSONObject[] needed = new JSONObject[2];
        for (JSONObject page : fmsData) {
            try {
                JSONObject[] blocks = (JSONObject[]) page.get("blocks");
                for (JSONObject block : blocks) {
                    JSONObject[] fields = (JSONObject[]) block.get("fields");
                    for (JSONObject field : fields) {
                        String fname = field.getString("fname");
                        if (fname.equals(fieldKey)) {
                            needed[0] = block;
                            needed[1] = field;
                            return needed;
                        }
                    }
                }
            } catch (Exception exc) {
                break;
            }
        }
        return needed;
    }


    /**
     * The refresh is posted with runOnUiThread so that view updates run on the UI thread whichever
     * thread sends the notification.
     */
    @Override
    public void update(Observable observable, Object data) {
        ((AppCompatActivity) mContext).runOnUiThread(run);

    }

    public void runTask() {
        fmsData = mFMSCtrl.getFMSData();
        reloadData();
        mSelIndex = mListview.getSelectedItemPosition();
        Date date = mFMSCtrl.mLastFMSTimestamp;
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        String lastChangedString = "";
        // With no timestamp, the status shows only the label text without a time.
        if (date != null) {
            lastChangedString = " " + sdf.format(date);
        }
        lastChangedString = mContext.getResources().getString(R.string.letzte_Änderung) + lastChangedString;
        TextView statusView = mRootView.findViewById(R.id.update_status);
        statusView.setText(lastChangedString);
        boolean isempty = favoriteFields.getSize() <= 0;
        String emptyHint = mContext.getString(isempty ? R.string.Keine_Favoriten : R.string.Daten_aktualisieren_sich_alle_d_Sekunden);
        int interval = 7;
        // With no favorites the footer shows the Keine_Favoriten text; otherwise it shows the
        // refresh hint with the interval 7 filled into its format string.
        emptyHint = isempty ? mContext.getString(R.string.Keine_Favoriten) : String.format(mContext.getString(R.string.Daten_aktualisieren_sich_alle_d_Sekunden), interval);
        mFooterView.setText(emptyHint);
    }

    @Override
    public void onRemoveItemListener(int position) {
        // Only marks the favorites dirty; the file is rewritten when doSaveFavs next runs.
        mFMSAdapter.removeItemByPosition(position);
        favoriteFields.mNeedSave = true;
    }

    /**
     * The first call that finds data builds the adapter and its listeners; later calls only notify
     * the existing adapter and redraw the list.
     */
    public void reloadData() {

        if (mFMSAdapter != null) {
            mFMSAdapter.notifyDataSetChanged();
            if (mListview != null) {
                mListview.invalidateViews();
                mListview.refreshDrawableState();
            }
        } else {
            // Without any page there is nothing to show, so the adapter stays null and the next
            // call tries again.
            if (fmsData.size() == 0) return;

            JSONObject page = fmsData.get(0);

            try {
                JSONObject[] blocks = (JSONObject[]) page.get("blocks");

                // The rows are the favorite keys rather than the page's blocks, and each row is
                // resolved against fmsData when it is bound.
                mFMSAdapter = new FavListAdapter(mContext, R.layout.fms_fav_cell, favoriteFields.getFavoriteFields());
                mListview.setAdapter(mFMSAdapter);
                mListview.setOnItemClickListener(new AdapterView.OnItemClickListener() {

                    @Override
                    public void onItemClick(AdapterView<?> parent, View view,
                                            int pos, long id) {
                        // Click and selection both only record the position; neither opens a
                        // detail view.
                        mSelIndex = pos;
                        System.out.println("onItemClick");
                    }
                });


                mListview.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {

                    @Override
                    public void onItemSelected(AdapterView<?> parent, View view,
                                               int pos, long id) {
                        mSelIndex = pos;

                    }

                    @Override
                    public void onNothingSelected(AdapterView<?> parent) {
                    }
                });

                // The cast requires favlistView to be a CustomSwipeListView in the layout. Swiping
                // is enabled in both directions with 300 ms animations.
                CustomSwipeListView list = (CustomSwipeListView) mListview;
                list.setRemoveItemCustomSwipeListener(this);
                list.setSwipeItemLeftEnable(true);
                list.setSwipeItemRightEnable(true);
                list.setAnimationLeftDuration(300);
                list.setAnimationRightDuration(300);
            } catch (JSONException exc) {
            }
        }
    }


    @Override
    public void setView(View view) {
        // Only the first view is kept and later calls are ignored, so the runnable is created only
        // once.
        if (mRootView == null) {
            mRootView = view;

            run = new Runnable() {
                @Override
                public void run() {
                    runTask();
                }
            };

        }
    }

    /**
     * Paired with onResume, which registers again; the constructor has already registered once.
     */
    public void onPause() {
        mFMSCtrl.unregisterFMSObserver(this);
    }

    @Override
    public void onResume() {
        mFMSCtrl.registerFMSObserver(this);
    }

    public void Edit() {
        // Editing starts only when the swipe list reports a current selection of index 0 or more.
        int index = ((CustomSwipeListView) mListview).getCurSelectedPosition();
        if (mListview != null && index >= 0)
            ((CustomSwipeListView) mListview).Edit();
    }

    /**
     * Binds favorite keys to fms_fav_cell rows and gives each row a delete button on its
     * swipe-left view.
     */
    class FavListAdapter extends CustomSwipeBaseAdapter<String> {

        private LayoutInflater mLayout;
        private int mResId;

        public FavListAdapter(Context context, int resId, ArrayList<String> list) {
            super(context);
            this.mResId = resId;
            mLayout = LayoutInflater.from(context);
            setAdapterData(list);
        }

        @Override
        public int getCount() {
            return getAdapterData().size();
        }

        @Override
        public String getItem(int position) {
            return getAdapterData().get(position);
        }

        @Override
        public long getItemId(int position) {
            // Row ids are positions, so the ids shift when an earlier row is removed.
            return position;
        }


        @Override
        public void bindItemView(View view, Context context, int position) {
            String key = getAdapterData().get(position);
            TextView label = (TextView) view.findViewById(R.id.favLabel);
            TextView value = (TextView) view.findViewById(R.id.favValue);
            TextView blabel = (TextView) view.findViewById(R.id.fmsBlockLabel);
            JSONObject[] values = fieldWithKey(key);

            if (values != null) {
                JSONObject block = values[0];
                JSONObject field = values[1];
                // A key with no matching field in the current data shows the raw key, "n.a." and a
                // disabled label.
                if (field == null) {
                    //did not find it
                    value.setText("n.a.");
                    blabel.setText("");
                    label.setText(key);
                    label.setEnabled(false);
                } else {
                    // A missing blabel, flabel or finfo1 key throws, and the empty catch swallows
                    // it, leaving the row texts as they were set up to that key.
                    try {
                        String blabelText = block.getString("blabel");
                        blabel.setText(blabelText);
                        String flabel = field.getString("flabel");
                        label.setText(flabel);
                        String valueText = mFMSCtrl.formattedDetailStringForField(field);
                        // A null formatted value is shown as "n.a." with a disabled label.
                        if (valueText == null) {
                            label.setEnabled(false);
                            value.setText("n.a.");
                        } else {
                            label.setEnabled(true);
                            String info = field.getString("finfo1");
                            // The finfo1 text is appended after a space unless it is "n.a."; for
                            // example, a value "80" with finfo1 "km/h" displays "80 km/h".
                            if (info != null && !info.equals("n.a.")) {
                                valueText = valueText + " " + info;
                            }
                            value.setText(valueText);
                        }
                    } catch (Exception exc) {
                    }
                }
            }

        }

        @Override
        public void bindSwipeLeftView(View parent, Context context, final int position) {
            Button del = (Button) parent.findViewById(R.id.btnDel);
            // The button defers to the swipe list's delete() rather than changing the adapter
            // directly.
            del.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    ((CustomSwipeListView) mListview).delete();
                }
            });
        }

        @Override
        public View newItemView(Context context, int position, ViewGroup parent) {
            return mLayout.inflate(R.layout.fms_fav_cell, parent, false);
        }

        @Override
        public View newSwipeLeftView(Context context, int position, ViewGroup parent) {
            return mLayout.inflate(R.layout.swipe_view, parent, false);
        }

    }


}
