/*
 * Collects the package infos of one device and request, and totals their distance and duration.
 */
package me.evvazo.gpsexplorer.Model;

import java.util.ArrayList;
import java.util.Date;

public class GPSPackageList extends GPSBaseObjArray {
    private static final String LOG_TAG = "GPSPackageList";

    public int deviceId;
    public int packageID;
    /**
     * Starts empty; clear() empties it but leaves the other fields as they are.
     */
    public ArrayList<GPSPackageInfo> packageInfos = new ArrayList<GPSPackageInfo>();
    public Date requestedTimestamp;

    public void clear() {
        packageInfos.clear();
    }

    /**
     * Sums the integer distances of all infos; an empty list gives 0.
     */
    public double totalDistance() {
        double distance = 0;
        for(GPSPackageInfo packageInfo: packageInfos) {
            distance += packageInfo.distance;
        }
        return distance;
    }

    /**
     * Adds each info's end minus start in seconds, so an info whose end lies before its start
     * lowers the total.
     */
    public long totalDuration() {
        long duration = 0;
        for(GPSPackageInfo packageInfo: packageInfos) {
            duration += packageInfo.endTime() - packageInfo.startTime();
        }
        return duration;
    }

    /**
     * For example, 3725 s gives "1h 02min " with the seconds dropped and a trailing space, 65 s
     * gives "1min 05s", and 7 s gives "7s".
     */
    public String totalDurationFormatted() {
        long durationTotal = totalDuration();

        int seconds = (int) (durationTotal % 60);
        int durationMinutes = (int)(durationTotal / 60);
        int durationHours = durationMinutes / 60;
        int minutes = durationMinutes % 60;
        StringBuilder sb = new StringBuilder();

        if (durationHours > 0) {
            sb.append(durationHours);
            sb.append("h ");
            if (minutes < 10) {
                sb.append("0");
            }
            sb.append(minutes);
            sb.append("min ");
        } else if (minutes > 0) {
            sb.append(minutes);
            sb.append("min ");
            if (seconds < 10) {
                sb.append("0");
            }
            sb.append(seconds);
            sb.append("s");
        } else {
            sb.append(seconds);
            sb.append("s");
        }

        return sb.toString();
    }

    String description() {
        return String.format("<GPSPackageList ID=%d, %d packets>", packageID, packageInfos.size());
    }

}
