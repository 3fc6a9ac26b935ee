/*
 * Receives raw HTTP bodies from the async client, decodes them into model objects, and routes each
 * result to a typed success or failure callback. The two final byte[] callbacks run parseResponse,
 * on a new thread unless the handler is synchronous or on a pool thread, then hand the dispatch to
 * postRunnable. parseResponse either unpacks a position packet into a list of waypoints via
 * parsePacketString, or reads a key/value reply into a GPSBaseObj, or into an Error when its
 * return field is not -1. Subclasses override the typed overloads; the defaults only log a
 * warning, except the waypoint-list onSuccess.
 */
package me.evvazo.gpsexplorer.Model;

import com.google.android.gms.maps.model.LatLng;
import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.TextHttpResponseHandler;

import cz.msebera.android.httpclient.Header;

import java.nio.charset.Charset;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.TimeZone;

public class GPSHttpResponseHandler extends TextHttpResponseHandler {
    private static final String LOG_TAG = "GPSHttpRH";

    public GPSHttpResponseHandler() {
        super();
    }

    public GPSHttpResponseHandler(String encoding) {
        super(encoding);
    }

    boolean supportsSecureCoding() {
        return false;
    }

    /**
     * Returns null when there is no body or text, an ArrayList of waypoints for a position packet,
     * an Error for a rejected reply, or the decoded GPSBaseObj otherwise.
     */
    Object parseResponse(byte[] responseBody) {
        if (responseBody == null) {
            return null;
        }

        String response = getResponseString(responseBody, getCharset());
        if (response == null) {
            return null;
        }

        boolean isGZPacket = false;
        // The header check looks anywhere in the trimmed text, while the cut below removes that
        // many leading bytes, so the marker is expected at the very start of the body.
        if (response.trim().contains("return:=-1;positionen:=")) {
            isGZPacket = true;
            // strip the header so that only the packet payload remains
            responseBody = Arrays.copyOfRange(responseBody, "return:=-1;positionen:=".length(), responseBody.length);
        }

        Charset ISOLatin1 = Charset.forName("ISO-8859-1");
        // apiUnzip gets the stripped bytes; when it yields null, the bytes are read directly as
        // ISO-8859-1 text below.
        String stringPacket = GPSApiUtils.apiUnzip(responseBody, ISOLatin1);

        if (stringPacket == null) {
            stringPacket = new String(responseBody, Charset.forName("8859_1"));
        }

        if (stringPacket == null) {
            return null;
        }

        if (isGZPacket) {
            return parsePacketString(stringPacket);
        }

        // A non-packet reply is read as a key/value dictionary; a return value other than "-1"
        // becomes an Error carrying the reason field, or "API Error" when that field is absent.
        GPSBaseObj obj = GPSApiUtils.apiString2Dict(stringPacket);
        String returnType = obj.getString("return");
        if (!returnType.equals("-1")) {
            String reason = obj.getString("reason");
            if (reason == null) {
                reason = "API Error";
            }
            return new Error(reason);
        } else {
            return obj;
        }
    }

    /**
     * Maps dictionary keys to waypoint fields: ns and we become latitude and longitude, and height
     * becomes the altitude; satcount and bits are narrowed to byte, so values above 127 wrap to
     * negative.
     */
    GPSWaypoint waypointFromDictionary(GPSBaseObj obj) {
        GPSWaypoint waypoint = new GPSWaypoint();
        waypoint.coordinate = new LatLng(obj.getFloat("ns"), obj.getFloat("we"));
        waypoint.direction = obj.getInt("direction");
        waypoint.speed = obj.getFloat("speed");
        waypoint.satCount = (byte) obj.getInt("satcount");
        waypoint.altitude = obj.getInt("height");
        waypoint.bits = (byte) obj.getInt("bits");
        return waypoint;
    }

    /**
     * Splits the packet on ';' and turns each record into a waypoint, stamping it with the
     * record's leading timestamp read as UTC.
     */
    ArrayList<GPSBaseObj> parsePacketString(String stringPacket) {
        // split stringPacket by ; into array of strings
        String[] parts = stringPacket.split(";");

        // create an array of GPSWaypoints
        ArrayList<GPSBaseObj> waypoints = new ArrayList<>();
        int count = 0;

        SimpleDateFormat format = new SimpleDateFormat("dd.MM.yyyy HH:mm:ss");
        format.setTimeZone(TimeZone.getTimeZone("UTC"));

        // each string should be a part of packet (GPSWaypoint)
        for (String part : parts) {
            // A record shorter than 20 characters ends the whole loop rather than being skipped,
            // so any records after it are dropped; a trailing empty piece after a final ';' stops
            // here.
            if (part.length() < 20) {
                break;
            }

            // get a dictionary with NMEA decoded data
            GPSBaseObj obj = GPSApiUtils.apiNMEA2Dict(part);
            // A record for which apiNMEA2Dict returns null is skipped without ending the loop.
            if (obj != null) {
                // get Waypoint from obj
                GPSWaypoint lastWaypoint = waypointFromDictionary(obj);

                // The first 19 characters are the dd.MM.yyyy HH:mm:ss stamp; a stamp that fails to
                // parse ends the loop, and that record is not added.
                String dateString = part.substring(0, 19);
                if (dateString != null && !dateString.isEmpty()) {
                    try {
                        lastWaypoint.date = format.parse(dateString);
                    } catch (ParseException e) {
                        break;
                    }
                }

                // add waypoint to the waypoints
                waypoints.add(lastWaypoint);
                count += 1;
            }
        }

        // With two or more waypoints, the first is tagged 1 and the last (index count - 1, since
        // count tracks the list size) is tagged 2; a single waypoint gets no tag.
        if (waypoints.size() > 1) {
            GPSWaypoint firstPoint = ((GPSWaypoint)waypoints.get(0));
            firstPoint.tag = 1;
            if (firstPoint.isStartPoint()) {
                firstPoint.getTimeZone();
            }
            ((GPSWaypoint)waypoints.get(count - 1)).tag = 2;
        }

        return waypoints;
    }



    public void onSuccess(int statusCode, Header[] headers, GPSBaseObj obj) {
        AsyncHttpClient.log.w(LOG_TAG, "onSuccess(int, Header[], GPSBaseObj) was not overriden, but callback was received");
    }

    public void onSuccess(int statusCode, Header[] headers, GPSBaseObjArray responses) {
        AsyncHttpClient.log.w(LOG_TAG, "onSuccess(int, Header[], GPSBaseObjArray) was not overriden, but callback was received");
    }

    /**
     * Unlike its sibling overloads, this default does not log, so an unhandled waypoint list
     * passes without any message.
     */
    public void onSuccess(int statusCode, Header[] headers, ArrayList<GPSBaseObj> responses) {
    }

    public void onFailure(int statusCode, Header[] headers, Throwable error, GPSBaseObj response) {
        AsyncHttpClient.log.w(LOG_TAG, "onFailure(int, Header[], Throwable, GPSBaseObj) was not overriden, but callback was received", error);
    }

    public void onFailure(int statusCode, Header[] headers, Throwable error, GPSBaseObjArray response) {
        AsyncHttpClient.log.w(LOG_TAG, "onFailure(int, Header[], Throwable, GPSBaseObjArray) was not overriden, but callback was received", error);
    }

    public void onFailure(int statusCode, Header[] headers, String responseString, Throwable throwable, Error error) {
        AsyncHttpClient.log.w(LOG_TAG, "onFailure(int, Header[], String, Throwable) was not overriden, but callback was received", throwable);
    }

    @Override
    public void onFailure(int statusCode, Header[] headers, String responseString, Throwable throwable) {
        AsyncHttpClient.log.w(LOG_TAG, "onFailure(int, Header[], String, Throwable) was not overriden, but callback was received", throwable);
    }

    @Override
    public void onSuccess(int statusCode, Header[] headers, String responseString) {
        AsyncHttpClient.log.w(LOG_TAG, "onSuccess(int, Header[], String) was not overriden, but callback was received");
    }


    @Override
    public final void onFailure(final int statusCode, final Header[] headers, final byte[] responseBody, final Throwable error) {
        if (responseBody != null) {
            Runnable parser = new Runnable() {
                @Override
                public void run() {
                    try {
                        final Object jsonResponse = parseResponse(responseBody);
                        postRunnable(new Runnable() {
                            @Override
                            public void run() {
                                if (jsonResponse == null) {
                                    onFailure(statusCode, headers, (String) null, error);
                                } else if (jsonResponse instanceof GPSBaseObj) {
                                    onFailure(statusCode, headers, error, (GPSBaseObj) jsonResponse);
                                } else if (jsonResponse instanceof GPSBaseObjArray) {
                                    onFailure(statusCode, headers, error, (GPSBaseObjArray) jsonResponse);
                                } else if (jsonResponse instanceof String) {
                                    onFailure(statusCode, headers, (String) jsonResponse, error);
                                }

                                // Checked separately from the chain above, since an Error result
                                // matches none of those branches.
                                if (jsonResponse instanceof Error) {
                                    // The Error is passed as the Throwable, so it reaches the
                                    // GPSBaseObj failure overload with a null response.
                                    onFailure(statusCode, headers, (Error) jsonResponse, (GPSBaseObj) null);
                                }
                            }
                        });
                    } catch (final Exception ex) {
                        postRunnable(new Runnable() {
                            @Override
                            public void run() {
                                onFailure(statusCode, headers, ex, (GPSBaseObj) null);
                            }
                        });
                    }
                }
            };
            // Parsing runs on a fresh thread only when the handler is neither synchronous nor on a
            // pool thread; otherwise it runs inline on the current thread.
            if (!getUseSynchronousMode() && !getUsePoolThread()) {
                new Thread(parser).start();
            } else {
                parser.run();
            }
        } else {
            AsyncHttpClient.log.v(LOG_TAG, "response body is null, calling onFailure(Throwable, JSONObject)");
            onFailure(statusCode, headers, "", error);
        }
    }

    @Override
    public final void onSuccess(final int statusCode, final Header[] headers, final byte[] responseBody) {
        if (statusCode != 204) {
            Runnable parser = new Runnable() {
                @Override
                public void run() {
                    try {
                        final Object jsonResponse = parseResponse(responseBody);
                        postRunnable(new Runnable() {
                            @Override
                            public void run() {
                                if (jsonResponse instanceof GPSBaseObj) {
                                    onSuccess(statusCode, headers, (GPSBaseObj) jsonResponse);
                                } else if (jsonResponse instanceof GPSBaseObjArray) {
                                    onSuccess(statusCode, headers, (GPSBaseObjArray) jsonResponse);
                                } else if (jsonResponse instanceof ArrayList) {
                                    onSuccess(statusCode, headers, (ArrayList<GPSBaseObj>) jsonResponse);
                                } else if (jsonResponse instanceof String) {
                                    onSuccess(statusCode, headers, (String) jsonResponse);
                                } else if (jsonResponse instanceof Error) {
                                    // An Error reply arriving with a success status is re-routed
                                    // into the final byte[] onFailure, which parses the same body
                                    // again and dispatches the Error through the failure
                                    // overloads.
                                    onFailure(statusCode, headers, responseBody, (Error) jsonResponse);
                                }
                            }
                        });
                    } catch (final Exception ex) {
                        postRunnable(new Runnable() {
                            @Override
                            public void run() {
                                onFailure(statusCode, headers, ex, (GPSBaseObj) null);
                            }
                        });
                    }
                }
            };
            if (!getUseSynchronousMode() && !getUsePoolThread()) {
                new Thread(parser).start();
            } else {
                parser.run();
            }
        } else {
            onSuccess(statusCode, headers, new GPSBaseObj());
        }
    }
}
