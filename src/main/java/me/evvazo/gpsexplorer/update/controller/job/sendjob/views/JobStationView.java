/*
 * Shows one station of a job as an editable list cell and keeps that station in step with the
 * user's edits. After the views are bound, setup attaches the listeners once. bind then points the
 * cell at a Station, fills the fields and starts an address lookup, and it can be called again to
 * reuse the cell for another station. Name and message edits are written straight into the current
 * station, while delete, due-date and address taps are passed with the station to the callbacks
 * given to setCallback. The map image is measured once per station and reported through the frame
 * callback.
 */
package me.evvazo.gpsexplorer.update.controller.job.sendjob.views;

import android.content.Context;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.AttributeSet;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.io.IOException;
import java.text.SimpleDateFormat;

import me.evvazo.gpsexplorer.R;
import me.evvazo.gpsexplorer.update.controller.job.sendjob.Station;
import me.evvazo.gpsexplorer.update.controller.job.sendjob.ViewFrame;
import me.evvazo.gpsexplorer.update.utils.AsyncWorker;
import me.evvazo.gpsexplorer.update.utils.Callback;
import me.evvazo.gpsexplorer.update.utils.LocaleUtils;
import me.evvazo.gpsexplorer.update.utils.debug.Logger;

public class JobStationView extends LinearLayout {

    // views are bound by JobStationView_
    TextView addressTextView;

    TextView addressLabelTextView;

    EditText messageEditText;

    EditText nameEditText;

    TextView dueTextView;

    TextView dueLabelTextView;

    ImageView deleteStationView;

    ImageView mapImage;

    View mapSeparator;

    /**
     * Null until the first bind; the text watchers and the delete and date listeners check it
     * before touching the model.
     */
    private Station station;

    /**
     * Address lookup started by the latest bind, kept so that a later bind can cancel it.
     */
    private AsyncWorker.Call<String> currentCall;

    private Callback<Station> deleteCallback;

    private Callback<Station> pickDateCallback;

    private Callback<Station> changeAddressCallback;

    private Runnable frameSetCallback;

    public JobStationView(Context context) {
        super(context);
    }

    public JobStationView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public JobStationView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    // called once the views have been bound
    void setup() {
        // bind sets this field's text after station already points at the new station, so this
        // watcher runs during binding. A null name with empty text, or text equal to the stored
        // name, returns early and leaves nameWasChanged untouched, so only a real edit sets it.
        // Whitespace-only input is ignored only while the stored name is null.
        nameEditText.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {

            }

            @Override
            public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {

            }

            @Override
            public void afterTextChanged(Editable editable) {
                if(station == null) {
                    return; //check needed because view changes during binding
                }

                if (station.getStationName() == null) {
                    if (editable.toString().trim().isEmpty()) {
                        return;
                    } //check here, otherwise nameWasChanged will be set even if not necessary
                } else if (station.getStationName().equals(editable.toString())){
                    return; //name unchanged
                }

                station.setStationName(editable.toString());
                station.setNameWasChanged(true);
            }
        });

        // Copies each edit into the station. bind's own setText also passes through here, so a
        // station whose message is null gets back the field's empty text.
        messageEditText.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) { }

            @Override
            public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) { }

            @Override
            public void afterTextChanged(Editable editable) {
                if (station != null) {
                    station.setMessageToDriver(editable.toString());
                }
            }
        });

        deleteStationView.setOnClickListener(view -> {
            if (deleteCallback != null && station != null) {
                deleteCallback.result(station);
            }
        });

        // The due value and its label both open the same date-picker callback.
        dueTextView.setOnClickListener(view -> {
            if (station != null && pickDateCallback != null) {
                pickDateCallback.result(station);
            }
        });

        dueLabelTextView.setOnClickListener(view -> {
            if (station != null && pickDateCallback != null) {
                pickDateCallback.result(station);
            }
        });

        addressTextView.setOnClickListener(view -> {
            if (addressTextView != null && changeAddressCallback != null) {
                changeAddressCallback.result(station);
            }
        });

        addressLabelTextView.setOnClickListener(view -> {
            if (addressTextView != null && changeAddressCallback != null) {
                changeAddressCallback.result(station);
            }
        });
    }

    /**
     * Requires a non-null station with a set address and coordinate, because they are read without
     * checks. The station is stored before any setText so the watchers see the new station. The
     * address shows the raw latitude and longitude until the lookup's result replaces it.
     */
    public void bind(Station station) {
        SimpleDateFormat format = LocaleUtils.getFormat(getContext(), "dd.MM.yyyy HH:mm");
        this.station = station;
        nameEditText.setText(station.getStationName());
        messageEditText.setText(station.getMessageToDriver());
        addressTextView.setText(station.getAddress().getCoordinate().latitude + ", " + station.getAddress().getCoordinate().longitude);
        // The cell can be rebound before the last lookup finishes, so the older call is cancelled
        // before the new one is stored.
        if(currentCall != null) {
            currentCall.cancel();
        }

        // If loading the image throws, the error is logged and the image is cleared.
        if(station.hasImage()){
            try {
                mapImage.setImageBitmap(station.getImage());
                mapSeparator.setVisibility(VISIBLE);
            } catch (IOException e) {
                Logger.e(e);
                mapImage.setImageBitmap(null);
            }
        } else {
            mapImage.setImageBitmap(null);
            mapSeparator.setVisibility(GONE);
        }

        // On success the resolved name replaces the coordinates. If the station has no frame yet,
        // its size is read in a task posted to mapImage rather than during binding, and ViewFrame
        // receives the height before the width.
        currentCall = station.getAddress().resolveAddress(getContext()).success(name -> {
            addressTextView.setText(name);

            if(station.getFrame() == null){
                mapImage.post(() ->{
                    station.setFrame(new ViewFrame(mapImage.getMeasuredHeight(), mapImage.getMeasuredWidth()));
                    if(frameSetCallback != null) {
                        frameSetCallback.run();
                    }
                });
            }
        }).run();

        // A station without a deadline shows a placeholder string instead of a formatted date.
        if (this.station.getCompleteUntil() == null) {
            dueTextView.setText(R.string.job_no_date_selected);
        } else {
            dueTextView.setText(format.format(this.station.getCompleteUntil()));
        }
    }

    /**
     * Any of these may be null; the click listeners check for null and then do nothing.
     */
    public void setCallback(Callback<Station> deleteCallback, Callback<Station> pickDateCallback, Callback<Station> changeAddressCallback, Runnable frameSetCallback) {
        this.deleteCallback = deleteCallback;
        this.pickDateCallback = pickDateCallback;
        this.changeAddressCallback = changeAddressCallback;
        this.frameSetCallback = frameSetCallback;
    }
}
