/*
 * Holds one vehicle's identity and last reported state as public fields filled by other code. From
 * them it derives whether a position is usable, how fresh the last report is and whether messaging
 * is enabled. Freshness is measured against the phone's clock.
 */
package me.evvazo.gpsexplorer.Model;

import com.google.android.gms.maps.model.LatLng;

import java.util.Date;

// one tracked vehicle: static data from /v1/devices, live data from /v1/positions/live (merged in DeviceManager)
public class GPSDevice {
    public enum GPSActiveStatus {
        GPSActiveStatusGreen,
        GPSActiveStatusYellow,
        GPSActiveStatusRed,
        GPSActiveStatusUnknown
    }

    public int idNum;
    public String name;
    public int order;
    public LatLng coordinates;
    public double speed;
    public int direction;
    public int height;
    public int satCount;
    public long km;
    public int bits;
    public byte bitValue;
    public byte bitMode;
    public byte bitDisplayMode;
    public Date ts;
    public int numMessages;
    public int akku;
    public short status;
    public short digi;
    public String digiText;
    public String telFahrer;
    public String sharedBy;
    public String privatePhone;
    public Date sharedFrom;
    public boolean taxi;
    public boolean engineOn;
    public boolean fahrtenbuchActive;
    public boolean sharedDevice;
    public float zm3f;
    public float zm3d;
    public int sms;

    public GPSDevice() {
    }

    public GPSDevice(int idNum, String name) {
        this.idNum = idNum;
        this.name = name;
    }

    public int getIdNum() {
        return idNum;
    }

    public boolean hasValidLocation() {
        // The point 0,0 counts as no position.
        return coordinates != null && (coordinates.latitude != 0 || coordinates.longitude != 0);
    }

    // by the age of the last position: up to 10 minutes green, up to an hour yellow, older red
    public GPSActiveStatus activeStatus() {
        // A missing or zero timestamp gives Unknown rather than Red.
        if (ts == null || ts.getTime() == 0) {
            return GPSActiveStatus.GPSActiveStatusUnknown;
        }
        // Example: a report 5 minutes old is green, 30 minutes yellow and 2 hours red; both limits
        // are inclusive, and a timestamp in the future also gives green.
        long age = System.currentTimeMillis() - ts.getTime();
        if (age <= 10 * 60 * 1000) {
            return GPSActiveStatus.GPSActiveStatusGreen;
        }
        if (age <= 60 * 60 * 1000) {
            return GPSActiveStatus.GPSActiveStatusYellow;
        }
        return GPSActiveStatus.GPSActiveStatusRed;
    }

    // the device's messenger (the "sms" flag of /v1/devices)
    public boolean messageFeatureEnabled() {
        // Any positive value enables it.
        return sms > 0;
    }
}
