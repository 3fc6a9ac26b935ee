/*
 * Builds BluetoothAdditionalData from a compact JSON array rather than an object, reading each
 * field by position: an int, a date string, a float, another int and a string, in that order.
 */
package me.evvazo.gpsexplorer.update.data.converter.response;

import com.google.gson.JsonArray;
import com.google.gson.JsonDeserializationContext;
import com.google.gson.JsonDeserializer;
import com.google.gson.JsonElement;
import com.google.gson.JsonParseException;

import java.lang.reflect.Type;

import me.evvazo.gpsexplorer.update.data.responses.bluetooth.additional.BluetoothAdditionalData;
import me.evvazo.gpsexplorer.update.utils.NodeApiUtil;

public class BluetoothAdditionalDataParser implements JsonDeserializer<BluetoothAdditionalData> {
    @Override
    public BluetoothAdditionalData deserialize(JsonElement json,
                                               Type typeOfT,
                                               JsonDeserializationContext context) throws JsonParseException {
        // getAsJsonArray throws IllegalStateException for a non-array element. An array with fewer
        // than five entries makes get throw IndexOutOfBoundsException, and extra trailing entries
        // are ignored.
        JsonArray array = json.getAsJsonArray();
        // The date at index 1 goes through NodeApiUtil.parseDateSafe and not through the Gson
        // context, so no Date adapter registered with Gson applies to it.
        return new BluetoothAdditionalData(array.get(0).getAsInt(),
                NodeApiUtil.parseDateSafe(array.get(1).getAsString()),
                array.get(2).getAsFloat(),
                array.get(3).getAsInt(),
                array.get(4).getAsString());
    }
}
