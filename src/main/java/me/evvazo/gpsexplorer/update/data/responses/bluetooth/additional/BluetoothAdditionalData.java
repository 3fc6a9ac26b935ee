/*
 * Value object pairing a timestamped float value with an identifier, a device id and a MAC
 * address; it has no Gson names, so it is built through its constructor.
 */
package me.evvazo.gpsexplorer.update.data.responses.bluetooth.additional;

import java.util.Date;

import lombok.Data;

@Data
public class BluetoothAdditionalData {

    private int identifier;

    private Date timestamp;

    private float value;

    private int deviceId;

    private String macAddress;

    /**
     * Stores all five arguments as given; the Date is kept by reference, so later changes to the
     * caller's Date show here.
     */
    public BluetoothAdditionalData(int identifier, Date timestamp, float value, int deviceId, String macAddress) {
        this.identifier = identifier;
        this.timestamp = timestamp;
        this.value = value;
        this.deviceId = deviceId;
        this.macAddress = macAddress;
    }
}
