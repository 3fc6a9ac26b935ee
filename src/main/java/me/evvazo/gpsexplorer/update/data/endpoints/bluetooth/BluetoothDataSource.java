/*
 * Loads Bluetooth tag lists, additional-data identifiers, and the latest additional data. The
 * first two build a module/action query map for the Www data source and turn an absent data field
 * into an empty array instead of null. The third calls the Node data source with an identifier and
 * a normalised MAC list. Every request runs inside AsyncWorker.call, and its Retrofit response
 * passes through RetrofitUtil.assertResponse.
 */
package me.evvazo.gpsexplorer.update.data.endpoints.bluetooth;

import java.util.HashMap;

import me.evvazo.gpsexplorer.update.data.RetrofitRepository;
import me.evvazo.gpsexplorer.update.data.responses.bluetooth.additional.BluetoothAdditionalData;
import me.evvazo.gpsexplorer.update.data.responses.bluetooth.additional.BluetoothAdditionalDataIdentifier;
import me.evvazo.gpsexplorer.update.data.responses.bluetooth.additional.BluetoothListAdditionalDataIdentifierResponse;
import me.evvazo.gpsexplorer.update.data.responses.bluetooth.tags.BluetoothTagModel;
import me.evvazo.gpsexplorer.update.data.responses.bluetooth.tags.ListBluetoothTagsResponse;
import me.evvazo.gpsexplorer.update.utils.ArrayHelper;
import me.evvazo.gpsexplorer.update.utils.AsyncWorker;
import me.evvazo.gpsexplorer.update.utils.RetrofitUtil;

public class BluetoothDataSource implements IBluetoothDataSource {
    @Override
    public AsyncWorker.Call<BluetoothTagModel[]> loadBluetoothTags() {
        return AsyncWorker.call(() -> {
            ListBluetoothTagsResponse res = RetrofitUtil.assertResponse(RetrofitRepository.BLUETOOTH_WWW_RETROFIT_DATA_SOURCE.loadBluetoothTags(new HashMap<String, Object>() {{
                put("module", "bluetooth");
                put("action", "list");
                put("nozlib", 1);
                put("format", "json");
            }}).execute());
            // The tags arrive as a map and only its values are returned. The keys are dropped, and
            // array order follows the map's iteration order.
            if (res.getData() == null) return new BluetoothTagModel[0];
            else return res.getData().values().toArray(new BluetoothTagModel[0]);
        });
    }

    @Override
    public AsyncWorker.Call<BluetoothAdditionalDataIdentifier[]> loadAdditionalIdentifier() {
        return AsyncWorker.call(() -> {
            BluetoothListAdditionalDataIdentifierResponse res = RetrofitUtil.assertResponse(RetrofitRepository.BLUETOOTH_WWW_RETROFIT_DATA_SOURCE.loadBluetoothAdditionalIdentifier(new HashMap<String, Object>() {{
                put("module", "bluetooth");
                put("action", "listadditionaldataidents");
                put("nozlib", 1);
                put("format", "json");
            }}).execute());
            // Unlike the tags, the identifiers already arrive as an array, which is returned as
            // is.
            if (res.getData() == null) return new BluetoothAdditionalDataIdentifier[0];
            else return res.getData();
        });
    }

    /**
     * Example: the MACs 'aa:bb:cc:dd:ee:ff' and '11:22:33:44:55:66' become the query value
     * 'AABBCCDDEEFF,112233445566'. nometa is always sent as 1.
     */
    @Override
    public AsyncWorker.Call<BluetoothAdditionalData[]> loadAdditionalData(int identifier, String... macs) {
        // MAC addresses are sent comma-separated, without colons and in upper case
        return AsyncWorker.call(() -> RetrofitUtil.assertResponse(RetrofitRepository.BLUETOOTH_NODE_RETROFIT_DATA_SOURCE.loadAdditionalData(identifier, ArrayHelper.join(macs, ",").replace(":", "").toUpperCase(), 1).execute()));
    }
}
