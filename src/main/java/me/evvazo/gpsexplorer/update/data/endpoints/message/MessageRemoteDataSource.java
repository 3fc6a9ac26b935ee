/*
 * Implements messaging with two HTTP stacks: reading runs a Retrofit GET on the worker, while
 * sending builds form parameters for the app's callback-based HTTP client. sendMessage posts that
 * request to the main looper and parks the worker on a Lock until onSuccess or onFailure releases
 * it. This turns the callback into a blocking result inside the AsyncWorker call.
 */
package me.evvazo.gpsexplorer.update.data.endpoints.message;

import android.os.Handler;
import android.os.Looper;

import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.RequestParams;

import cz.msebera.android.httpclient.Header;

import java.util.Set;

import me.evvazo.gpsexplorer.Controller.BaseActionController;
import me.evvazo.gpsexplorer.Model.GPSAPIClient;
import me.evvazo.gpsexplorer.update.data.RetrofitRepository;
import me.evvazo.gpsexplorer.update.data.responses.messenger.MessengerResponse;
import me.evvazo.gpsexplorer.update.utils.ArrayHelper;
import me.evvazo.gpsexplorer.update.utils.AsyncWorker;
import me.evvazo.gpsexplorer.update.utils.Lock;
import me.evvazo.gpsexplorer.update.utils.RetrofitUtil;

public class MessageRemoteDataSource implements IMessageDataSource {

    @Override
    public AsyncWorker.Call<Void> sendMessage(String message, Set<Integer> deviceIds, String language, String sourceMessage, String sourceLanguage) {
        return AsyncWorker.call(() -> {
            // normalize all line endings to \r\n
            String normalizedMessage = message.replace("\r\n", "\u220F").replace("\n", "\u220F").replace("\r", "\u220F").replace("\u220F", "\r\n");

            // Created before the request so that both callbacks can release it; lock.get() below
            // waits until done or error is called.
            Lock<Void> lock = new Lock<>();

            RequestParams requestParams = new RequestParams();
            requestParams.put("module", "messenger");
            requestParams.put("action", "set");
            requestParams.put("message", normalizedMessage);

            // deviceid is sent only for a non-empty set, joined with commas, so ids 3 and 7 give
            // "3,7" in the Set's iteration order.
            if (deviceIds != null && deviceIds.size() > 0)
                requestParams.put("deviceid", ArrayHelper.join(deviceIds, ","));
            // Optional fields are left out of the form entirely when null.
            if (language != null)
                requestParams.put("language", language);
            if (sourceMessage != null)
                requestParams.put("sourceMessage", sourceMessage);
            if (sourceLanguage != null)
                requestParams.put("sourceLanguage", sourceLanguage);

            // The request is started from the main thread, and its callbacks complete the Lock
            // that this worker thread is waiting on.
            new Handler(Looper.getMainLooper()).post(() ->
                    BaseActionController.getHttpClient().apiCallWithParameters(requestParams, "POST", GPSAPIClient.server("https://api.example"),
                            new AsyncHttpResponseHandler() {
                                @Override
                                public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
                                    lock.done(null);
                                }

                                @Override
                                public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error) {
                                    // Hands the failure to the lock so that the waiting worker
                                    // sees an error rather than a result.
                                    lock.error(error);
                                }
                            })
            );

            // block until the request on the main thread has finished
            lock.get();
            return null;
        });
    }

    @Override
    public AsyncWorker.Call<MessengerResponse> getMessages(int deviceId, boolean inOut, int count, String before) {
        // inOut is sent as 1 or 0. When before is null, both the before flag and id are null, so
        // Retrofit omits them; otherwise before=1 is sent with id set to the given value.
        return AsyncWorker.call(() -> RetrofitUtil.assertResponse(
                RetrofitRepository.MESSAGE_RETROFIT_DATA_SOURCE.getMessages(
                        "messenger", "list", deviceId, 1, inOut ? 1 : 0,
                        count,
                        "json",
                        before == null ? null : 1,
                        before
                ).execute()
        ));
    }
}
