/*
 * Fetches the contact list by running the contacts list query through the shared Retrofit client
 * and checking the executed response with RetrofitUtil.assertResponse.
 */
package me.evvazo.gpsexplorer.update.data.endpoints.contacts;

import me.evvazo.gpsexplorer.update.data.RetrofitRepository;
import me.evvazo.gpsexplorer.update.data.responses.contacts.Contact;
import me.evvazo.gpsexplorer.update.utils.AsyncWorker;
import me.evvazo.gpsexplorer.update.utils.RetrofitUtil;

public class ContactsDataSource implements IContactsDataSource {
    @Override
    public AsyncWorker.Call<Contact[]> listContacts() {
        // The blocking execute() sits inside the lambda given to AsyncWorker.call, and the fixed
        // arguments fill module, action, format and nozlib in that order.
        return AsyncWorker.call(() -> RetrofitUtil.assertResponse(RetrofitRepository.CONTACTS_RETROFIT_DATA_SOURCE.listContacts("contacts", "list", "json", "1").execute()));
    }
}
