/*
 * Contract for the FMS cache: loading live values, the field catalogue and favorites, plus lookups
 * over the cached data, with periodic refresh through `Updateable`.
 */
package me.evvazo.gpsexplorer.update.manager.fms;

import java.util.Collection;

import me.evvazo.gpsexplorer.update.data.responses.fms.fields.FmsFieldResponse;
import me.evvazo.gpsexplorer.update.data.responses.fms.getlive.FmsValue;
import me.evvazo.gpsexplorer.update.utils.Updateable;

public interface IFmsCacheManager extends Updateable {

    void loadFmsValues();

    void loadFmsFields();

    void loadFmsFavorites();

    void setAdditionalFieldsToLoad(Collection<String> fields);

    FmsValue getFmsValue(int deviceId, String field);

    FmsFieldResponse getField(String name);

    Collection<FmsFieldResponse> getAllFields();

    boolean isFavorite(String fmsField);


}
