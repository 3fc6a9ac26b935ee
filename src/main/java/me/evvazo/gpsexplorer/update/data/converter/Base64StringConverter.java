/*
 * Adapts Base64String values to and from JSON for Gson. Reading wraps the raw JSON string in a
 * Base64String. Writing emits the value returned by getDecoded() as a JSON string primitive.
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

import me.evvazo.gpsexplorer.update.utils.Base64String;

public class Base64StringConverter implements JsonSerializer<Base64String>, JsonDeserializer<Base64String> {
    /**
     * The text of the element is passed to Base64String unchanged. A JSON object makes getAsString
     * throw.
     */
    @Override
    public Base64String deserialize(JsonElement element, Type type, JsonDeserializationContext context) throws JsonParseException {
        return new Base64String(element.getAsString());
    }

    /**
     * The output is not the string that was read in but whatever getDecoded() returns, written as
     * a plain JSON string.
     */
    @Override
    public JsonElement serialize(Base64String string, Type type, JsonSerializationContext context) {
        return new JsonPrimitive(string.getDecoded());
    }
}
