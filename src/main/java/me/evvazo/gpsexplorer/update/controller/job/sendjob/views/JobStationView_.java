/*
 * Binds the station cell's child views. Construction registers the instance for view-change
 * notices, onFinishInflate inflates the cell_job_station layout into it once and fires the notice,
 * and onViewChanged looks up each child by id and then calls setup. The build factories construct
 * the cell and call onFinishInflate directly, so the fields are filled before bind is used.
 */
package me.evvazo.gpsexplorer.update.controller.job.sendjob.views;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;

import me.evvazo.gpsexplorer.R;

import org.androidannotations.api.view.HasViews;
import org.androidannotations.api.view.OnViewChangedListener;
import org.androidannotations.api.view.OnViewChangedNotifier;

public final class JobStationView_
    extends JobStationView
    implements HasViews, OnViewChangedListener
{

    /**
     * Guards against inflating twice, because onFinishInflate runs both from the build factories
     * and when the framework inflates the view from XML.
     */
    private boolean alreadyInflated_ = false;

    private final OnViewChangedNotifier onViewChangedNotifier_ = new OnViewChangedNotifier();

    public JobStationView_(Context context) {
        super(context);
        init_();
    }

    public JobStationView_(Context context, AttributeSet attrs) {
        super(context, attrs);
        init_();
    }

    public JobStationView_(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init_();
    }

    public static JobStationView build(Context context) {
        JobStationView_ instance = new JobStationView_(context);
        instance.onFinishInflate();
        return instance;
    }

    @Override
    public void onFinishInflate() {
        if (!alreadyInflated_) {
            alreadyInflated_ = true;
            inflate(getContext(), R.layout.cell_job_station, this);
            onViewChangedNotifier_.notifyViewChanged(this);
        }
        super.onFinishInflate();
    }

    private void init_() {
        // This instance's notifier is made current only while registering, and the previous one is
        // then restored, so the view listens only to its own notifier.
        OnViewChangedNotifier previousNotifier = OnViewChangedNotifier.replaceNotifier(onViewChangedNotifier_);
        OnViewChangedNotifier.registerOnViewChangedListener(this);
        OnViewChangedNotifier.replaceNotifier(previousNotifier);
    }

    public <T extends View> T internalFindViewById(int id) {
        return findViewById(id);
    }

    public static JobStationView build(Context context, AttributeSet attrs) {
        JobStationView_ instance = new JobStationView_(context, attrs);
        instance.onFinishInflate();
        return instance;
    }

    public static JobStationView build(Context context, AttributeSet attrs, int defStyleAttr) {
        JobStationView_ instance = new JobStationView_(context, attrs, defStyleAttr);
        instance.onFinishInflate();
        return instance;
    }

    public void onViewChanged(HasViews hasViews) {
        addressTextView = hasViews.internalFindViewById(R.id.job_address);
        addressLabelTextView = hasViews.internalFindViewById(R.id.job_address_label);
        messageEditText = hasViews.internalFindViewById(R.id.job_station_message);
        nameEditText = hasViews.internalFindViewById(R.id.job_station_name);
        dueTextView = hasViews.internalFindViewById(R.id.job_station_due);
        dueLabelTextView = hasViews.internalFindViewById(R.id.job_station_due_label);
        deleteStationView = hasViews.internalFindViewById(R.id.job_delete);
        mapImage = hasViews.internalFindViewById(R.id.map_image);
        mapSeparator = hasViews.internalFindViewById(R.id.map_separator);
        // setup must run after every field is assigned, because it attaches listeners to them.
        setup();
    }

}
