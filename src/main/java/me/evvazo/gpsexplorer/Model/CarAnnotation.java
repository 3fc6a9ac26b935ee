/*
 * Draws a GPSDevice as a map marker: a colored double ring, plus an arrowhead when the device is
 * moving. The constructor and copy bind the device and manager and render the icon into mCarBD if
 * none exists yet. addMarker creates or moves the marker with that icon, and updateCarColor
 * re-renders it and swaps it in. The color comes from the device's status bits when status colors
 * are enabled in settings, and otherwise from its taxi flag. As an Observer it refreshes the
 * coordinate or the speed subtitle on string notifications, and dealloc unregisters it from
 * sharedMgr.
 */
package me.evvazo.gpsexplorer.Model;

import android.content.Context;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.util.DisplayMetrics;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.BitmapDescriptor;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;

import java.util.Observable;
import java.util.Observer;

public class CarAnnotation implements Observer, MyAnnotation {

    private static String COL_GREEN = "#00aa00";
    private static String COL_YELLOW = "#dddd00";

    Marker mMarker;
    Marker mLabelMarker;

    public LatLng coordinate;
    String subtitle;

    String title;

    /**
     * Slightly below pi; used only by Bogen for the arrowhead angles.
     */
    static float M_PI = 3.1415925f;

    DeviceManager sharedMgr;

    public GPSDevice _device;

    /**
     * Cached marker icon; copy renders it only when this is still null, so recoloring needs
     * updateCarColor.
     */
    BitmapDescriptor mCarBD;

    /**
     * Defaults for the high-density case; getScreenSize overwrites these and the size fields
     * before every render.
     */
    float mStrokeWidth = 8.0f;
    float mRadiusCoeff = 0.35f;

    int mWidth = 100;
    int mHeight = 100;

    void dealloc() {
        sharedMgr.deleteObserver(this);
    }

    String title()
    {
        return _device.name;
    }

    public boolean hasValidLocation() {
        return _device.hasValidLocation();
    }

    public boolean hasDirection()
    {
        // Needs both a nonzero heading and positive speed, so a parked device with a stored
        // heading shows no arrowhead.
        return (_device.direction != 0) && (_device.speed > 0.0);
    }

    public String annotationColor()
    {
        if (GPSAppSettings.getSettings().useStatusColors)
        {
            int bits = _device.bits;
            // bitMode chooses how bits are decoded; any mode not listed, or mode -2 with bits
            // outside 0–3, ends at "black".
            switch (_device.bitMode)
            {
                case -2:
                    switch (bits)
                    {
                        case 0x00:
                            return "#85eb6a";
                        case 0x01:
                            return "#6d89d5";
                        case 0x02:
                            return "#7109aa";
                        case 0x03:
                            return "#e6399b";
                    }
                    break;

                case 1:
                    // Threshold bands, e.g. bits 50 is below 97 and gives yellow, and bits 200
                    // gives blue.
                    if ((bits<33)) return "red";
                    else if ((bits<97)) return COL_YELLOW;
                    else if ((bits<161)) return COL_GREEN;
                    else return "blue";

                case 2:
                case 3:
                case 4:
                case 5:
                case 6:
                    // Modes 2–6 use one cut-off: 0–126 gives red, 127 and up gives green.
                    if ((bits<127)) return "red"; else return COL_GREEN;

                case 8:
                case 9:
                    {
                        // Uses only the low two bits, e.g. bits 6 gives 6 & 3 = 2, which is
                        // yellow; every result 0–3 returns a color.
                        int val = bits & 3;
                        if (val==0) return "red";
                        if (val==1) return COL_GREEN;
                        if (val==2) return COL_YELLOW;
                        if (val==3) return "blue";
                    }
                    break;

                case 10:
                case 11:
                case 13:
                case 14:
                    // These modes ignore bits and color by the taxi flag alone.
                    if (_device.taxi) return COL_GREEN;
                    else return "red";

                default:
                    break;
            }
            return "black";
        }
        else
        {  // "standard" use
            if (_device.taxi)
                return COL_GREEN;
            else return "red";
        }
    }

    public int annotationDirection()
    {
        return _device.direction;
    }

    public String annotationName()
    {
        return _device.name;
    }

    public void selectDevice()
    {
        sharedMgr.selectDeviceWithID(_device.idNum);
    }


    public void setDirection(float dir)
    {
        if (mMarker !=null)
            mMarker.setRotation(dir);
    }

    @Override
    public void update(Observable observable, Object o) {
        if(o.getClass() == String.class){
            String str = (String)o;
            if(str == "coordinate"){
                coordinate = _device.coordinates;
            }

            if(str == "speed") {
                subtitle = String.format("%.1f km/h", _device.speed);
            }
        }
    }

    public void setMarker(Marker mk) {
        mMarker = mk;
        // The snippet is overwritten with the current speed whenever a marker is attached.
        mMarker.setSnippet(String.format("%.1f km/h", _device.speed));
    }

    public Marker getMarker() {
        return mMarker;
    }

    public void show(){
        if (mMarker!=null)
            mMarker.setVisible(true);
    }

    public void hide(){
        if (mMarker!=null)
            mMarker.setVisible(false);
    }

    public void removeMarker(){
        if (mMarker!=null)
            mMarker.remove();
        // Cleared even when no marker existed, so addMarker will build a fresh one next time.
        mMarker = null;
    }

    public Marker addMarker(GoogleMap map) {
        // Without a valid location nothing changes and the current marker, possibly null, is
        // returned.
        if(hasValidLocation()){

            String snippet = String.format("%.1f km/h", _device.speed);
            if (mMarker == null) {
                // Anchored at the center so the ring, not its corner, sits on the position.
                mMarker = map.addMarker(new MarkerOptions().position(coordinate)
                        .title(_device.name).icon(mCarBD).snippet(snippet).anchor(0.5F,0.5F));
                if(subtitle!=null && subtitle.length()>0)
                    mMarker.setSnippet(subtitle);
            } else {
                mMarker.setPosition(coordinate);
            }
            mMarker.setTitle(_device.name);
            mMarker.setSnippet(snippet);
            mMarker.setVisible(true);
            // Hiding and reshowing an open callout forces it to redraw with the new title and
            // snippet.
            if(mMarker.isInfoWindowShown()) {
                mMarker.hideInfoWindow();
                mMarker.showInfoWindow();
            }
        }

        return mMarker;
    }

    public Marker setLabelMarker(Marker marker) {
        mLabelMarker =  marker;
        // The label marker follows the car via copy and must not be dragged away from it.
        mLabelMarker.setDraggable(false);
        
        return mLabelMarker;
    }
    
    public void removeLabelMarker() {
        if(mLabelMarker !=null) {
            mLabelMarker.remove();
            mLabelMarker = null;
        }
    }

    public CarAnnotation(GPSDevice device, DeviceManager mgr){

        _device = device;
        sharedMgr = mgr;
        coordinate = device.coordinates;

        if (mCarBD == null) {

            Bitmap car =  renderCarImage();
            mCarBD = BitmapDescriptorFactory.fromBitmap(car);
        }
    }

    public void copy(GPSDevice device, DeviceManager mgr) {

        _device = device;
        sharedMgr = mgr;
        coordinate = device.coordinates;

        // A device that lost its location loses both markers, and addMarker recreates them once it
        // is valid again.
        if(hasValidLocation()){
            if(mMarker!=null){
                mMarker.setPosition(coordinate);
            }

            if(mLabelMarker!=null){
                mLabelMarker.setPosition(coordinate);
            }
        }else{
            removeMarker();
            removeLabelMarker();
        }


        if (mCarBD == null) {
            Bitmap car = renderCarImage();
            mCarBD = BitmapDescriptorFactory.fromBitmap(car);
        }
    }

    boolean isXXLarge(Context context) {
        // Tests the screen-size class bits against the extra-large class only.
        return ((context.getResources().getConfiguration().screenLayout &
                Configuration.SCREENLAYOUT_SIZE_MASK) ==
                Configuration.SCREENLAYOUT_SIZE_XLARGE);
    }

    // Convert a full circle measured in degrees to a pure radian measure.
    static float Bogen(float x){
        return x / 360.0f * (2.0f * CarAnnotation.M_PI);
    }

    public Bitmap renderCarImage() {

        // Called for its side effect of setting size and stroke; its return value is not used.
        getScreenSize();

        // annotationColor returns either "#rrggbb" or a color name ("red", "blue", "black"), both
        // of which Color.parseColor accepts.
        int col = Color.parseColor(annotationColor());

        // Integer halves: 100 gives 50, 70 gives 35, 60 gives 30.
        float cx = mWidth / 2;
        float cy = mHeight / 2;

        Bitmap bitmap = Bitmap.createBitmap(mWidth, mHeight, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas();
        canvas.setBitmap(bitmap);

        Paint paint = new Paint();
        paint.setAntiAlias(true);
        paint.setStrokeWidth(mStrokeWidth);
        paint.setColor(col);
        paint.setStyle(Paint.Style.STROKE);

        // On a 100 px bitmap r = 50 × 0.58 = 29 and the inner ring is 29 × 0.35 ≈ 10.2.
        float r = Math.min(cx, cy) * 0.58f;
        canvas.drawCircle(cx, cy, r, paint);
        canvas.drawCircle(cx, cy, r * mRadiusCoeff, paint);

        if (hasDirection()) {
            Path route = new Path();
            // Angles run clockwise from straight up: sin gives x, and minus cos gives y, because
            // canvas y grows downward. With r = 29 the tip is 42 px above center at (50, 8) and
            // the right corner is at (67, 27). The arrow always points up; setDirection rotates
            // the whole marker.
            route.moveTo(cx + (int) ((r * Math.sin(Bogen(322.5f)))), cy - (int) ((r * Math.cos(Bogen(322.5f)))));
            route.lineTo(cx + (int) ((r * Math.sin(Bogen(0f)) * 1.45f)), cy - (int) ((r * Math.cos(Bogen(0f)) * 1.45f)));
            route.lineTo(cx + (int) ((r * Math.sin(Bogen(37.5f)))), cy - (int) ((r * Math.cos(Bogen(37.5f)))));
            canvas.drawPath(route, paint);
        }
        return bitmap;
    }


    public void updateCarColor()
    {
        // Does nothing until a marker exists; the new icon uses the current color and density
        // sizes.
        if (mMarker!=null){
            mCarBD = null;

            Bitmap car = renderCarImage();
            mCarBD = BitmapDescriptorFactory.fromBitmap(car);
            mMarker.setIcon(mCarBD);
            mMarker.setAnchor(0.5f, 0.5f);
        }
    }


    // Picks the marker size from the screen density.
    int getScreenSize() {
        int dpi = GPSAppSettings.getSettings().mDensityDpi;
        // Above DENSITY_HIGH (240 dpi) the icon is 100 px; exactly 240 gives 70 px; anything lower
        // gives 60 px.
        if (dpi> DisplayMetrics.DENSITY_HIGH) {
            mWidth = 100;
            mHeight = 100;
            mStrokeWidth = 8.0f;
            mRadiusCoeff = 0.35f;
        }
        else if (dpi == DisplayMetrics.DENSITY_HIGH) {
            mWidth = 70;
            mHeight = 70;
            mStrokeWidth = 5.0f;
            mRadiusCoeff = 0.25f;
        }
        else{
            mWidth = 60;
            mHeight = 60;
            mStrokeWidth = 5.0f;
            mRadiusCoeff = 0.25f;
        }
        return 100;
    }
}
