/*
 * Sends HTTP requests to the tracker's web and live servers through a GPSHttpClient. When an
 * account is set, it adds the user name and the password hash to every request's parameters. The
 * account is static and shared by all instances, and the one-argument constructor replaces it for
 * all of them. Both server URLs are fixed when the class loads, after passing through server().
 */
package me.evvazo.gpsexplorer.Model;

import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.RequestHandle;
import com.loopj.android.http.RequestParams;

public class GPSAPIClient {
    /**
     * These constants are resolved once when the class loads, so the system property must be set
     * before this class is first used.
     */
    public static final String kWWWApiServer = server("https://app.tracker-service.example");
    public static final String kLiveApiServer = server("https://realtime.tracker-service.example");

    public static final String GPSErrorDomain = "GPSErrorDomain";

    public static GPSAccount account;
    private Place destinationPlace;

    private GPSHttpClient client;

    public GPSAPIClient(GPSAccount account)
    {
        this.account = account;
        client = new GPSHttpClient();
    }

    public GPSAPIClient()
    {
        client = new GPSHttpClient();
    }

    // the system property gpsexplorer.server, when set, takes the place of a server URL's scheme and host
    public static String server(String url) {
        String server = System.getProperty("gpsexplorer.server");
        // The regex matches the scheme and the host up to the first slash, so only that part is
        // swapped and any path after it is kept.
        return server == null ? url : url.replaceFirst("^https?://[^/]+", server);
    }

    public static GPSAccount getAccount() {
        return account;
    }

    public static void setAccount(GPSAccount account) {
        GPSAPIClient.account = account;
    }

    public void setDestinationPlace(Place place)
    {
        destinationPlace=place;
    }
    public Place getDestinationPlace()
    {
        return (destinationPlace);
    }


    /**
     * Adds credentials only when an account is set; otherwise the request is sent without them.
     */
    private void setRequestCommon(RequestParams params)
    {

        if(account!=null) {
            params.put("user", account.user);
            params.put("pwd", account.md5Password());
        }
    }

    public RequestHandle apiCallWithParameters(RequestParams params, AsyncHttpResponseHandler responseHandler) {
        setRequestCommon(params);
        return client.get(kWWWApiServer, params, responseHandler);

    }


    public RequestHandle apiGetLiveDataWithParameters(RequestParams params, AsyncHttpResponseHandler responseHandler) {

        setRequestCommon(params);
        return client.get(kLiveApiServer, params, responseHandler);

    }

    /**
     * Picks the HTTP verb by case-insensitive match, so "POST" and "post" both send a post. Any
     * other method sends nothing and returns null.
     */
    public RequestHandle apiCallWithParameters(RequestParams params,String method,String url, AsyncHttpResponseHandler responseHandler) {

        setRequestCommon(params);

        if(method.compareToIgnoreCase("get")==0)
        {
            return client.get(url, params, responseHandler);
        }
        if(method.compareToIgnoreCase("post")==0)
        {
            return client.post(url, params, responseHandler);
        }
        if(method.compareToIgnoreCase("patch")==0)
        {
            return client.patch(url, params, responseHandler);
        }
        return (null);
    }

    /**
     * Cancels every request made through this instance's client and interrupts those already
     * running.
     */
    public void cancel()
    {
        client.cancelAllRequests(true);
    }
    public void setResponseTimeout(int duration)
    {
        client.setResponseTimeout(duration);
    }
    public int getResponseTimeout()
    {
        return (client.getResponseTimeout());
    }


}
