/*
 * Drives the alarm-limit page of the alert wizard. When page 2 appears, it binds the mode segment,
 * the slider and the value label, sets them up from the selected device's display mode and scale,
 * and keeps the label and slider look in step with user input. sendRequest later reads the
 * slider's raw position and the checked segment, turns them into a rule/set API call with the
 * collected email and SMS targets, and reports the outcome in a progress dialog. The mode strings
 * depend on the ordinal order of AlarmMode.
 */
package me.evvazo.gpsexplorer.GoeFence;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.support.v7.app.AppCompatActivity;
import android.widget.RadioGroup;
import android.widget.SeekBar;
import android.widget.TextView;

import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.RequestParams;
import com.makeramen.segmented.SegmentedRadioGroup;

import cz.msebera.android.httpclient.Header;

import me.evvazo.gpsexplorer.Model.DeviceManager;
import me.evvazo.gpsexplorer.Model.GPSApiUtils;
import me.evvazo.gpsexplorer.Model.GPSDevice;
import me.evvazo.gpsexplorer.R;

public class AlarmAlertViewController extends BaseAlertViewController {

    private static final String LOG_TAG = "AlarmAlertViewController";
    TextView   lbl_alarmMode;
    SegmentedRadioGroup seg_alarm;
    SeekBar    slider_alarm;
    TextView   alarmValue;
    /**
     * True for bit and digital display modes. The label then shows the raw position in decimal and
     * hex instead of a scaled value.
     */
    boolean    showAsBits = false;

    String     strUnit;
    /**
     * Linear scale for the label: shown value = parameter_a * position + parameter_b.
     */
    public double parameter_a,parameter_b;

    AlarmAlertViewController(final Context context) {
        super(context);
    }

    void showBitSlider() {
        // If the checked id matches none of the three buttons, for example -1 when nothing is
        // checked, the mode stays Equal.
        int idx = seg_alarm.getCheckedRadioButtonId();

        AlarmMode mode = AlarmMode.AlarmModeEqual;
        switch (idx) {
            case R.id.equal:
                mode = AlarmMode.AlarmModeEqual;
                break;
            case R.id.greater:
                mode = AlarmMode.AlarmModeGreater;
                break;
            case R.id.lower:
                mode = AlarmMode.AlarmModeLower;
                break;
        }

        customizeSliderForMode(mode);
    }

    public void onSpecialPageOn(int page) {
        // Only the third page, the limit page, needs this setup.
        if (page != 2) return;

        lbl_alarmMode = (TextView) ((AppCompatActivity)mContext).findViewById(R.id.alarmMode);
        seg_alarm = (SegmentedRadioGroup) ((AppCompatActivity)mContext).findViewById(R.id.segment);
        slider_alarm = (SeekBar) ((AppCompatActivity)mContext).findViewById(R.id.seekBar);
        alarmValue = (TextView) ((AppCompatActivity)mContext).findViewById(R.id.alarmValue);

        // Null contacts become empty strings, so the text fields and sendRequest both see "".
        if (mail == null) mail = "";
        if (sms == null) sms = "";

        TextView e = (TextView) ((AppCompatActivity)mContext).findViewById(R.id.email);
        e.setText(mail);
        e = (TextView) ((AppCompatActivity)mContext).findViewById(R.id.sms);
        e.setText(sms);

        GPSDevice device = DeviceManager.getDeviceManager().selectedDevice();
        // With no device selected, the slider keeps its default look and gets no listeners.
        if (device == null) return;

        slider_alarm.setProgress(device.bits);
        showAsBits = false;
        // Devices start with their own scale. Display mode 2 overrides it with a fixed 0.14235 per
        // step and no offset.
        parameter_a = device.zm3f;
        parameter_b = device.zm3d;

        switch (device.bitDisplayMode) {
            // Modes -2 and the default show bits. Modes 2, 3 and 4 show scaled values and remove
            // the equal button, so only lower and greater are left to choose.
            case -2:
                lbl_alarmMode.setText(R.string.Digitalwert);
                strUnit = "";
                showAsBits = true;
                break;
            case 2:
                lbl_alarmMode.setText(R.string.Bordspannung);
                strUnit = "V";
                parameter_a = 0.14235;
                parameter_b = 0;
                seg_alarm.removeView(seg_alarm.findViewById(R.id.equal));
                break;
            case 3:
                lbl_alarmMode.setText(R.string.Temperatur);
                strUnit = "\u00B0C";
                seg_alarm.removeView(seg_alarm.findViewById(R.id.equal));
                break;
            case 4:
                lbl_alarmMode.setText(R.string.Druck);
                strUnit = "Bar";
                seg_alarm.removeView(seg_alarm.findViewById(R.id.equal));
                break;
            default:
                lbl_alarmMode.setText(R.string.Bitwert);
                strUnit = "";
                showAsBits = true;
                break;
        }

        // Lower is checked before the change listener is attached, so the slider look is set by
        // the explicit showBitSlider call below.
        seg_alarm.check(R.id.lower);
        if (slider_alarm != null) {
            slider_alarm.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                @Override
                public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                    if (showAsBits) {
                        // For example, position 255 reads "255 (0xff)".
                        alarmValue.setText(String.format("%d (0x%02x)", slider_alarm.getProgress(), slider_alarm.getProgress()));
                    } else {
                        // With display mode 2 and position 200: 0.14235 * 200 + 0 = 28.47, shown
                        // as "28.47 V".
                        float value = (float) (parameter_a * slider_alarm.getProgress() + parameter_b);
                        alarmValue.setText(String.format("%.2f %s", value, strUnit));
                    }
                }

                @Override
                public void onStartTrackingTouch(SeekBar seekBar) {
                }

                @Override
                public void onStopTrackingTouch(SeekBar seekBar) {
                }
            });
        }

        if (seg_alarm != null) {
            seg_alarm.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(RadioGroup group, int checkedId) {
                    showBitSlider();
                }
            });
            showBitSlider();
        }

    }

    String titleForRow(final int section, final int row) {
        return "";
    }

    /**
     * Builds a rule/set request of type bit from the slider position, the chosen mode and the
     * email and SMS targets, then shows the result in a dialog.
     */
    public void sendRequest() {

        // A leading plus becomes 00, so "+12…" is sent as "0012…".
        String sms = this.sms.replace("+", "00");
        String mail = this.mail;

        if (sms == null) {
            sms = "";
        }

        if (mail == null) {
            mail = "";
        }

        // The raw slider position is sent, not the scaled value shown in the label.
        final int value = slider_alarm.getProgress();

        int mode;
        String strAlarmMode = "";

        if (showAsBits) {
            // In bit modes the child index is used directly as an AlarmMode ordinal. In scaled
            // modes the equal button was removed, so indices 0 and 1 are doubled to 0 and 2, which
            // are the Lower and Greater ordinals.
            mode = seg_alarm.indexOfChild(seg_alarm.findViewById(seg_alarm.getCheckedRadioButtonId()));
        } else {
            mode = 2 * seg_alarm.indexOfChild(seg_alarm.findViewById(seg_alarm.getCheckedRadioButtonId()));
        }
        if (AlarmMode.AlarmModeGreater.ordinal() == mode) {
            strAlarmMode = "greater";
        } else if (AlarmMode.AlarmModeEqual.ordinal() == mode) {
            strAlarmMode = "equal";
        } else {
            // Any mode number that matches neither Greater nor Equal is sent as lower.
            strAlarmMode = "lower";
        }

        GPSDevice device = getDeviceManager().selectedDevice();
        GPSApiUtils.gmaps2nmea(device.coordinates.latitude);
        GPSApiUtils.gmaps2nmea(device.coordinates.longitude);

        // With both targets set this becomes "email|M,sms|S". With neither set it stays empty.
        String onEvent="";
        if (mail.length() > 0) {
            onEvent += "email|" +mail;
        }
        if (sms.length() > 0) {
            onEvent += (onEvent.length() > 0 ? "," : "") + "sms|" +sms;
        }

        RequestParams params = new RequestParams();
        params.put("module", "rule");
        params.put("action", "set");
        params.put("deviceid", device.getIdNum());
        params.put("type","bit");
        params.put("mode",strAlarmMode);
        params.put("value",value);
        params.put("onevent", onEvent);

        // The dialog cannot be cancelled by back or by touching outside it. Its text and Close
        // button are updated by the response callbacks.
        final ProgressDialog pd = new ProgressDialog(mContext);
        pd.setMessage("Senden");
        pd.setCancelable(false);
        pd.setButton(DialogInterface.BUTTON_POSITIVE, "Close", (DialogInterface.OnClickListener) null);
        pd.show();
        getHttpClient().apiCallWithParameters(params, new AsyncHttpResponseHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
                pd.setMessage("Alarm ist gesetzt");
                pd.setButton(DialogInterface.BUTTON_POSITIVE, "Close", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        pd.dismiss();
                    }
                });
            }
            @Override
            public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error) {
                // The failure text is the server's response body if there is one, otherwise the
                // error's string form.
                pd.setMessage(responseBody != null ? new String(responseBody) : String.valueOf(error));
                pd.setButton(DialogInterface.BUTTON_POSITIVE, "Close", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        pd.dismiss();
                    }
                });
            }
        });
    }

    /**
     * Sets the slider's progress track and thumb drawables for the mode. Equal has its own track
     * and a red thumb, while lower and greater use opposite colour tracks.
     */
    void customizeSliderForMode(AlarmMode mode) {
        SeekBar slider = (SeekBar)( (AppCompatActivity)mContext).findViewById(R.id.seekBar);
        int progressId = 0;
        int thumbId = 0;
        switch (mode) {
            case AlarmModeEqual:
                progressId = R.drawable.slider_green;
                thumbId = R.drawable.thumb_red;
                break;
            case AlarmModeGreater:
                progressId = R.drawable.slider_gr;
                thumbId = R.drawable.thumb;
                break;
            case AlarmModeLower:
                progressId = R.drawable.slider_rg;
                thumbId = R.drawable.thumb;
                break;
        }
        if (progressId != 0) {
            slider.setProgressDrawable(mContext.getResources().getDrawable(progressId));
            slider.setThumb(mContext.getResources().getDrawable(thumbId));
        }
    }

    /**
     * sendRequest compares these ordinals (Lower 0, Equal 1, Greater 2) with segment indices, so
     * reordering the constants changes which mode string is sent.
     */
    enum AlarmMode
    {
        AlarmModeLower,
        AlarmModeEqual,
        AlarmModeGreater
    }
}
