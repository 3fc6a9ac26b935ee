/*
 * Holds one stop of a job: a destination, a message for the driver, an optional custom name, an
 * optional deadline, an optional JPEG image kept as bytes, and an optional frame size. It moves
 * between Android components as a Parcelable. The parcel constructor reads fields in exactly the
 * order writeToParcel writes them. A 1/0 byte before each optional value marks whether that value
 * follows. Lombok @Data supplies getters, setters, equals, hashCode and toString.
 */
package me.evvazo.gpsexplorer.update.controller.job.sendjob;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Parcel;
import android.os.Parcelable;

import androidx.annotation.Nullable;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.Arrays;
import java.util.Date;
import java.util.zip.GZIPInputStream;
import java.util.zip.GZIPOutputStream;

import lombok.Data;
import me.evvazo.gpsexplorer.R;
import me.evvazo.gpsexplorer.update.controller.job.senddestination.Destination;
import me.evvazo.gpsexplorer.update.utils.debug.Logger;

@Data
public class Station implements Parcelable {

    private Destination address;

    private String messageToDriver;

    private String stationName;

    private Date completeUntil;

    private boolean nameWasChanged;

    /**
     * True when data holds gzip-wrapped JPEG bytes, false when it holds plain JPEG; it only
     * matters while data is non-null.
     */
    private boolean compressed;

    private byte[] data;

    private ViewFrame frame;

    public Station(Destination address) {
        this.address = address;
    }

    /**
     * Reads each optional value only when its presence byte is 1, mirroring writeToParcel byte for
     * byte; changing the order or the markers in one method without the other misaligns every
     * later field.
     */
    protected Station(Parcel in) {
        address = in.readParcelable(Destination.class.getClassLoader());
        messageToDriver = in.readString();
        stationName = in.readString();
        byte completeUntilExistsByte = in.readByte();
        if (completeUntilExistsByte == 1) {
            long timestamp = in.readLong();
            completeUntil = new Date(timestamp);
        }
        nameWasChanged = in.readByte() == 1;

        byte dataExistsByte = in.readByte();
        if (dataExistsByte == 1) {
            compressed = in.readByte() == 1;
            // The length comes first because readByteArray fills an array that must already have
            // exactly the length that was written.
            int length = in.readInt();
            data = new byte[length];
            in.readByteArray(data);
        }

        byte frameExistsBytes = in.readByte();
        if (frameExistsBytes == 1) {
            frame = in.readParcelable(ViewFrame.class.getClassLoader());
        }
    }

    /**
     * position is zero-based, so position 0 yields the job_station string formatted with 1. The
     * custom name wins only when the changed flag is set and the name is not blank; a name of
     * spaces falls back to the numbered label.
     */
    public String generateStationName(Context context, int position) {
        if (isNameWasChanged() && !getStationName().trim().isEmpty()) {
            return getStationName();
        } else {
            return context.getString(R.string.job_station, position + 1);
        }
    }

    public void setImage(@Nullable Bitmap bitmap) throws IOException {
        if (bitmap == null) {
            data = null;
            return;
        }

        ByteArrayOutputStream originalStream = new ByteArrayOutputStream();
        ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();
        GZIPOutputStream gzipOutputStream = new GZIPOutputStream(byteArrayOutputStream);
        // Encodes the same bitmap twice at JPEG quality 100, once plain and once through gzip, so
        // the two sizes can be compared afterwards.
        bitmap.compress(Bitmap.CompressFormat.JPEG, 100, originalStream);
        bitmap.compress(Bitmap.CompressFormat.JPEG, 100, gzipOutputStream);

        originalStream.flush();
        byte[] originalBytes = originalStream.toByteArray();
        originalStream.close();

        gzipOutputStream.flush();
        // Closing the gzip stream writes its trailer, so the buffer must be read only after this
        // to hold a complete gzip stream.
        gzipOutputStream.close();
        byte[] compressedBytes = byteArrayOutputStream.toByteArray();
        byteArrayOutputStream.close();

        Logger.d("Normal: ", originalBytes.length, " Compressed: ", compressedBytes.length);

        // Keeps gzip only when it is strictly smaller. For example, 50,000 plain bytes against
        // 49,800 gzipped stores the gzipped bytes with compressed true; a tie or a larger gzip
        // result keeps the plain JPEG.
        if (compressedBytes.length >= originalBytes.length) {
            compressed = false;
            data = originalBytes;
        } else {
            compressed = true;
            data = compressedBytes;
        }
    }

    @Nullable
    public Bitmap getImage() throws IOException {
        if (data == null) {
            return null;
        }

        if (compressed) {
            ByteArrayInputStream byteArrayInputStream = new ByteArrayInputStream(data);
            GZIPInputStream gzipInputStream = new GZIPInputStream(byteArrayInputStream);

            ByteArrayOutputStream out = new ByteArrayOutputStream();

            byte[] buffer = new byte[2048];
            int read;
            while ((read = gzipInputStream.read(buffer)) > 0) {
                out.write(buffer, 0, read);
            }

            gzipInputStream.close();
            byteArrayInputStream.close();
            out.flush();
            byte[] decompressed = out.toByteArray();
            out.close();

            return BitmapFactory.decodeByteArray(decompressed, 0, decompressed.length);
        } else {
            return BitmapFactory.decodeByteArray(data, 0, data.length);
        }
    }

    public boolean hasImage() {
        return data != null;
    }

    public static final Creator<Station> CREATOR = new Creator<Station>() {
        @Override
        public Station createFromParcel(Parcel in) {
            return new Station(in);
        }

        @Override
        public Station[] newArray(int size) {
            return new Station[size];
        }
    };

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // Each optional field is preceded by its 1/0 presence byte, and compressed and the length
        // are written only with data, matching the reads in the parcel constructor.
        dest.writeParcelable(address, flags);
        dest.writeString(messageToDriver);
        dest.writeString(stationName);
        dest.writeByte((byte) (completeUntil != null ? 1 : 0));
        if (completeUntil != null) {
            dest.writeLong(completeUntil.getTime());
        }
        dest.writeByte((byte) (nameWasChanged ? 1 : 0));

        dest.writeByte((byte) (data != null ? 1 : 0));
        if (data != null) {
            dest.writeByte((byte) (compressed ? 1 : 0));
            dest.writeInt(data.length);
            dest.writeByteArray(data);
        }

        dest.writeByte((byte) (frame == null ? 0 : 1));
        if (frame != null) {
            dest.writeParcelable(frame, flags);
        }
    }
}
