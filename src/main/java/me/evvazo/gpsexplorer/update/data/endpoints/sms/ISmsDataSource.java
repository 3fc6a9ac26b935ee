/*
 * Contract for sending an SMS text to a phone number, as a deferred AsyncWorker call.
 */
package me.evvazo.gpsexplorer.update.data.endpoints.sms;

import me.evvazo.gpsexplorer.update.utils.AsyncWorker;

public interface ISmsDataSource {

    AsyncWorker.Call<Void> sendSms(String text, String phoneNumber);

    AsyncWorker.Call<Void> sendSms(String text, String phoneNumber, String user, String password);

}
