/*
 * A concrete JobHeaderView that inflates cell_job_header into itself and fills the annotated
 * fields. During construction init_ registers this view as a listener on its own notifier.
 * onFinishInflate then inflates once and notifies, which runs onViewChanged; that looks up the six
 * child views by id and then calls setup. The fields and watchers therefore exist only after
 * onFinishInflate, which the build methods call directly for views created in code.
 */
package me.evvazo.gpsexplorer.update.controller.job.sendjob.views;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;

import me.evvazo.gpsexplorer.R;

import org.androidannotations.api.view.HasViews;
import org.androidannotations.api.view.OnViewChangedListener;
import org.androidannotations.api.view.OnViewChangedNotifier;

public final class JobHeaderView_ extends JobHeaderView implements HasViews, OnViewChangedListener {

    /**
     * Prevents a second inflation when build has already called onFinishInflate and the framework
     * calls it again.
     */
    private boolean alreadyInflated_ = false;

    private final OnViewChangedNotifier onViewChangedNotifier_ = new OnViewChangedNotifier();

    public JobHeaderView_(Context context) {
        super(context);
        init_();
    }

    public JobHeaderView_(Context context, AttributeSet attrs) {
        super(context, attrs);
        init_();
    }

    public JobHeaderView_(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init_();
    }

    private void init_() {
        // registerOnViewChangedListener adds to whichever notifier is current, so this view's
        // notifier is swapped in for the call and the previous one is put back for any enclosing
        // component.
        OnViewChangedNotifier previousNotifier = OnViewChangedNotifier.replaceNotifier(onViewChangedNotifier_);
        OnViewChangedNotifier.registerOnViewChangedListener(this);
        OnViewChangedNotifier.replaceNotifier(previousNotifier);
    }

    @Override
    public void onFinishInflate() {
        if (!alreadyInflated_) {
            alreadyInflated_ = true;
            inflate(getContext(), R.layout.cell_job_header, this);
            onViewChangedNotifier_.notifyViewChanged(this);
        }
        super.onFinishInflate();
    }

    @Override
    public <T extends View> T internalFindViewById(int id) {
        return (T) findViewById(id);
    }

    public static JobHeaderView build(Context context) {
        JobHeaderView_ instance = new JobHeaderView_(context);
        instance.onFinishInflate();
        return instance;
    }

    public static JobHeaderView build(Context context, AttributeSet attrs) {
        JobHeaderView_ instance = new JobHeaderView_(context, attrs);
        instance.onFinishInflate();
        return instance;
    }

    public static JobHeaderView build(Context context, AttributeSet attrs, int defStyleAttr) {
        JobHeaderView_ instance = new JobHeaderView_(context, attrs, defStyleAttr);
        instance.onFinishInflate();
        return instance;
    }

    @Override
    public void onViewChanged(HasViews hasViews) {
        // Runs after inflation, so findViewById can find the children; setup has to come after
        // these assignments because it uses every one of them.
        nameEditText = hasViews.internalFindViewById(R.id.job_name);
        messageEditText = hasViews.internalFindViewById(R.id.job_message);
        startTextView = hasViews.internalFindViewById(R.id.job_start);
        startLabelTextView = hasViews.internalFindViewById(R.id.job_start_label);
        endTextView = hasViews.internalFindViewById(R.id.job_end);
        endLabelTextView = hasViews.internalFindViewById(R.id.job_end_label);
        setup();
    }
}
