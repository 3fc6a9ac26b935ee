/*
 * Caches contacts indexed by driver card number and resolves the contact driving a given device.
 * cacheContacts loads the contacts asynchronously and then publishes the card map.
 * getContactForDeviceId reads the device's live driver id, trims it to a card number and looks it
 * up in that map. A lookup that runs before the map exists registers a monitor in notify and waits
 * up to 30 seconds for cacheContacts to publish a map, which is empty on failure.
 */
package me.evvazo.gpsexplorer.update.manager.contacts;

import java.text.SimpleDateFormat;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

import me.evvazo.gpsexplorer.update.Repository;
import me.evvazo.gpsexplorer.update.data.responses.contacts.Contact;
import me.evvazo.gpsexplorer.update.data.responses.fms.getlive.FmsGetLiveResponse;
import me.evvazo.gpsexplorer.update.data.responses.fms.getlive.FmsValue;
import me.evvazo.gpsexplorer.update.utils.AsyncWorker;
import me.evvazo.gpsexplorer.update.utils.debug.Logger;

public class ContactsManager implements IContactsManager {
    /**
     * Parses FMS timestamp strings into a contact's last-update date.
     */
    private static final SimpleDateFormat dateFormatter = new SimpleDateFormat("yyy-MM-dd HH:mm:ss", Locale.GERMANY);

    private Contact[] contacts;
    /**
     * Null means not loaded yet; volatile lets a lookup thread see the map published by the
     * callback thread.
     */
    private volatile Map<String, Contact> driverCardToContact;
    /**
     * Copy-on-write lets lookups add waiters while the callback iterates and clears the list.
     */
    private List<Object> notify = new CopyOnWriteArrayList<>();

    @Override
    public void cacheContacts() {
        Repository.CONTACTS_DATA_SOURCE.listContacts()
                .success(res -> {
                    // filled before it is published, so a lookup never reads a half-filled map
                    Map<String, Contact> cards = new HashMap<>();
                    try {
                        contacts = res;
                        for (Contact contact : contacts) {
                            // Contacts without a card are not indexed; with duplicate cards, the
                            // later contact wins.
                            if (contact.getDriverCard() == null || contact.getDriverCard().isEmpty()) {
                                continue;
                            }
                            cards.put(contact.getDriverCard(), contact);
                        }
                    } finally {
                        // Publishing in finally means waiters are woken even if the loop throws,
                        // with whatever was filled so far.
                        driverCardToContact = cards;
                        for (Object o : notify) {
                            //noinspection SynchronizationOnLocalVariableOrMethodParameter
                            synchronized (o) {
                                // notifyAll requires holding o's lock, hence the synchronized
                                // block.
                                o.notifyAll();
                            }
                        }
                        notify.clear();
                    }
                })
                .fail(err -> {
                    Logger.e(err, "Error while caching contacts");
                    // An empty map lets lookups return null at once instead of waiting.
                    driverCardToContact = new HashMap<>();
                    for (Object o : notify) {
                        //noinspection SynchronizationOnLocalVariableOrMethodParameter
                        synchronized (o) {
                            o.notifyAll();
                        }
                    }
                    notify.clear();
                })
                .run();
    }

    @Override
    public AsyncWorker.Call<GetContactResponseModel> getContactForDeviceId(String deviceId) {
        return AsyncWorker.call(() -> {
            // blockingGet holds this worker thread until the live driverid_1 value for the device
            // arrives.
            FmsGetLiveResponse fmsResult = Repository.FMS_DATA_SOURCE.getLive("1", "driverid_1", deviceId).blockingGet();
            if (fmsResult == null) {
                return null;
            }
            if (fmsResult.getDevices() == null) {
                return null;
            }
            Map<String, FmsValue> fmsValues = fmsResult.getDevices().get(deviceId);
            if (fmsValues == null) {
                return null;
            }
            FmsValue fmsValue = fmsValues.get("driverid_1");
            if (fmsValue == null) {
                return null;
            }

            // Keep only the last 16 characters as the driver card number
            String driverCard = fmsValue.getValue();
            // A 20-character value keeps its last 16 characters; shorter values are used whole.
            if (driverCard.length() >= 16) {
                driverCard = driverCard.substring(driverCard.length() - 16);
            }

            if (driverCardToContact == null) {
                // The lock is taken before listing the waiter, so the publisher's notifyAll, which
                // needs the same lock, cannot run until wait has released it.
                Object o = new Object();
                //noinspection SynchronizationOnLocalVariableOrMethodParameter
                synchronized (o) {
                    notify.add(o);
                    // the contacts may have arrived since the check above, before this waiter was listed
                    if (driverCardToContact == null) {
                        o.wait(30000);
                    }
                }
            }
            // Reached after a notify, a timeout or an early wakeup, so the map is checked again.
            if (driverCardToContact == null) {
                return null;
            }

            Contact contact = driverCardToContact.get(driverCard);
            if (contact == null) {
                return null;
            }

            // Set last update of contact from the FMS value timestamp
            String date = fmsValue.getTimestamp();
            if (date != null) {
                try {
                    // Sets the date on the cached contact object itself, so later lookups see it
                    // too.
                    contact.setLastUpdate(dateFormatter.parse(date));
                } catch (Exception e) {
                    // On a parse error the previous last-update value is kept.
                    Logger.d("Error parsing date", date);
                }
            }

            return new GetContactResponseModel(contact, fmsValue);
        });
    }
}
