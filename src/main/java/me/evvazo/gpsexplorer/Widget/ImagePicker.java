/*
 * Builds a GET_CONTENT intent for any image type and turns the activity result back into a Bitmap
 * by reading the returned content URI through the ContentResolver; getPickImageIntent does not use
 * its context.
 */
package me.evvazo.gpsexplorer.Widget;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import java.io.IOException;
import java.io.InputStream;

// picks a picture from the device's gallery
public class ImagePicker {

    public static Intent getPickImageIntent(Context context) {
        return new Intent(Intent.ACTION_GET_CONTENT).setType("image/*");
    }

    // the picked picture, or null
    public static Bitmap getImageFromResult(Context context, int resultCode, Intent data) {
        // A cancelled pick or a result without a URI yields null before any stream is opened.
        if (resultCode != Activity.RESULT_OK || data == null || data.getData() == null) {
            return null;
        }
        // try-with-resources closes the stream on every path; I/O and permission failures become
        // null, and decodeStream itself returns null for data it cannot decode.
        try (InputStream in = context.getContentResolver().openInputStream(data.getData())) {
            return BitmapFactory.decodeStream(in);
        } catch (IOException | SecurityException e) {
            return null;
        }
    }
}
