/*
 * Converts a Retrofit response body into T by reading it fully into a string, logging that string
 * at debug level, and then parsing it with the Gson adapter.
 */
package me.evvazo.gpsexplorer.update.utils.debug;

import android.util.Log;

import com.google.gson.Gson;
import com.google.gson.TypeAdapter;
import com.google.gson.stream.JsonReader;

import java.io.IOException;
import java.io.StringReader;

import okhttp3.ResponseBody;

import retrofit2.Converter;

public class DebugGsonResponseBodyConverter<T> implements Converter<ResponseBody, T> {
    private static final String TAG = "GPSexplorer/DGRBC";
    private final Gson gson;
    private final TypeAdapter<T> adapter;

    DebugGsonResponseBodyConverter(Gson gson, TypeAdapter<T> adapter) {
        this.gson = gson;
        this.adapter = adapter;
    }

    @Override public T convert(ResponseBody value) throws IOException {
        // the body can only be read once, so parse from the logged copy
        String json = value.string();
        Log.d(TAG, "convert: " + json);
        // newJsonReader applies the Gson instance's reader settings, such as leniency, to this
        // parse.
        JsonReader jsonReader = gson.newJsonReader(new StringReader(json));
        try {
            return adapter.read(jsonReader);
        } finally {
            // Closing in finally releases the body even when the adapter throws on malformed JSON.
            value.close();
        }
    }
}
