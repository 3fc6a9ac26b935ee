/*
 * Contract for starting and stopping the periodic update cycle.
 */
package me.evvazo.gpsexplorer.update.manager;

public interface IUpdateManager {
    void startUpdating();

    void stopUpdating();
}
