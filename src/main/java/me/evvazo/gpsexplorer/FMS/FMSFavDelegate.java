/*
 * Contract for checking, adding and removing favorites by field key.
 */
package me.evvazo.gpsexplorer.FMS;

public interface FMSFavDelegate {
    boolean isKeyInFavorites(String key);
    void removeFavoriteWithKey(String fname);
    void addFavoriteWithKey(String fname);
}
