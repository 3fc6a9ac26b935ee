/*
 * Header cell of the job form: it edits a JobDetails' name and message and shows its start and end
 * dates. bind stores the JobDetails and fills the fields. After that, the text watchers installed
 * in setup write each edit straight back into that same object, so the view and the caller share
 * it. Taps on either date or its label run the Runnables given to setCallback, and the view never
 * changes the dates itself.
 */
package me.evvazo.gpsexplorer.update.controller.job.sendjob.views;

import android.content.Context;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.AttributeSet;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.Nullable;

import java.text.SimpleDateFormat;

import me.evvazo.gpsexplorer.R;
import me.evvazo.gpsexplorer.update.controller.job.sendjob.JobDetails;
import me.evvazo.gpsexplorer.update.utils.LocaleUtils;

import org.androidannotations.annotations.AfterViews;
import org.androidannotations.annotations.EViewGroup;
import org.androidannotations.annotations.ViewById;

@EViewGroup(R.layout.cell_job_header)
public class JobHeaderView extends LinearLayout {

    @ViewById(R.id.job_name)
    EditText nameEditText;

    @ViewById(R.id.job_message)
    EditText messageEditText;

    @ViewById(R.id.job_start)
    TextView startTextView;

    @ViewById(R.id.job_start_label)
    TextView startLabelTextView;

    @ViewById(R.id.job_end)
    TextView endTextView;

    @ViewById(R.id.job_end_label)
    TextView endLabelTextView;

    /**
     * Null until the first bind; while it is null the watchers skip their writes.
     */
    @Nullable
    private JobDetails jobDetails;

    private Runnable startClickCallback;

    private Runnable endClickCallback;

    public JobHeaderView(Context context) {
        super(context);
    }

    public JobHeaderView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public JobHeaderView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    @AfterViews
    void setup() {
        nameEditText.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                if (jobDetails != null) {
                    jobDetails.setName(s.toString());
                }
            }
        });
        messageEditText.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                if (jobDetails != null) {
                    jobDetails.setMessage(s.toString());
                }
            }
        });

        // setCallback may come after setup, but it must come before the first tap, because a tap
        // runs whatever Runnable is stored at that moment.
        startTextView.setOnClickListener(v -> startClickCallback.run());
        startLabelTextView.setOnClickListener(v -> startClickCallback.run());
        endTextView.setOnClickListener(v -> endClickCallback.run());
        endLabelTextView.setOnClickListener(v -> endClickCallback.run());
    }

    public void bind(JobDetails jobDetails) {
        SimpleDateFormat dateFormat = LocaleUtils.getFormat(getContext(), "dd.MM.yyyy HH:mm");
        // jobDetails is assigned before the setText calls, so the watchers already point at the
        // new object when the text is filled in.
        this.jobDetails = jobDetails;
        nameEditText.setText(jobDetails.getName());
        messageEditText.setText(this.jobDetails.getMessage());

        if (this.jobDetails.getStart() == null) {
            startTextView.setText(R.string.job_no_date_selected);
        } else {
            startTextView.setText(dateFormat.format(this.jobDetails.getStart()));
        }
        if (this.jobDetails.getEnd() == null) {
            endTextView.setText(R.string.job_no_date_selected);
        } else {
            endTextView.setText(dateFormat.format(this.jobDetails.getEnd()));
        }

        // The name error shows only after a send attempt: it is set for a null or whitespace-only
        // name and cleared otherwise, and it is left untouched while isClickedSend is false.
        if (this.jobDetails.isClickedSend()) {
            String name = this.jobDetails.getName();
            if (name == null || name.trim().isEmpty()) {
                nameEditText.setError(getContext().getString(R.string.job_header_error_name));
            } else {
                nameEditText.setError(null);
            }
        }
    }

    public void setCallback(Runnable startClickCallback, Runnable endClickCallback) {
        this.startClickCallback = startClickCallback;
        this.endClickCallback = endClickCallback;
    }
}
