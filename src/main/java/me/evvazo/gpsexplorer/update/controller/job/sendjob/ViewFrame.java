/*
 * A Parcelable height and width pair. The parcel constructor reads height and then width, the same
 * order writeToParcel writes them, and Lombok @Data adds accessors, equality and toString.
 */
package me.evvazo.gpsexplorer.update.controller.job.sendjob;

import android.os.Parcel;
import android.os.Parcelable;

import lombok.Data;

@Data
public class ViewFrame implements Parcelable {

    private int height, width;

    public ViewFrame(int height, int width) {
        this.height = height;
        this.width = width;
    }

    /**
     * Must stay in step with writeToParcel: swapping these reads would swap the dimensions.
     */
    protected ViewFrame(Parcel in) {
        height = in.readInt();
        width = in.readInt();
    }

    public static final Creator<ViewFrame> CREATOR = new Creator<ViewFrame>() {
        @Override
        public ViewFrame createFromParcel(Parcel in) {
            return new ViewFrame(in);
        }

        @Override
        public ViewFrame[] newArray(int size) {
            return new ViewFrame[size];
        }
    };

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(height);
        dest.writeInt(width);
    }
}
