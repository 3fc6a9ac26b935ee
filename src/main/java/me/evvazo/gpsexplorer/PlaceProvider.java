/*
 * Answers read-only queries with the device geocoder: query matches the URI, runs findPlaces for
 * the trimmed text and turns each place that has coordinates into a row, with describe giving the
 * row's text. On API 33 and later findPlaces turns the geocoder's callback into a blocking call
 * with a latch and a timeout. Writes are refused.
 */
package me.evvazo.gpsexplorer;

import android.app.SearchManager;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.UriMatcher;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.location.Address;
import android.location.Geocoder;
import android.net.Uri;
import android.os.Build;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicReference;

// finds places for the map's search with the device's geocoder. The text to look for comes as
// selectionArgs[0]. SEARCH_URI and DETAILS_URI give the columns _id, lat, lng, description (lat and
// lng as strings); the search-suggest URI of xml/searchable gives the SearchView's suggestions.
public class PlaceProvider extends ContentProvider {

    public static final String AUTHORITY = "me.evvazo.gpsexplorer.PlaceProvider";
    public static final Uri SEARCH_URI = Uri.parse("content://" + AUTHORITY + "/search");
    public static final Uri DETAILS_URI = Uri.parse("content://" + AUTHORITY + "/details");

    private static final int SEARCH = 1;
    private static final int DETAILS = 2;
    private static final int SUGGESTIONS = 3;
    /**
     * Upper bound on the places asked of the geocoder for searches and suggestions.
     */
    private static final int MAX_RESULTS = 5;
    /**
     * Longest wait for the API 33 callback before an empty result is returned.
     */
    private static final int TIMEOUT_SECONDS = 30;

    private static final String[] PLACE_COLUMNS = {"_id", "lat", "lng", "description"};
    private static final String[] SUGGEST_COLUMNS = {"_id", SearchManager.SUGGEST_COLUMN_TEXT_1,
            SearchManager.SUGGEST_COLUMN_INTENT_EXTRA_DATA};

    private static final UriMatcher mUriMatcher = new UriMatcher(UriMatcher.NO_MATCH);

    static {
        mUriMatcher.addURI(AUTHORITY, "search", SEARCH);
        mUriMatcher.addURI(AUTHORITY, "details", DETAILS);
        mUriMatcher.addURI(AUTHORITY, SearchManager.SUGGEST_URI_PATH_QUERY, SUGGESTIONS);
    }

    Geocoder mGeocoder;

    @Override
    public boolean onCreate() {
        mGeocoder = new Geocoder(getContext());
        return true;
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        int match = mUriMatcher.match(uri);
        if (match == UriMatcher.NO_MATCH) {
            // Unknown URIs get no cursor at all, not an empty one.
            return null;
        }
        // Suggestions use SearchManager's columns; searches and details use PLACE_COLUMNS.
        MatrixCursor cursor = new MatrixCursor(match == SUGGESTIONS ? SUGGEST_COLUMNS : PLACE_COLUMNS);
        String query = selectionArgs != null && selectionArgs.length > 0 ? selectionArgs[0] : null;
        if (query == null || query.trim().length() == 0) {
            // Blank text gives an empty cursor without calling the geocoder.
            return cursor;
        }
        // the details are those of the best match, e.g. for the description of a suggestion
        List<Address> places = findPlaces(query.trim(), match == DETAILS ? 1 : MAX_RESULTS);
        // _id is the index in the geocoder's list, so skipped places leave gaps: if the second
        // place has no coordinates, the ids are 0 and 2.
        for (int i = 0; i < places.size(); i++) {
            Address place = places.get(i);
            if (!place.hasLatitude() || !place.hasLongitude()) {
                continue;
            }
            String description = describe(place, query);
            if (match == SUGGESTIONS) {
                // The description is both the shown text and the intent extra data, so choosing a
                // suggestion delivers the description itself.
                cursor.addRow(new Object[]{i, description, description});
            } else {
                cursor.addRow(new Object[]{Integer.toString(i), Double.toString(place.getLatitude()),
                        Double.toString(place.getLongitude()), description});
            }
        }
        return cursor;
    }

    private List<Address> findPlaces(String name, int maxResults) {
        try {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                // the synchronous call is deprecated since API 33
                final AtomicReference<List<Address>> found = new AtomicReference<>();
                final CountDownLatch done = new CountDownLatch(1);
                // The listener may run on another thread, so the result is handed over through the
                // AtomicReference and the latch.
                mGeocoder.getFromLocationName(name, maxResults, new Geocoder.GeocodeListener() {
                    @Override
                    public void onGeocode(List<Address> addresses) {
                        // The list is copied into an ArrayList before it is published.
                        found.set(new ArrayList<>(addresses));
                        done.countDown();
                    }

                    @Override
                    public void onError(String errorMessage) {
                        done.countDown();
                    }
                });
                // On a timeout or onError, found stays null and an empty list is returned.
                done.await(TIMEOUT_SECONDS, TimeUnit.SECONDS);
                List<Address> places = found.get();
                return places != null ? places : new ArrayList<Address>();
            }
            List<Address> places = mGeocoder.getFromLocationName(name, maxResults);
            return places != null ? places : new ArrayList<Address>();
        } catch (IOException | InterruptedException | IllegalArgumentException e) {
            return new ArrayList<>();
        }
    }

    // the address lines joined, else the place's name, else what was looked for
    private static String describe(Address place, String query) {
        StringBuilder sb = new StringBuilder();
        // getMaxAddressLineIndex is -1 for a place without address lines, so the loop is skipped;
        // the two lines "Main St 1" and "Town" give "Main St 1, Town".
        for (int i = 0; i <= place.getMaxAddressLineIndex(); i++) {
            if (sb.length() > 0) {
                sb.append(", ");
            }
            sb.append(place.getAddressLine(i));
        }
        if (sb.length() > 0) {
            return sb.toString();
        }
        return place.getFeatureName() != null ? place.getFeatureName() : query;
    }

    @Override
    public String getType(Uri uri) {
        // Only the suggestion URI has a MIME type; the others return null.
        return mUriMatcher.match(uri) == SUGGESTIONS ? SearchManager.SUGGEST_MIME_TYPE : null;
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        // The provider is read-only; each write method throws.
        throw new UnsupportedOperationException();
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        throw new UnsupportedOperationException();
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        throw new UnsupportedOperationException();
    }
}
