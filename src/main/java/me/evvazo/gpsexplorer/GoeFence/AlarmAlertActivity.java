/*
 * Alarm version of the three-page alert wizard: it sets the alarm, SMS and limit titles before
 * base creation, installs its controller and adds the alarm-settings page.
 */
package me.evvazo.gpsexplorer.GoeFence;

import android.os.Bundle;

import me.evvazo.gpsexplorer.R;

public class AlarmAlertActivity extends BaseAlertActivity {

    private static final int[] titles = { R.string.AlarmTitle, R.string.GeoFencingSMS, R.string.AlarmLimit };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        mTitles = titles;
        super.onCreate(savedInstanceState);

        mController = new AlarmAlertViewController(this);
        init_sub_pages(R.layout.alert_alarm_content);
    }

}
