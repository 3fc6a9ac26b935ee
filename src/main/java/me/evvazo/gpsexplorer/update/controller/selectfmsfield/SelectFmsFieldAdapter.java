/*
 * Backs a RecyclerView of FMS fields: the list items are built once in a constructor, each row
 * shows one field, and tapping a row hands that field to the callback given at construction.
 * Fields are split into favorites and the rest, and calculateListItems turns those two lists into
 * the flat listItems that the view-type, bind and count methods all read by position.
 */
package me.evvazo.gpsexplorer.update.controller.selectfmsfield;

import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;

import java.util.ArrayList;
import java.util.List;

import me.evvazo.gpsexplorer.FMS.FMSFavObj;
import me.evvazo.gpsexplorer.Model.GPSAPIClient;
import me.evvazo.gpsexplorer.update.Repository;
import me.evvazo.gpsexplorer.update.data.responses.fms.fields.FmsFieldResponse;
import me.evvazo.gpsexplorer.update.utils.Callback;
import me.evvazo.gpsexplorer.update.views.FmsFieldView;
import me.evvazo.gpsexplorer.update.views.FmsFieldView_;
import me.evvazo.gpsexplorer.update.views.SectionHeader;
import me.evvazo.gpsexplorer.update.views.SectionHeader_;

public class SelectFmsFieldAdapter extends RecyclerView.Adapter<SelectFmsFieldAdapter.ViewHolder> {
    private static final int VIEW_TYPE_HEADER = 1;
    private static final int VIEW_TYPE_FMS_VALUE = 2;

    /**
     * Flat row list read by position; String entries would render as section headers, and anything
     * else is cast to FmsFieldResponse.
     */
    private List<Object> listItems = new ArrayList<>();
    private final List<FmsFieldResponse> favorites;
    private final List<FmsFieldResponse> otherFields;
    private final Callback<FmsFieldResponse> selectedFieldCallback;

    public SelectFmsFieldAdapter(Callback<FmsFieldResponse> selectedFieldCallback) {
        this.selectedFieldCallback = selectedFieldCallback;

        favorites = new ArrayList<>();
        otherFields = new ArrayList<>();
        // A field counts as a favorite when the cache manager marks its name or the favorites
        // loaded here for the current account contain it, so either source alone is enough; every
        // field lands in exactly one of the two lists, in the order getAllFields returns them.
        FMSFavObj fmsFavObj = new FMSFavObj();
        fmsFavObj.doLoadFavs(GPSAPIClient.getAccount());

        for (FmsFieldResponse fmsFieldResponse : Repository.FMS_CACHE_MANAGER.getAllFields()) {
            if (Repository.FMS_CACHE_MANAGER.isFavorite(fmsFieldResponse.getName()) || fmsFavObj.isKeyInFavorites(fmsFieldResponse.getName())) {
                favorites.add(fmsFieldResponse);
            } else {
                otherFields.add(fmsFieldResponse);
            }
        }

        calculateListItems();
    }

    public SelectFmsFieldAdapter(Callback<FmsFieldResponse> selectedFieldCallback, List<FmsFieldResponse> favorites, List<FmsFieldResponse> otherFields) {
        this.selectedFieldCallback = selectedFieldCallback;
        // The caller's lists are kept by reference, not copied, and the row list is computed only
        // in the constructor, so later changes to them do not reach the rows.
        this.favorites = favorites;
        this.otherFields = otherFields;

        calculateListItems();
    }

    // Shows the favorites, or the fms1 block fields when there are no favorites
    private void calculateListItems() {
        listItems.clear();
        if (!favorites.isEmpty()) {
            listItems.addAll(favorites);
        } else {
            for (FmsFieldResponse field : otherFields) {
                // Example: with no favorites and fields in blocks fms1, fms2 and fms1, only the
                // two fms1 fields become rows; when any favorite exists, otherFields is not shown
                // at all.
                if (field.getBlock().getName().equals("fms1")) {
                    listItems.add(field);
                }
            }
        }
    }

    @Override
    public int getItemViewType(int position) {
        Object item = listItems.get(position);
        if (item instanceof String) {
            return VIEW_TYPE_HEADER;
        } else {
            return VIEW_TYPE_FMS_VALUE;
        }

    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        if (viewType == VIEW_TYPE_HEADER) {
            return new ViewHolder(SectionHeader_.build(parent.getContext()));
        } else {
            return new ViewHolder(FmsFieldView_.build(parent.getContext()));
        }
    }

    @Override
    public void onBindViewHolder(ViewHolder holder, int position) {
        if (holder.itemView instanceof SectionHeader) {
            ((SectionHeader) holder.itemView).setHeader((CharSequence) listItems.get(position));
        } else {
            FmsFieldView view = (FmsFieldView) holder.itemView;
            FmsFieldResponse fmsField = (FmsFieldResponse) listItems.get(position);
            view.setFmsField(fmsField);
            // The listener is replaced on every bind, so a recycled view reports the field it
            // currently shows rather than one it showed before.
            view.setOnClickListener(v -> {
                selectedFieldCallback.result(fmsField);
            });
        }
    }

    @Override
    public int getItemCount() {
        return listItems.size();
    }

    public static class ViewHolder extends RecyclerView.ViewHolder {


        public ViewHolder(View itemView) {
            super(itemView);
            itemView.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        }
    }
}
