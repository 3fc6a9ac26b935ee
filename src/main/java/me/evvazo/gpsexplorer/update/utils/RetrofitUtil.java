/*
 * Unwraps Retrofit responses and builds plain-text request parts.
 */
package me.evvazo.gpsexplorer.update.utils;

import java.io.IOException;

import okhttp3.MediaType;
import okhttp3.RequestBody;

import retrofit2.Response;

public class RetrofitUtil {
    public static <T> T assertResponse(Response<T> response) throws IOException {
        if (!response.isSuccessful()) {
            // A non-2xx status becomes an IOException carrying the code and the error body text;
            // string() consumes that body.
            throw new IOException("HTTP " + response.code() + " " + (response.errorBody() == null ? "" : response.errorBody().string()));
        }
        // A successful response may still carry a null body.
        return response.body();
    }

    public static RequestBody text(String value) {
        // A null value becomes an empty text part.
        return RequestBody.create(MediaType.parse("text/plain"), value == null ? "" : value);
    }
}
