package me.evvazo.gpsexplorer;

import me.evvazo.gpsexplorer.Model.CarAnnotation;
import me.evvazo.gpsexplorer.Model.DeviceManager;
import me.evvazo.gpsexplorer.Model.GPSDevice;
import me.evvazo.gpsexplorer.Model.GPSWaypoint;

// the moving car of the replay and the speed graph: a CarAnnotation for a point of the track
public class GPSCarAnnotationView extends CarAnnotation {
    public GPSWaypoint _waypoint;
    private boolean mDefBmp;

    public GPSCarAnnotationView(GPSWaypoint waypoint) {
        super(deviceAt(waypoint), DeviceManager.getDeviceManager());
        _waypoint = waypoint;
    }

    public void copy(GPSWaypoint waypoint) {
        _waypoint = waypoint;
        copy(deviceAt(waypoint), DeviceManager.getDeviceManager());
    }

    // the plain car, without the status colours
    public void setDefBmp(boolean defBmp) {
        mDefBmp = defBmp;
        updateCarColor();
    }

    @Override
    public String annotationColor() {
        return mDefBmp ? "blue" : super.annotationColor();
    }

    private static GPSDevice deviceAt(GPSWaypoint waypoint) {
        GPSDevice device = new GPSDevice(0, waypoint.title);
        device.coordinates = waypoint.coordinate;
        device.speed = waypoint.speed;
        device.direction = waypoint.direction;
        device.bits = waypoint.bits;
        return device;
    }
}
