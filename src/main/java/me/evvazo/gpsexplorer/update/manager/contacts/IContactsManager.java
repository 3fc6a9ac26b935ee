/*
 * Contract for caching contacts and resolving a device's current driver contact together with the
 * FMS value it came from.
 */
package me.evvazo.gpsexplorer.update.manager.contacts;

import lombok.Data;
import me.evvazo.gpsexplorer.update.data.responses.contacts.Contact;
import me.evvazo.gpsexplorer.update.data.responses.fms.getlive.FmsValue;
import me.evvazo.gpsexplorer.update.utils.AsyncWorker;

public interface IContactsManager {
    void cacheContacts();

    AsyncWorker.Call<GetContactResponseModel> getContactForDeviceId(String deviceId);

    /**
     * With final fields, Lombok generates a two-argument constructor plus getters, equals and
     * hashCode.
     */
    @Data
    class GetContactResponseModel {
        private final Contact contact;
        private final FmsValue fmsValue;
    }
}
