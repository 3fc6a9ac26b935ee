/*
 * Carries one messenger entry as Gson maps it from JSON, with numeric flags as ints and timestamps
 * as raw strings, and exposes read-only getters. toGpsBaseObj copies four of its fields into a
 * GPSBaseObj under that object's short keys and leaves the other fields out.
 */
package me.evvazo.gpsexplorer.update.data.responses.messenger;

import com.google.gson.annotations.SerializedName;

import lombok.EqualsAndHashCode;
import lombok.ToString;
import me.evvazo.gpsexplorer.Model.GPSBaseObj;

import org.json.JSONException;

@EqualsAndHashCode
@ToString
public class MessengerMessage {
    @SerializedName("id")
    private
    String id;
    /**
     * Gson leaves an int field at 0 when its key is missing from the JSON, so 0 in any of these
     * int fields can also mean the key was absent.
     */
    @SerializedName("device_id")
    private
    int deviceId;
    @SerializedName("service_id")
    private
    int serviceId;
    @SerializedName("inout")
    private
    int inOut;
    @SerializedName("data")
    private
    String data;
    @SerializedName("data_language")
    private
    String dataLanguage;
    @SerializedName("translation")
    private
    String translation;
    @SerializedName("translation_language")
    private
    String translationLanguage;
    @SerializedName("writetime")
    private
    String writeTime;
    @SerializedName("readtime")
    private
    String readTime;
    @SerializedName("readtime_device")
    private
    String readTimeDevice;
    @SerializedName("read")
    private
    int read;
    @SerializedName("marked")
    private
    int marked;
    @SerializedName("recycle_bin")
    private
    int recycleBin;

    public MessengerMessage(String id, int deviceId, int serviceId, int inOut, String data, String dataLanguage, String translation, String translationLanguage, String writeTime, String readTime, String readTimeDevice, int read, int marked, int recycleBin) {
        this.id = id;
        this.deviceId = deviceId;
        this.serviceId = serviceId;
        this.inOut = inOut;
        this.data = data;
        this.dataLanguage = dataLanguage;
        this.translation = translation;
        this.translationLanguage = translationLanguage;
        this.writeTime = writeTime;
        this.readTime = readTime;
        this.readTimeDevice = readTimeDevice;
        this.read = read;
        this.marked = marked;
        this.recycleBin = recycleBin;
    }

    public String getId() {
        return id;
    }

    public int getDeviceId() {
        return deviceId;
    }

    public int getServiceId() {
        return serviceId;
    }

    public int getInOut() {
        return inOut;
    }

    public String getData() {
        return data;
    }

    public String getDataLanguage() {
        return dataLanguage;
    }

    public String getTranslation() {
        return translation;
    }

    public String getTranslationLanguage() {
        return translationLanguage;
    }

    public String getWriteTime() {
        return writeTime;
    }

    public String getReadTime() {
        return readTime;
    }

    public String getReadTimeDevice() {
        return readTimeDevice;
    }

    public int getRead() {
        return read;
    }

    public int getMarked() {
        return marked;
    }

    public int getRecycleBin() {
        return recycleBin;
    }

    /**
     * Builds a fresh GPSBaseObj on each call. Any JSONException raised while putting values
     * propagates to the caller, and MessengerResponse lets it abort the whole conversion.
     */
    public GPSBaseObj toGpsBaseObj() throws JSONException {
        GPSBaseObj newBaseObj = new GPSBaseObj();
        newBaseObj.put("id", this.id);
        // The write time is stored unchanged, so ts keeps the server's string format rather than a
        // parsed date.
        newBaseObj.put("ts", this.writeTime);
        newBaseObj.put("daten", this.data);
        // Concatenating with an empty string turns the int into text, so a read flag of 1 is
        // stored as "1" and 0 as "0".
        newBaseObj.put("gel", "" + this.read);
        return newBaseObj;
    }
}
