/*
 * Shows one FMS block as a list with one row per JSON object in the block's "fields" array, and
 * lets the user mark a clicked field as a favorite. setView must run first to bind the list and
 * attach a footer; setFmsBlock then triggers reloadData. The first reload builds the adapter,
 * click handling, timestamp and title, and later reloads only refill the shared field list and
 * redraw. A row click records mSelIndex, updates the activity menu and shows the field's "finfo2"
 * text as a tooltip, and OnNext then toggles that field in the favorites delegate.
 */
package me.evvazo.gpsexplorer.FMS;

import android.content.Context;
import android.graphics.Color;
import android.os.Build;
import android.support.v7.app.AppCompatActivity;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;

import it.sephiroth.android.library.tooltip.Tooltip;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;

import me.evvazo.gpsexplorer.Controller.BaseActionController;
import me.evvazo.gpsexplorer.Controller.MyArrayAdapter;
import me.evvazo.gpsexplorer.R;

import org.json.JSONException;
import org.json.JSONObject;

public class FMSBlockViewController extends BaseActionController {
    private ListView mListView;
    private BlockListAdapter mFMSAdapter;
    private JSONObject mFMSBlock;
    private ArrayList<JSONObject> mFieldsList;
    private Runnable run;
    private View mRootView;
    private TextView mFooterView;
    /**
     * Shared controller used to format values and to supply the last-update timestamp shown above
     * the list.
     */
    private FMSController fmsFormatter;
    /**
     * Every tooltip uses this one id; mCurrentTooltip keeps at most one tooltip open at a time.
     */
    private static int TOOLTIP_ID = 100;
    private Tooltip.TooltipView mCurrentTooltip;
    /**
     * Position of the last clicked row in mFieldsList, which has the same order as the block's
     * fields array; -1 means no row was clicked yet, so markAsFavorite does nothing.
     */
    private int mSelIndex = -1;
    /**
     * Receives favorite lookups and changes, keyed by a field's "fname".
     */
    private FMSFavObj mFavDelegate;

    public FMSBlockViewController(Context context, FMSFavObj f) {
        mFavDelegate = f;
        mContext = context;
        fmsFormatter = FMSController.getFMSController(mContext);
    }

    /**
     * Toggles the clicked field: an "fname" already in favorites is removed, otherwise it is
     * added. The menu then gets 1 when the field is now a favorite and 2 when it is not, the same
     * codes the click handler sends.
     */
    private void markAsFavorite() {
        if (mSelIndex == -1) return;
        try {
            JSONObject[] fields = (JSONObject[]) mFMSBlock.get("fields");
            JSONObject field = fields[mSelIndex];
            String fname = field.getString("fname");
            boolean fav = false;
            if (mFavDelegate.isKeyInFavorites(fname)) {
                mFavDelegate.removeFavoriteWithKey(fname);
            } else {
                mFavDelegate.addFavoriteWithKey(fname);
                fav = true;
            }
            ((FMSMainActivity) mContext).update_menu(fav ? 1 : 2);
        }
        catch (JSONException ignored) {}
    }

    /**
     * Before an adapter exists, this builds the whole screen from mFMSBlock; afterwards it only
     * copies the current fields into the adapter's list and redraws. It needs setView to have run,
     * since it uses mListView, mFooterView and mRootView.
     */
    public void reloadData() {
        // just reload the list and title (if any)
        if (mFMSAdapter != null) {
            try {
                JSONObject[] fields = (JSONObject[]) mFMSBlock.get("fields");
                // The adapter holds mFieldsList itself, so clearing and refilling it in place is
                // what lets notifyDataSetChanged show the new fields.
                mFieldsList.clear();
                Collections.addAll(mFieldsList, fields);
                mFMSAdapter.notifyDataSetChanged();
                ListView list = mListView;
                if (list != null) {
                    // Forces visible rows to rebind even when positions did not change, so
                    // refreshed values appear.
                    list.invalidateViews();
                    list.refreshDrawableState();
                }
            }
            catch (Exception ignored) {}
        }
        else {
            try {
                JSONObject[] fields = (JSONObject[]) mFMSBlock.get("fields");
                if (mFieldsList == null) {
                    mFieldsList = new ArrayList<>();
                } else {
                    mFieldsList.clear();
                }
                Collections.addAll(mFieldsList, fields);
                mFMSAdapter = new BlockListAdapter(mContext, R.layout.fms_block_cell, mFieldsList);
                mListView.setAdapter(mFMSAdapter);

                String updateInSeconds = mContext.getString(R.string.Daten_aktualisieren_sich_alle_d_Sekunden);
                // The footer's format string receives 7 as the number of seconds.
                mFooterView.setText(String.format(updateInSeconds, 7));

                mListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                    @Override
                    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                        // The footer added in setView sits at position mFieldsList.size(). With 5
                        // fields, a click on position 5 is the footer and is ignored.
                        if (position >= mFieldsList.size()) return;
                        mFMSAdapter.doItemSelected(mListView, view, position);
                        JSONObject field = mFieldsList.get(position);
                        String field_key = null;
                        try {
                            field_key = field.getString("fname");
                        } catch (JSONException ignored) {
                        }
                        // 2 tells the menu the field is not a favorite and 1 that it is; a field
                        // without "fname" keeps 2.
                        int command = 2;
                        if (field_key != null && mFavDelegate.isKeyInFavorites(field_key))
                            command = 1; // favorite, else add to Favorite
                        ((FMSMainActivity) mContext).update_menu(command);

                        // Any open tooltip is hidden first, because showTooltip returns early
                        // while mCurrentTooltip is set.
                        if (mCurrentTooltip != null) {
                            mCurrentTooltip.hide();
                            mCurrentTooltip = null;
                        }

                        try {
                            String tooltipText = field.getString("finfo2");
                            if (tooltipText != null && !tooltipText.isEmpty()) {
                                showTooltip(view, tooltipText);
                            }
                        } catch (JSONException ignored) {
                        }
                        // This is set only after the menu and tooltip are updated; markAsFavorite
                        // reads it later.
                        mSelIndex = position;
                    }
                });
            }
            catch (JSONException ignored) {}
            // date of change
            Date date = fmsFormatter.mLastFMSTimestamp;
            SimpleDateFormat formatter;
            formatter = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
            // Shows when the FMS data last changed, formatted with the pattern above and appended
            // to the label text.
            String dtStart = formatter.format(date);
            String msg = mContext.getResources().getString(R.string.letzte_Änderung) + dtStart;
            TextView updateStatus = (TextView) mRootView.findViewById(R.id.block_update_status);
            updateStatus.setText(msg);
            // title and subtitle
            TextView status = (TextView) mRootView.findViewById(R.id.block_fms_title);
            try {
                String binfo = mFMSBlock.getString("binfo");
                AppCompatActivity activity = (AppCompatActivity) mContext;
                // The block's "blabel" becomes the activity title, so the context must be an
                // AppCompatActivity.
                activity.setTitle(mFMSBlock.getString("blabel"));
                // A "binfo" of zero or one character counts as empty and hides the subtitle; a
                // missing key also hides it through the catch below.
                if (binfo != null && binfo.length() > 1) {
                    status.setText(mFMSBlock.getString("binfo"));
                }
                else {
                    status.setVisibility(View.GONE);
                }
            }
            catch (Exception e) {
                status.setVisibility(View.GONE);
            }
            run = new Runnable() {
                @Override
                public void run() {
                    mFMSAdapter.notifyDataSetChanged();
                    ListView list = mListView;
                    if (list != null) {
                        list.invalidateViews();
                        list.refreshDrawableState();
                    }
                }
            };
        }
    }

    @Override
    public void setView(View rootView) {
        // Kept so reloadData can later look up the timestamp and title views.
        mRootView = rootView;

        mListView = (ListView) rootView.findViewById(R.id.blocklistView);
        // The footer is built in code and attached before any adapter is set; reloadData later
        // fills it with the update-interval text.
        mFooterView = new TextView(mContext);
        mFooterView.setTextSize(16);
        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.JELLY_BEAN)
            mFooterView.setTextAlignment(View.TEXT_ALIGNMENT_CENTER);
        mFooterView.setGravity(Gravity.CENTER_VERTICAL | Gravity.FILL_HORIZONTAL);
        AbsListView.LayoutParams lp = new AbsListView.LayoutParams(AbsListView.LayoutParams.MATCH_PARENT, AbsListView.LayoutParams.WRAP_CONTENT);
        mFooterView.setLayoutParams(lp);
        mFooterView.setBackgroundColor(mContext.getResources().getColor(R.color.light_gray));
        mListView.addFooterView(mFooterView);
    }

    /**
     * Compares by reference, so passing the same JSONObject again does not reload. In-place
     * changes to the current block need a direct reloadData call.
     */
    void setFmsBlock(JSONObject fmsBlock) {
        if (fmsBlock != mFMSBlock) {
            mFMSBlock = fmsBlock;
            reloadData();
        }
    }

    @Override
    public void OnNext(int direction){
        markAsFavorite();
    }

    /**
     * Does nothing while a tooltip is open. The tooltip anchors above the row, is at most half the
     * screen width (a 1080 px screen gives 540 px) and closes on a touch inside it.
     */
    private void showTooltip(View v, String msg) {
        if (mCurrentTooltip != null) return;
        DisplayMetrics displaymetrics = mContext.getResources().getDisplayMetrics();
        Tooltip.Builder builder = new Tooltip.Builder(TOOLTIP_ID)
                .maxWidth(displaymetrics.widthPixels/2)
                .anchor(v, Tooltip.Gravity.TOP)
                .closePolicy(Tooltip.ClosePolicy.TOUCH_INSIDE_NO_CONSUME, 0)
                .text(msg)
                .fitToScreen(false)
                .fadeDuration(200)
                .showDelay(50)
                .withCallback(new Tooltip.Callback() {
                    @Override
                    public void onTooltipClose(Tooltip.TooltipView tooltipView, boolean b, boolean b1) {
                        // Clearing the reference on close lets the next click show a new tooltip.
                        mCurrentTooltip = null;
                    }

                    @Override
                    public void onTooltipFailed(Tooltip.TooltipView tooltipView) {

                    }

                    @Override
                    public void onTooltipHidden(Tooltip.TooltipView tooltipView) {

                    }

                    @Override
                    public void onTooltipShown(Tooltip.TooltipView tooltipView) {

                    }
                });

        Tooltip.TooltipView view = Tooltip.make(mContext, builder.build());
        mCurrentTooltip = view;
        view.show();
    }

    /**
     * Closes the open tooltip, if any, and clears the reference so a later showTooltip is not
     * blocked.
     */
    public void hideTooltip() {
        if (mCurrentTooltip != null) {
            mCurrentTooltip.hide();
            mCurrentTooltip = null;
        }
    }

    /**
     * Binds each field object to a row with a label and a value. MyArrayAdapter tracks the
     * selected position, which getView reads and setItemColor repaints.
     */
    private class BlockListAdapter extends MyArrayAdapter<JSONObject> {
        // Provide a suitable constructor (depends on the kind of dataset)
        private BlockListAdapter(Context context, int textViewResourceId, ArrayList<JSONObject> array) {
            super(context, textViewResourceId, array);
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // Get the data item for this position
            JSONObject item = getItem(position);
            View rowView = convertView;
            // Check if an existing view is being reused, otherwise inflate the view
            if (rowView == null) {
                rowView = LayoutInflater.from(getContext()).inflate(R.layout.fms_block_cell, parent, false);
            }
            // Lookup view for data population
            TextView labelTextView = (TextView) rowView.findViewById(R.id.block_list_title);
            TextView valueTextView = (TextView) rowView.findViewById(R.id.block_list_value);
            // A selected row gets the accent background; the others take the theme's list
            // background.
            boolean selected = position == getSelectedItem();
            rowView.setBackgroundColor(selected ? mContext.getResources().getColor(R.color.colorAccent) :
                    getAttrColor(R.attr.listbackColor));
            try {
                // The shared formatter returns the display value; null or empty means the field
                // has no value, and the row then shows "n.a.".
                String value = fmsFormatter.formattedDetailStringForField(item);
                boolean gotValue = true;
                if (value == null || value.isEmpty()) {
                    gotValue = false;
                } else {
                    // get unit
                    // Okay: add unit
                    String unit = item.getString("finfo1");
                    // The "finfo1" unit is appended after a space unless it is empty or "n.a.";
                    // for example, value "85" with unit "km/h" becomes "85 km/h".
                    if (unit != null && !unit.isEmpty() && !unit.equals("n.a.")) {
                        value = value + String.format(" %s", unit);
                    }
                }
                if (gotValue) {
                    labelTextView.setTextColor(getAttrColor(R.attr.listtextColor));
                    valueTextView.setTextColor(mContext.getResources().getColor(android.R.color.holo_green_light));
                    valueTextView.setText(value);
                } else {
                    // A row without a value is white when selected and uses the muted list text
                    // colour otherwise.
                    if (selected) {
                        valueTextView.setTextColor(Color.WHITE);
                        labelTextView.setTextColor(Color.WHITE);
                    } else {
                        // okay add Hint
                        int textColor = mContext.getResources().getColor(R.color.fmsblocklist_text);
                        valueTextView.setTextColor(textColor);
                        labelTextView.setTextColor(textColor);
                    }
                    valueTextView.setText("n.a.");
                }
                labelTextView.setText(item.getString("flabel"));
            }
            catch (JSONException ignored){}
            return rowView;
        }

        /**
         * Repaints a row when the selection changes, without rebinding it. An empty row is told
         * apart from a filled one by whether its value text reads "n.a.", the marker getView
         * writes.
         */
        @Override
        public void setItemColor(View itemView, boolean selected) {
            int textColor = getAttrColor(R.attr.listtextColor);
            int backColor = getAttrColor(R.attr.listbackColor);
            itemView.setBackgroundColor(selected ?
                    mContext.getResources().getColor(R.color.colorAccent) :
                    backColor);
            TextView labelTextView = (TextView) itemView.findViewById(R.id.block_list_title);
            TextView valueTextView = (TextView) itemView.findViewById(R.id.block_list_value);
            if (selected) {
                int whiteColor = mContext.getResources().getColor(R.color.white);
                labelTextView.setTextColor(whiteColor);
                valueTextView.setTextColor(whiteColor);
            }
            else {
                // get value and unset
                String value = valueTextView.getText().toString();
                if (value.equals("n.a.")) {
                    int fmsTextColor = mContext.getResources().getColor(R.color.fmsblocklist_text);
                    valueTextView.setTextColor(fmsTextColor);
                    labelTextView.setTextColor(fmsTextColor);
                }
                else {
                    labelTextView.setTextColor(textColor);
                    valueTextView.setTextColor(mContext.getResources().getColor(android.R.color.holo_green_light));
                }
            }
        }


    }
}
