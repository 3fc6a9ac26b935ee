/*
 * Wraps a Gson-mapped messenger reply and turns its messages into GPSBaseObj instances for code
 * that works with that type.
 */
package me.evvazo.gpsexplorer.update.data.responses.messenger;

import com.google.gson.annotations.SerializedName;

import lombok.EqualsAndHashCode;
import lombok.ToString;
import me.evvazo.gpsexplorer.Model.GPSBaseObj;

import org.json.JSONException;

@EqualsAndHashCode
@ToString
public class MessengerResponse {
    @SerializedName("success")
    private boolean success;
    @SerializedName("data")
    private MessengerMessage[] data;

    public MessengerResponse(boolean success, MessengerMessage[] data) {
        this.success = success;
        this.data = data;
    }

    public boolean isSuccess() {
        return success;
    }

    public MessengerMessage[] getData() {
        return data;
    }

    public GPSBaseObj[] toGpsBaseObjArray() throws JSONException {
        // A failed reply, or one without a data array, yields an empty array instead of null, so
        // callers can loop over the result without checks.
        if (!(success && data != null)) {
            return new GPSBaseObj[0];
        }


        GPSBaseObj[] returnObjs = new GPSBaseObj[data.length];
        // Result slots follow the message order one to one; if any message throws, no array is
        // returned.
        for (int i = 0; i < data.length; i++) {
            returnObjs[i] = data[i].toGpsBaseObj();
        }
        return returnObjs;
    }
}
