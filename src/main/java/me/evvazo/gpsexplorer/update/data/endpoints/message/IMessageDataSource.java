/*
 * Declares the messaging operations: reading a device's messages, optionally paged by a before
 * marker, and sending one message to a set of devices with optional language and source text.
 */
package me.evvazo.gpsexplorer.update.data.endpoints.message;

import java.util.Set;

import me.evvazo.gpsexplorer.update.data.responses.messenger.MessengerResponse;
import me.evvazo.gpsexplorer.update.utils.AsyncWorker;

public interface IMessageDataSource {

    AsyncWorker.Call<MessengerResponse> getMessages(int deviceId, boolean inOut, int count, String before);

    AsyncWorker.Call<Void> sendMessage(String message, Set<Integer> deviceIds, String language, String sourceMessage, String sourceLanguage);

}
