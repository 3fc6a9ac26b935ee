/*
 * Contract for loading contacts, implemented by ContactsDataSource; the AsyncWorker call yields a
 * Contact array.
 */
package me.evvazo.gpsexplorer.update.data.endpoints.contacts;

import me.evvazo.gpsexplorer.update.data.responses.contacts.Contact;
import me.evvazo.gpsexplorer.update.utils.AsyncWorker;

public interface IContactsDataSource {
    AsyncWorker.Call<Contact[]> listContacts();
}
