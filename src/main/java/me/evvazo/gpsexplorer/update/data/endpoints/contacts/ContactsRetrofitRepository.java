/*
 * Declares the Retrofit request for the contact list: a GET on the base URL with four query
 * parameters, whose body is decoded as an array of Contact.
 */
package me.evvazo.gpsexplorer.update.data.endpoints.contacts;

import me.evvazo.gpsexplorer.update.data.responses.contacts.Contact;

import retrofit2.Call;
import retrofit2.http.GET;
import retrofit2.http.Query;

public interface ContactsRetrofitRepository {
    @GET(".")
    Call<Contact[]> listContacts(@Query("module") String module,
                                 @Query("action") String action,
                                 @Query("format") String format,
                                 @Query("nozlib") String nozlib);
}
