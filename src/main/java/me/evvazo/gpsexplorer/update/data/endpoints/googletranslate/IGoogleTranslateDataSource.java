/*
 * Contract for translating one text into a target language asynchronously;
 * GoogleTranslateRemoteDataSource supplies the API key itself.
 */
package me.evvazo.gpsexplorer.update.data.endpoints.googletranslate;

import me.evvazo.gpsexplorer.update.data.responses.gcptranslate.GCPTranslateResponse;
import me.evvazo.gpsexplorer.update.utils.AsyncWorker;

public interface IGoogleTranslateDataSource {
    AsyncWorker.Call<GCPTranslateResponse> translate(String text, String targetLanguage);
}
