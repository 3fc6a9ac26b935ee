/*
 * Describes one trip segment of a device's package list, with clock-time bounds, odometer
 * readings, distance and status, and derives its duration as text. Times are "H:M:S" strings
 * converted to seconds since midnight.
 */
package me.evvazo.gpsexplorer.Model;

public class GPSPackageInfo extends GPSBaseObj {
    private static final String LOG_TAG = "GPSPackageInfo";

    public int packageNumber;
    public String fromTime;
    public String toTime;
    public int fromKM;
    public int toKM;
    public int distance;
    public int status;
    public GPSPackageList list;

    /**
     * For example, "01:02:03" gives 3600 + 120 + 3 = 3723; a string without exactly three parts
     * gives 0, and a non-numeric part throws NumberFormatException.
     */
    public long startTime() {
        String[] timeComponents = fromTime.split(":");
        if (timeComponents.length == 3) {
            return Integer.valueOf(timeComponents[0]) * 3600 + Integer.valueOf(timeComponents[1]) * 60 + Integer.valueOf(timeComponents[2]);
        } else {
            return 0;
        }
    }

    public long endTime() {
        String[] timeComponents = toTime.split(":");
        if (timeComponents.length == 3) {
            return Integer.valueOf(timeComponents[0]) * 3600 + Integer.valueOf(timeComponents[1]) * 60 + Integer.valueOf(timeComponents[2]);
        } else {
            return 0;
        }
    }

    /**
     * For example, 125 seconds gives "2min 5s", 120 gives "2min" and 0 gives "0s". A negative
     * duration, as when toTime is earlier than fromTime, matches no earlier branch and prints raw
     * seconds, so -30 gives "-30".
     */
    public String durationString() {
        long duration = endTime() - startTime();
        long minutes = duration / 60;
        long seconds = duration % 60;
        if (minutes > 0 && seconds > 0) {
            return String.format("%dmin %ds", minutes, seconds);
        } else if (seconds > 0){
            return String.format("%ds", seconds);
        } else if (minutes > 0) {
            return String.format("%dmin", minutes);
        } else if (seconds == 0 && minutes == 0) {
            return "0s";
        } else {
            return String.format("%s", duration);
        }
    }

    String description() {
        return String.format("<GPSPackageInfo %s-%s>", fromTime, toTime);
    }

    @Override
    public String toString() {
        return "GPSPackageInfo{" +
                "packageNumber=" + packageNumber +
                ", fromTime='" + fromTime + '\'' +
                ", toTime='" + toTime + '\'' +
                ", fromKM=" + fromKM +
                ", toKM=" + toKM +
                ", distance=" + distance +
                ", status=" + status +
                ", list=" + list +
                '}';
    }
}
