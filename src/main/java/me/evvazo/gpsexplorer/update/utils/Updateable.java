/*
 * One-method contract for objects that can be told to refresh at once.
 */
package me.evvazo.gpsexplorer.update.utils;

public interface Updateable {
    void updateNow();
}
