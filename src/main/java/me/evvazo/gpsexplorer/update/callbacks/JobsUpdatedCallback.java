/*
 * Listener with one no-argument method, fired when new job information is available.
 */
package me.evvazo.gpsexplorer.update.callbacks;

public interface JobsUpdatedCallback {
    void onNewJobInformationAvailable();
}
