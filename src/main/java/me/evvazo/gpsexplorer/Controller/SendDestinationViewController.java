/*
 * Sends the chosen destination to the selected device as a job request. The constructor looks up
 * the destination text view in the activity's container and routes taps on it to the place detail
 * screen. viewDidAppear warns when no destination is set, and OnNext builds the request from the
 * destination's coordinates and the selected device. It returns silently if either is missing,
 * ignores success, and shows a toast on failure.
 */
package me.evvazo.gpsexplorer.Controller;

import android.content.Context;
import android.util.Base64;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.gms.maps.model.LatLng;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.RequestParams;

import cz.msebera.android.httpclient.Header;

import me.evvazo.gpsexplorer.Model.GPSApiUtils;
import me.evvazo.gpsexplorer.Model.GPSDevice;
import me.evvazo.gpsexplorer.Model.Place;
import me.evvazo.gpsexplorer.R;

public class SendDestinationViewController extends BaseActionController {

  View mRootView;
  PlaceDetailViewController mDetailController;

  TextView vDest;

  SendDestinationViewController(Context context) {
    mContext = context;

    getHttpClient().getDestinationPlace();

    // Assumes the context is a BaseActionActivity whose layout has the container, while the click
    // handler below needs a PlaceDetailActivity.
    mRootView = ((BaseActionActivity)mContext).findViewById(R.id.container);
    vDest = (TextView)mRootView.findViewById(R.id.destaddr);
    vDest.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        ((PlaceDetailActivity)mContext).onViewDestAddr();
      }
    });
  }

  void viewDidAppear(boolean animated) {
    Place place = getHttpClient().getDestinationPlace();
    if (place == null) {
      GPSApiUtils.alertView(mContext, R.string.Bitte_erst_Zieladresse_in_der_Karte_setzen);
    }
  }

  void viewWillAppear(boolean animated) {

  }

  @Override public void OnNext(int step) {

    Place place = getHttpClient().getDestinationPlace();
    GPSDevice device = getDeviceManager().selectedDevice();

    if (device == null) {
      return;
    }

    if (place == null) {
      return;
    }

    String description = "";
    // The description is sent Base64-encoded; if encoding returns null, the plain text is kept.
    String s = Base64.encodeToString(description.getBytes(), Base64.DEFAULT);
    if (s != null)
      description = s ;

    LatLng coordinate = place.coordinate;

    RequestParams params = new RequestParams();
    params.put("module", "job");
    params.put("action", "send");
    params.put("type", "plain");
    params.put("mode", "auto");
    // Together with module, action, type and mode, these fixed values mark the request as a
    // destination job.
    params.put("uniqueid", "Zielfuehrung");
    params.put("deviceid", device.getIdNum());
    params.put("description", description);
    params.put("lat", coordinate.latitude);
    params.put("lon", coordinate.longitude);

    // The response is handled asynchronously; success needs no action here.
    getHttpClient().apiCallWithParameters(params, new AsyncHttpResponseHandler() {
      @Override
      public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {

      }

      @Override
      public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error) {
        // the screen has closed already: a toast tells that the destination was not sent
        Toast.makeText(mContext, error == null || error.getMessage() == null ? "Error" : error.getMessage(), Toast.LENGTH_LONG).show();
      }
    });
  }

  void cancel() {

  }

  void pressedDestButton() {

    getHttpClient().getDestinationPlace();

  }

}
