/*
 * Retrofit declaration of the multipart POST to language/translate/v2; each argument becomes a
 * form part named q, target or key, and the JSON reply decodes into GCPTranslateResponse.
 */
package me.evvazo.gpsexplorer.update.data.endpoints.googletranslate;

import me.evvazo.gpsexplorer.update.data.responses.gcptranslate.GCPTranslateResponse;

import okhttp3.RequestBody;

import retrofit2.Call;
import retrofit2.http.Multipart;
import retrofit2.http.POST;
import retrofit2.http.Part;

public interface GoogleTranslateRetrofitDataSource {
    @Multipart
    @POST("language/translate/v2")
    Call<GCPTranslateResponse> translate(@Part("q") RequestBody q,
                                         @Part("target") RequestBody target,
                                         @Part("key") RequestBody key);
}
