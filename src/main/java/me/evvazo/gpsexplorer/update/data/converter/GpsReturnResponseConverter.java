/*
 * Turns plain-text HTTP bodies into GpsReturnResponse objects for Retrofit. The factory offers a
 * converter only when the declared response type is GpsReturnResponse. That converter reads the
 * whole body as a string and hands it to deserialize, which splits it into a key-value map for the
 * GpsReturnResponse constructor.
 */
package me.evvazo.gpsexplorer.update.data.converter;

import java.lang.annotation.Annotation;
import java.lang.reflect.Type;
import java.util.HashMap;
import java.util.Map;

import me.evvazo.gpsexplorer.update.data.responses.GpsReturnResponse;

import okhttp3.ResponseBody;

import retrofit2.Converter;
import retrofit2.Retrofit;

public class GpsReturnResponseConverter extends Converter.Factory {
    // Parses a body of "key:=value" entries separated by ';'.
    private GpsReturnResponse deserialize(String input) {
        // Only the first ':=' in an entry separates key from value, entries without one are
        // dropped, and a repeated key keeps its last value. For example 'a:=1;b:=x:=y;c;a:=2'
        // gives a=2 and b=x:=y, and an empty body gives an empty map.
        String[] lines = input.split(";");
        Map<String, String> params = new HashMap<>();
        for (String line : lines) {
            String[] parts = line.split(":=", 2);
            if (parts.length == 2) {
                params.put(parts[0], parts[1]);
            }
        }
        return new GpsReturnResponse(params);
    }

    @Override
    public Converter<ResponseBody, GpsReturnResponse> responseBodyConverter(Type type,
                                                                            Annotation[] annotations,
                                                                            Retrofit retrofit) {
        // Returning null tells Retrofit this factory cannot handle the type, so Retrofit moves on
        // to the next registered converter factory.
        if (getRawType(type) != GpsReturnResponse.class) return null;
        return (ResponseBody body) -> {
            // body.string() reads the entire body into memory, and an IOException from it
            // propagates out of the converter.
            return deserialize(body.string());
        };
    }
}
