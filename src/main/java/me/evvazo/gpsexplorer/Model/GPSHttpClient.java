/*
 * Adds nothing to AsyncHttpClient; it gives the app its own client type.
 */
package me.evvazo.gpsexplorer.Model;

import com.loopj.android.http.AsyncHttpClient;

public class GPSHttpClient extends AsyncHttpClient {
}
