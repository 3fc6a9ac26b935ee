/*
 * A concrete JobAddStationView that inflates cell_job_add_station into itself. Every constructor
 * calls init_. The static build methods create an instance and call onFinishInflate directly, so
 * views made in code get their content just like views inflated from XML. The layout has no bound
 * fields, so the notifier only signals its listeners, and none are registered on it.
 */
package me.evvazo.gpsexplorer.update.controller.job.sendjob.views;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;

import me.evvazo.gpsexplorer.R;

import org.androidannotations.api.view.HasViews;
import org.androidannotations.api.view.OnViewChangedNotifier;

public final class JobAddStationView_ extends JobAddStationView implements HasViews {

    /**
     * Guards against inflating twice, since build calls onFinishInflate itself and the framework
     * also calls it for views inflated from XML.
     */
    private boolean alreadyInflated_ = false;

    private final OnViewChangedNotifier onViewChangedNotifier_ = new OnViewChangedNotifier();

    public JobAddStationView_(Context context) {
        super(context);
        init_();
    }

    public JobAddStationView_(Context context, AttributeSet attrs) {
        super(context, attrs);
        init_();
    }

    public JobAddStationView_(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init_();
    }

    private void init_() {
        // Makes this view's notifier current and then restores the previous one at once; nothing
        // is registered between the two calls.
        OnViewChangedNotifier previousNotifier = OnViewChangedNotifier.replaceNotifier(onViewChangedNotifier_);
        OnViewChangedNotifier.replaceNotifier(previousNotifier);
    }

    @Override
    public void onFinishInflate() {
        if (!alreadyInflated_) {
            alreadyInflated_ = true;
            inflate(getContext(), R.layout.cell_job_add_station, this);
            onViewChangedNotifier_.notifyViewChanged(this);
        }
        super.onFinishInflate();
    }

    @Override
    public <T extends View> T internalFindViewById(int id) {
        // Unchecked cast: the caller's expected type must match the view found, or a
        // ClassCastException occurs where the result is assigned.
        return (T) findViewById(id);
    }

    public static JobAddStationView build(Context context) {
        JobAddStationView_ instance = new JobAddStationView_(context);
        instance.onFinishInflate();
        return instance;
    }

    public static JobAddStationView build(Context context, AttributeSet attrs) {
        JobAddStationView_ instance = new JobAddStationView_(context, attrs);
        instance.onFinishInflate();
        return instance;
    }

    public static JobAddStationView build(Context context, AttributeSet attrs, int defStyleAttr) {
        JobAddStationView_ instance = new JobAddStationView_(context, attrs, defStyleAttr);
        instance.onFinishInflate();
        return instance;
    }
}
