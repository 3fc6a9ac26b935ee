/*
 * Translates text through the Google Cloud Translation v2 endpoint, sending the text, the target
 * language and the instance's API key as multipart text parts, then running replaceChars on the
 * checked response before returning it.
 */
package me.evvazo.gpsexplorer.update.data.endpoints.googletranslate;

import me.evvazo.gpsexplorer.update.data.RetrofitRepository;
import me.evvazo.gpsexplorer.update.data.responses.gcptranslate.GCPTranslateResponse;
import me.evvazo.gpsexplorer.update.utils.AsyncWorker;
import me.evvazo.gpsexplorer.update.utils.RetrofitUtil;

public class GoogleTranslateRemoteDataSource implements IGoogleTranslateDataSource {
    private static final String TAG = "GPSexplorer/GTRDS";
    /**
     * Set once in the constructor and sent with every request as the "key" part.
     */
    private final String apiKey;

    public GoogleTranslateRemoteDataSource(String apiKey) {
        this.apiKey = apiKey;
    }

    @Override
    public AsyncWorker.Call<GCPTranslateResponse> translate(String text, String targetLanguage) {
        return AsyncWorker.call(() -> {
            GCPTranslateResponse response = RetrofitUtil.assertResponse(RetrofitRepository.GOOGLE_TRANSLATE_RETROFIT_DATA_SOURCE.translate(RetrofitUtil.text(text), RetrofitUtil.text(targetLanguage), RetrofitUtil.text(apiKey)).execute());
            response.replaceChars();
            return response;
        });
    }
}
