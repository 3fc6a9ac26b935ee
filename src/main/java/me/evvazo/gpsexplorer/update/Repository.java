/*
 * Creates one instance of each update data source and manager as static fields and exposes them,
 * with a shared Gson, for other code to reach directly. They are all built together when the class
 * is first initialized, in declaration order, so touching any one field constructs every source
 * and manager. If one constructor throws, the class fails to initialize and every later access to
 * it fails as well.
 */
package me.evvazo.gpsexplorer.update;

import com.google.gson.Gson;

import me.evvazo.gpsexplorer.GpsExplorer;
import me.evvazo.gpsexplorer.R;
import me.evvazo.gpsexplorer.update.data.endpoints.accounts.AccountsDataSource;
import me.evvazo.gpsexplorer.update.data.endpoints.accounts.IAccountsDataSource;
import me.evvazo.gpsexplorer.update.data.endpoints.bluetooth.BluetoothDataSource;
import me.evvazo.gpsexplorer.update.data.endpoints.bluetooth.IBluetoothDataSource;
import me.evvazo.gpsexplorer.update.data.endpoints.contacts.ContactsDataSource;
import me.evvazo.gpsexplorer.update.data.endpoints.contacts.IContactsDataSource;
import me.evvazo.gpsexplorer.update.data.endpoints.devices.DevicesDataSource;
import me.evvazo.gpsexplorer.update.data.endpoints.devices.IDevicesDataSource;
import me.evvazo.gpsexplorer.update.data.endpoints.fms.FmsDataSource;
import me.evvazo.gpsexplorer.update.data.endpoints.fms.IFmsDataSource;
import me.evvazo.gpsexplorer.update.data.endpoints.googletranslate.GoogleTranslateRemoteDataSource;
import me.evvazo.gpsexplorer.update.data.endpoints.googletranslate.IGoogleTranslateDataSource;
import me.evvazo.gpsexplorer.update.data.endpoints.gpsaccounts.GpsAccountsDataSource;
import me.evvazo.gpsexplorer.update.data.endpoints.gpsaccounts.IGpsAccountsDataSource;
import me.evvazo.gpsexplorer.update.data.endpoints.job.IJobDataSource;
import me.evvazo.gpsexplorer.update.data.endpoints.job.JobRemoteDataSource;
import me.evvazo.gpsexplorer.update.data.endpoints.message.IMessageDataSource;
import me.evvazo.gpsexplorer.update.data.endpoints.message.MessageRemoteDataSource;
import me.evvazo.gpsexplorer.update.data.endpoints.positions.IPositionsDataSource;
import me.evvazo.gpsexplorer.update.data.endpoints.positions.PositionsDataSource;
import me.evvazo.gpsexplorer.update.manager.IUpdateManager;
import me.evvazo.gpsexplorer.update.manager.UpdateManager;
import me.evvazo.gpsexplorer.update.manager.bluetooth.BluetoothManager;
import me.evvazo.gpsexplorer.update.manager.bluetooth.IBluetoothManager;
import me.evvazo.gpsexplorer.update.manager.contacts.ContactsManager;
import me.evvazo.gpsexplorer.update.manager.contacts.IContactsManager;
import me.evvazo.gpsexplorer.update.manager.devices.DevicesManager;
import me.evvazo.gpsexplorer.update.manager.devices.IDevicesManager;
import me.evvazo.gpsexplorer.update.manager.fms.FmsCacheManager;
import me.evvazo.gpsexplorer.update.manager.fms.IFmsCacheManager;
import me.evvazo.gpsexplorer.update.manager.job.IJobManager;
import me.evvazo.gpsexplorer.update.manager.job.JobManager;

// the data sources and managers of update/, one of each
public class Repository {
    /**
     * A default Gson with no registered adapters, so dates are not routed through DateConverter by
     * this instance.
     */
    public static final Gson GSON = new Gson();

    /**
     * Each field is typed by its interface, so callers see only that contract and not the concrete
     * class behind it.
     */
    public static final IAccountsDataSource ACCOUNTS_DATA_SOURCE = new AccountsDataSource();
    public static final IBluetoothDataSource BLUETOOTH_DATA_SOURCE = new BluetoothDataSource();
    public static final IContactsDataSource CONTACTS_DATA_SOURCE = new ContactsDataSource();
    public static final IDevicesDataSource DEVICES_DATA_SOURCE = new DevicesDataSource();
    public static final IFmsDataSource FMS_DATA_SOURCE = new FmsDataSource();
    /**
     * Reads the API key from string resources through GpsExplorer.getInstance() during class
     * initialization, so the application instance must already be available the first time any
     * field of Repository is used.
     */
    public static final IGoogleTranslateDataSource GOOGLE_TRANSLATE_DATA_SOURCE =
            new GoogleTranslateRemoteDataSource(GpsExplorer.getInstance().getString(R.string.google_translate_api_key));
    public static final IGpsAccountsDataSource GPS_ACCOUNTS_DATA_SOURCE = new GpsAccountsDataSource();
    public static final IJobDataSource JOB_DATA_SOURCE = new JobRemoteDataSource();
    public static final IMessageDataSource MESSAGE_DATA_SOURCE = new MessageRemoteDataSource();
    public static final IPositionsDataSource POSITIONS_DATA_SOURCE = new PositionsDataSource();

    /**
     * Managers are created after every data source above, so a manager constructor that reads one
     * of those fields finds it already assigned.
     */
    public static final IUpdateManager UPDATE_MANAGER = new UpdateManager();
    public static final IBluetoothManager BLUETOOTH_MANAGER = new BluetoothManager();
    public static final IContactsManager CONTACTS_MANAGER = new ContactsManager();
    public static final IDevicesManager DEVICES_MANAGER = new DevicesManager();
    public static final IFmsCacheManager FMS_CACHE_MANAGER = new FmsCacheManager();
    public static final IJobManager JOB_MANAGER = new JobManager();
}
