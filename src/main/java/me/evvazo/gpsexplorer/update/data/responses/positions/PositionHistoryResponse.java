/*
 * Holds one recorded position of a device and converts it into a GPSWaypoint for the map model.
 */
package me.evvazo.gpsexplorer.update.data.responses.positions;

import com.google.android.gms.maps.model.LatLng;

import java.util.Date;

import lombok.AllArgsConstructor;
import lombok.Data;
import me.evvazo.gpsexplorer.Model.GPSWaypoint;

@AllArgsConstructor
@Data
public class PositionHistoryResponse {
    private final int deviceId;
    private final Date timestamp;
    private final double latitude;
    private final double longitude;
    private final double speed;
    private final double heading;
    private final int altitude;
    private final int satelliteCount;
    private final double mileage;
    private final int infoBits;

    /**
     * Copies timestamp, coordinate, heading, speed, altitude, satellite count and info bits into
     * the waypoint; deviceId and mileage are not carried over.
     */
    public GPSWaypoint toWaypoint() {
        GPSWaypoint waypoint = new GPSWaypoint();
        waypoint.date = timestamp;
        waypoint.coordinate = new LatLng(latitude, longitude);
        // The casts below narrow the values. A heading of 271.9 becomes 271, and a satellite count
        // of 200 wraps to -56 as a byte.
        waypoint.direction = (int)heading;
        waypoint.speed = (float)speed;
        waypoint.satCount = (byte)satelliteCount;
        waypoint.altitude = altitude;
        waypoint.bits = (byte)infoBits;
        return waypoint;
    }
}
