/*
 * Supplies Retrofit with Gson-backed converters in both directions. For each requested type it
 * looks up a Gson TypeAdapter and wraps it in a debug response or request body converter, so
 * response bodies pass through the logging converter before they are parsed. The Gson instance is
 * fixed at creation and shared by every converter it hands out.
 */
package me.evvazo.gpsexplorer.update.utils.debug;

import com.google.gson.Gson;
import com.google.gson.TypeAdapter;
import com.google.gson.reflect.TypeToken;

import java.lang.annotation.Annotation;
import java.lang.reflect.Type;

import okhttp3.RequestBody;
import okhttp3.ResponseBody;

import retrofit2.Converter;
import retrofit2.Retrofit;

public class DebugGsonConverterFactory extends Converter.Factory {

    /**
     * Create an instance using a default {@link Gson} instance for conversion.
     */
    public static DebugGsonConverterFactory create() {
        return create(new Gson());
    }

    /**
     * Create an instance using {@code gson} for conversion.
     */
    public static DebugGsonConverterFactory create(Gson gson) {
        // A null Gson is rejected here, so the failure shows up at setup rather than on the first
        // request.
        if (gson == null) throw new NullPointerException("gson == null");
        return new DebugGsonConverterFactory(gson);
    }

    private final Gson gson;
    private DebugGsonConverterFactory(Gson gson) {
        this.gson = gson;
    }

    @Override
    public Converter<ResponseBody, ?> responseBodyConverter(Type type, Annotation[] annotations,
                                                            Retrofit retrofit) {
        // return a custom version of the GsonResponseBodyConverter
        TypeAdapter<?> adapter = gson.getAdapter(TypeToken.get(type));
        return new DebugGsonResponseBodyConverter<>(gson, adapter);
    }

    @Override
    public Converter<?, RequestBody> requestBodyConverter(Type type,
                                                          Annotation[] parameterAnnotations, Annotation[] methodAnnotations, Retrofit retrofit) {
        // Adapters come from the stored gson, so any type adapters registered on a caller-supplied
        // Gson also apply to request bodies.
        TypeAdapter<?> adapter = gson.getAdapter(TypeToken.get(type));
        return new DebugGsonRequestBodyConverter<>(gson, adapter);
    }
}
