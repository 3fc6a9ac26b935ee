/*
 * Serializes a Retrofit request body to JSON with the given TypeAdapter, logs the whole JSON at
 * debug level under TAG, and sends it as a UTF-8 JSON body. The constructor is package-private, so
 * only code in this package can create it.
 */
package me.evvazo.gpsexplorer.update.utils.debug;

import android.util.Log;

import com.google.gson.Gson;
import com.google.gson.TypeAdapter;

import java.io.IOException;

import okhttp3.MediaType;
import okhttp3.RequestBody;

import retrofit2.Converter;

public class DebugGsonRequestBodyConverter<T> implements Converter<T, RequestBody> {
    private static final String TAG = "GPSexplorer/DGRqBC";
    private static final MediaType MEDIA_TYPE = MediaType.parse("application/json; charset=UTF-8");
    private final Gson gson;
    private final TypeAdapter<T> adapter;

    DebugGsonRequestBodyConverter(Gson gson, TypeAdapter<T> adapter) {
        this.gson = gson;
        this.adapter = adapter;
    }

    @Override public RequestBody convert(T value) throws IOException {
        String json = adapter.toJson(value);
        Log.d(TAG, "convert: " + json);
        return RequestBody.create(MEDIA_TYPE, json);
    }
}
