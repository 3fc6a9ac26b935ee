package me.evvazo.gpsexplorer.update.controller.job.sendjob;

import java.util.Date;

import lombok.Data;

// the header of the job editor (JobHeaderView): name, message, start and end; clickedSend turns on the name check
@Data
public class JobDetails {

    private String name;

    private String message;

    /**
     * Start and end are null until set, and nothing here keeps start before end.
     */
    private Date start;

    private Date end;

    private boolean clickedSend;
}
