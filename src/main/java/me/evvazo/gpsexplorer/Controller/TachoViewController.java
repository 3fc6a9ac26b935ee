/*
 * Shows a speedometer in a popup window and keeps its needle and numeric label on one device's
 * speed. The constructor inflates the layout, sizes and shows the popup over the given view or the
 * activity's window, and puts the needle at the minimum. setDevice picks the device, registers
 * with the device manager and sets the speed without animation; each later notification calls
 * setSpeed with animation. Dismissing the popup removes the observer.
 */
package me.evvazo.gpsexplorer.Controller;

import android.app.Activity;
import android.content.Context;
import android.graphics.Rect;
import android.os.Handler;
import android.os.Message;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.PopupWindow;
import android.widget.TextView;

import java.util.Observable;
import java.util.Observer;
import java.util.Timer;
import java.util.TimerTask;

import me.evvazo.gpsexplorer.Model.DeviceManager;
import me.evvazo.gpsexplorer.Model.GPSDevice;
import me.evvazo.gpsexplorer.R;

public class TachoViewController implements Observer
{

    /**
     * Seconds of label animation per km/h of change; at 0.3, any change above about 13.3 km/h
     * reaches the 4 second cap in setSpeed.
     */
    private static float	duration_per_kmh		= ((float) 0.3);
    private static long 	label_timestep  		= ((long)100);
    private static float 	wiggle_amount	 		= (float) 1.25;
    private static float 	wiggle_interval1		= (float) 2.0;
    private static float 	wiggle_interval2		= (float) 0.25;

    private static float M_PI =  (float) 3.1415925;


    ImageView    needleView;
    ImageView    tachoImage;
    TextView     lbl_speedValue;
    View         mView;
    PopupWindow  mPopWin;

    Timer    wiggleTimer;
    Timer    labelTimer;

    float    _value;
    float    _maxNumber;
    float    _minNumber;
    float    _arcLength;
    float    _startAngle;
    float    _lblSpeed;
    float    _lblSpeedIncrement;
    GPSDevice _device;
    private AppCompatActivity mContext;

    /* the arclength is in radians; 6/4 Pi makes a 3/4 arc */

    public TachoViewController(Context context, View v)
    {
        Log.d("GPS", "TachoViewController: " + context.getClass().getName());
        mContext = (AppCompatActivity) context;

        _minNumber   	 = 0;
        _maxNumber		 = 260;
        // With the constants above this is 10·M_PI/8 − 140, about −136.07; it is the needle
        // rotation at the minimum value.
        _startAngle	     = 10.0f*M_PI/8.0f - 140;
        _arcLength		 = 6.0f*M_PI/4.0f;
        _value = 0;


        // instanciate view
        mView = LayoutInflater.from(mContext).inflate(R.layout.tacho, null, false);
        int width=0, height = 0;


        if (v == null) {
            if (context instanceof Activity) {
                width = ((Activity) context).getWindow().getDecorView().getWidth();
                height = ((Activity) context).getWindow().getDecorView().getHeight();
            }
        }
        else {
            width = v.getWidth();
            height = v.getHeight();
        }
        // Insets the popup by 50 pixels in each direction from the anchor's size, so a 1080 by
        // 1920 view gives a 1030 by 1870 popup.
        width -= 50;
        height -= 50;


        mPopWin = new PopupWindow(mView, width, height);

        View parentView = v;
        if (v == null && context instanceof Activity)
            parentView = ((Activity) context).getWindow().getDecorView();

        // Calling showAtLocation method with Gravity
        mPopWin.showAtLocation(parentView , Gravity.CENTER, 5,20);

        mPopWin.setTouchable(true);
        mPopWin.setOutsideTouchable(true);


        lbl_speedValue = (TextView) mView.findViewById(R.id.speed);
        needleView = (ImageView) mView.findViewById(R.id.tachonadel);
        tachoImage = (ImageView) mView.findViewById(R.id.tachobk);

        View imgBackView = mView.findViewById(R.id.imageButton);

        imgBackView.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                mPopWin.dismiss();
            }
        });
        // Fires on any dismissal of the popup, and removes this observer so speed updates stop.
        mPopWin.setOnDismissListener(() -> DeviceManager.getDeviceManager().deleteObserver(this));

        tachoImage.getMaxHeight();
        tachoImage.getScaleY();

        Rect rect = new Rect();
        needleView.getLocalVisibleRect(rect);


        lbl_speedValue.setText(String.format("%.1f", _value));

        // With _value 0 and _minNumber 0, both terms after the start angle are zero, so the needle
        // starts at _startAngle.
        needleView.setRotation(_startAngle + _arcLength * _value / (_maxNumber-_minNumber) -  _arcLength * (_minNumber / (_maxNumber-_minNumber)));
    }

    void viewDidLoad()
    {

    }

    /**
     * Runs on each timer tick through the handler. Once the label has passed the target in its
     * direction of travel, it stops the timer and shows the exact target instead of the overshoot.
     */
    void animateSpeedLabel()
    {
        _lblSpeed += _lblSpeedIncrement;
        lbl_speedValue.setText(String.format("%.1f", _lblSpeed));

        // finished?
        if (((_lblSpeedIncrement > 0) && (_lblSpeed > _value))  ||
                ((_lblSpeedIncrement < 0) && (_lblSpeed < _value)))
        {
            if (labelTimer != null)
                labelTimer.cancel();
            lbl_speedValue.setText(String.format("%.1f", _value));
        }
    }

    public void setSpeed(float value, boolean animated)
    {
        float valueDiff;

        // An unchanged speed returns at once, so repeated notifications with the same speed
        // neither restart the label animation nor move the needle.
        if (value == _value)
            return;

        // **
        // ** limit
        // **

        if (value > _maxNumber)
            value = _maxNumber;

        if (value < _minNumber)
            value = _minNumber;

        // duration between old and new values, based on the difference in velocity
        if (value > _value)
            valueDiff = value - _value;
        else
            valueDiff = _value - value;


        float valueDuration = valueDiff * duration_per_kmh;

        // keep it below 4 seconds
        if (valueDuration > 4.0f)
            valueDuration = 4.0f;


        // **
        // ** animate label
        // **

        // not animated or more than 160 km/h change: no animation
        if (!animated || (valueDiff > 160))
        {
            // A non-animated call, or a jump of more than 160 km/h, sets the label directly
            // without a timer.
            lbl_speedValue.setText(String.format("%.1f", value));
        }

        else
        {
            // kick off animation
            _lblSpeed = _value;
            // Example: going from 0 to 50 km/h gives a 15 s duration, capped to 4 s. That is 4000
            // / 100 = 40 ticks, with an increment of 1.25 km/h per tick.
            _lblSpeedIncrement = (value - _value) / (valueDuration * 1000 / label_timestep);
            // Cancels any running label animation first, so only one timer drives the label.
            if (labelTimer != null)
                labelTimer.cancel();
            labelTimer = new Timer();

            // The timer thread must not touch views, so each tick sends a message to this Handler.
            // The Handler runs on the looper of the thread that called setSpeed.
            final Handler handler = new Handler(){
                @Override
                public void handleMessage(Message msg) {
                    switch(msg.what) {
                        case 1:
                            animateSpeedLabel();
                            wiggleNeedle();
                            break;
                    }
                    super.handleMessage(msg);
                }
            };

            TimerTask doAsyncTask = new TimerTask() {
                @Override
                public void run() {
                    Message message = new Message();
                    message.what = 1;
                    handler.sendMessage(message);
                }
            };
            // The first tick comes after 1 ms, then one every label_timestep milliseconds until
            // animateSpeedLabel cancels the timer.
            labelTimer.schedule(doAsyncTask, 1, label_timestep); //execute in every xx ms
        }

        _value = value;

        // Maps the value onto 270 degrees across the 0 to 260 range; for example, 130 km/h turns
        // the needle 135 degrees past _startAngle.
        float newAngle = (_startAngle + (270.0f * _value / (_maxNumber-_minNumber)));

        // **
        // ** animate needle

        needleView.animate().rotation(newAngle).start();
        needleView.setRotation(newAngle);
        lbl_speedValue.setText(String.format("%.1f", _value));

        wiggleTimer = null;

    }

    void wiggleNeedle()
    {

    }

    /**
     * Switching to a different device first drops the observer registration. java.util.Observable
     * ignores a repeated addObserver of the same observer, so calling this again does not register
     * twice. Any label animation is stopped, and the speed is shown at once.
     */
    public void setDevice(GPSDevice device)
    {
        if (_device == null)
            _device = device;
        else if (device != _device)
        {
            DeviceManager.getDeviceManager().deleteObserver(this);
            _device = device;
        }

        if (labelTimer != null)
            labelTimer.cancel();
        labelTimer = null;
        wiggleTimer = null;
        // add as observer
        DeviceManager.getDeviceManager().addObserver(this);
        setSpeed((float)_device.speed, false);
    }

    @Override
    public void update(Observable o, Object arg)
    {
        // Reads the speed of the device given to setDevice; registration happens only in
        // setDevice, so _device is set before any notification arrives.
        setSpeed((float)_device.speed, true);
    }
}
