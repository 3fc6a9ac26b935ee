/*
 * Builds PositionHistoryResponse from a ten-element JSON array, mapping indices 0 to 9 in order
 * onto the constructor: an int, a Date, four doubles, two ints, a double and an int.
 */
package me.evvazo.gpsexplorer.update.data.converter.response;

import com.google.gson.JsonArray;
import com.google.gson.JsonDeserializationContext;
import com.google.gson.JsonDeserializer;
import com.google.gson.JsonElement;
import com.google.gson.JsonParseException;

import java.lang.reflect.Type;
import java.util.Date;

import me.evvazo.gpsexplorer.update.data.responses.positions.PositionHistoryResponse;

public class PositionHistoryResponseParser implements JsonDeserializer<PositionHistoryResponse> {
    @Override
    public PositionHistoryResponse deserialize(JsonElement json, Type typeOfT, JsonDeserializationContext context) throws JsonParseException {
        // A non-array element or fewer than ten entries makes this throw, and entries past index 9
        // are ignored.
        JsonArray array = json.getAsJsonArray();
        // Index 1 goes through context.deserialize, so it uses the Date handling of the calling
        // Gson instance. The other indices are read directly as numbers.
        return new PositionHistoryResponse(
                array.get(0).getAsInt(),
                context.deserialize(array.get(1), Date.class),
                array.get(2).getAsDouble(),
                array.get(3).getAsDouble(),
                array.get(4).getAsDouble(),
                array.get(5).getAsDouble(),
                array.get(6).getAsInt(),
                array.get(7).getAsInt(),
                array.get(8).getAsDouble(),
                array.get(9).getAsInt());
    }
}
