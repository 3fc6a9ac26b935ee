/*
 * Holds a coordinate, passes it between Android components as a Parcelable of two doubles, and
 * resolves it to an address text on a worker thread; Lombok's @Data adds the accessors, equals,
 * hashCode and toString.
 */
package me.evvazo.gpsexplorer.update.controller.job.senddestination;

import android.content.Context;
import android.os.Parcel;
import android.os.Parcelable;

import com.google.android.gms.maps.model.LatLng;

import lombok.Data;
import me.evvazo.gpsexplorer.Model.CoordinatePlace;
import me.evvazo.gpsexplorer.update.utils.AsyncWorker;

// a station's place: its coordinate, and the address resolved from it
@Data
public class Destination implements Parcelable {

    private LatLng coordinate;

    public Destination(LatLng coordinate) {
        this.coordinate = coordinate;
    }

    /**
     * Reads latitude then longitude, the same order writeToParcel writes them; swapping either
     * side would mix up the axes.
     */
    protected Destination(Parcel in) {
        double latitude = in.readDouble();
        double longitude = in.readDouble();
        coordinate = new LatLng(latitude, longitude);
    }

    // reverse-geocodes off the main thread through CoordinatePlace (Geocoder and PlacemarkCache); the coordinate if none is found
    public AsyncWorker.Call<String> resolveAddress(Context context) {
        // Returns the call unstarted: nothing runs until the caller invokes run() or blockingGet()
        // on it.
        return AsyncWorker.call(() -> {
            CoordinatePlace place = new CoordinatePlace(context);
            place.coordinate = coordinate;
            place.update(place, null); // geocodes the coordinate into formattedAddress
            // Without a formatted address the result is the raw pair, so latitude 52.5 and
            // longitude 13.4 give "52.5, 13.4".
            return place.formattedAddress != null ? place.formattedAddress : coordinate.latitude + ", " + coordinate.longitude;
        });
    }

    public static final Creator<Destination> CREATOR = new Creator<Destination>() {
        @Override
        public Destination createFromParcel(Parcel in) {
            return new Destination(in);
        }

        @Override
        public Destination[] newArray(int size) {
            return new Destination[size];
        }
    };

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // A null coordinate throws NullPointerException here.
        dest.writeDouble(coordinate.latitude);
        dest.writeDouble(coordinate.longitude);
    }
}
