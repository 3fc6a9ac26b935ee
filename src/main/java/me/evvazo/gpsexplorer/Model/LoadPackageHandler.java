/*
 * Callback contract of GPSPackageLoader: progress receives the count of finished packages,
 * completion the result with code 0, and error reports a failed load.
 */
package me.evvazo.gpsexplorer.Model;

public interface LoadPackageHandler {
    void completion(Object data, int err);
    void progress(int progress);

    void error();
}
