/*
 * Lets Gson read and write Date fields in the node API text form through NodeApiUtil; a JSON null,
 * or text that does not parse, becomes a null Date instead of an exception.
 */
package me.evvazo.gpsexplorer.update.data.converter;

import com.google.gson.JsonDeserializationContext;
import com.google.gson.JsonDeserializer;
import com.google.gson.JsonElement;
import com.google.gson.JsonParseException;
import com.google.gson.JsonPrimitive;
import com.google.gson.JsonSerializationContext;
import com.google.gson.JsonSerializer;

import java.lang.reflect.Type;
import java.util.Date;

import me.evvazo.gpsexplorer.update.utils.NodeApiUtil;

public class DateConverter implements JsonSerializer<Date>, JsonDeserializer<Date> {
    @Override
    public Date deserialize(JsonElement element, Type type, JsonDeserializationContext context) throws JsonParseException {
        return element.isJsonNull() ? null : NodeApiUtil.parseDateSafe(element.getAsString());
    }

    @Override
    public JsonElement serialize(Date date, Type type, JsonSerializationContext context) {
        // dateFormat() builds a fresh formatter on each call, since SimpleDateFormat is not safe
        // to share between threads.
        return new JsonPrimitive(NodeApiUtil.dateFormat().format(date));
    }
}
