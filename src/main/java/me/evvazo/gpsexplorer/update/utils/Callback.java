/*
 * Single-method callback that receives one value of type T through result.
 */
package me.evvazo.gpsexplorer.update.utils;

public interface Callback<T> {
    void result(T value);
}
