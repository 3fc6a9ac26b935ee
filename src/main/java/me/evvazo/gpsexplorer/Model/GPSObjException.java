/*
 * Checked exception carrying only a detail message, with no cause.
 */
package me.evvazo.gpsexplorer.Model;

public class GPSObjException extends Exception {
    public GPSObjException(String details) {
        super(details);
    }
}
