/*
 * A LinearLayout whose content is the cell_job_add_station layout named in @EViewGroup; it has no
 * fields or logic of its own, and its JobAddStationView_ subclass inflates that layout in
 * onFinishInflate.
 */
package me.evvazo.gpsexplorer.update.controller.job.sendjob.views;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.LinearLayout;

import me.evvazo.gpsexplorer.R;

import org.androidannotations.annotations.EViewGroup;

@EViewGroup(R.layout.cell_job_add_station)
public class JobAddStationView extends LinearLayout {
    public JobAddStationView(Context context) {
        super(context);
    }

    public JobAddStationView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public JobAddStationView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }
}
