/*
 * Sends an SMS through the SMS Retrofit repository; the two-argument form supplies the stored
 * account's credentials to the four-argument form, which builds the query and checks the reply.
 */
package me.evvazo.gpsexplorer.update.data.endpoints.sms;

import java.util.HashMap;

import me.evvazo.gpsexplorer.Model.GPSAPIClient;
import me.evvazo.gpsexplorer.update.data.RetrofitRepository;
import me.evvazo.gpsexplorer.update.utils.AsyncWorker;
import me.evvazo.gpsexplorer.update.utils.RetrofitUtil;

public class SmsDataSource implements ISmsDataSource {

    @Override
    public AsyncWorker.Call<Void> sendSms(String text, String phoneNumber) {
        // GPSAPIClient.account is read when this method is called.
        return sendSms(text, phoneNumber, GPSAPIClient.account.user, GPSAPIClient.account.password);
    }

    @Override
    public AsyncWorker.Call<Void> sendSms(String text, String phoneNumber, String user, String password) {
        return AsyncWorker.call(() -> {
            // A false success flag becomes a RuntimeException thrown out of the lambda.
            if (!RetrofitUtil.assertResponse(RetrofitRepository.SMS_RETROFIT_REPOSITORY
                    .sendSms(new HashMap<String, Object>() {
                        {
                            // The map is an anonymous HashMap subclass filled by its instance
                            // initializer.
                            put("module", "sms");
                            put("action", "send");
                            put("user", user);
                            put("pwd", password);
                            put("format", "json");
                            put("nozlib", 1);
                            put("number", phoneNumber);
                            put("text", text);
                        }
                    }).execute()).isSuccess())
                throw new RuntimeException("Unable to send SMS");
            return null;
        });
    }
}
