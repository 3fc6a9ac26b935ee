/*
 * Implements the position queries by executing Retrofit requests on the worker and wrapping the
 * returned arrays in lists. History bounds are turned into UTC text by one shared formatter.
 */
package me.evvazo.gpsexplorer.update.data.endpoints.positions;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;

import me.evvazo.gpsexplorer.update.data.RetrofitRepository;
import me.evvazo.gpsexplorer.update.data.responses.positions.LivePositionsResponse;
import me.evvazo.gpsexplorer.update.data.responses.positions.PositionHistoryResponse;
import me.evvazo.gpsexplorer.update.utils.AsyncWorker;
import me.evvazo.gpsexplorer.update.utils.RetrofitUtil;

public class PositionsDataSource implements IPositionsDataSource {

    /**
     * SimpleDateFormat is not thread-safe, so it is used only inside the synchronized
     * getPositionHistory, and only after the constructor has set UTC.
     */
    private final SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US);

    public PositionsDataSource() {
        // Without this, dates would be written in the phone's default zone; with it, an instant at
        // noon UTC is always sent ending in 12:00:00.
        format.setTimeZone(TimeZone.getTimeZone("UTC"));
    }

    @Override
    public AsyncWorker.Call<List<LivePositionsResponse>> getLivePositions() {
        // Arrays.asList gives a fixed-size list view over the response array, so callers cannot
        // add or remove elements.
        return AsyncWorker.call(() -> Arrays.asList(
                RetrofitUtil.assertResponse(RetrofitRepository.POSITIONS_RETROFIT_REPOSITORY.getLivePositions().execute())
        ));
    }

    @Override
    public synchronized AsyncWorker.Call<List<PositionHistoryResponse>> getPositionHistory(int deviceId, Date from, Date to) {
        // Formatting happens here under the method's lock, before the lambda runs, so the worker
        // never touches the shared formatter.
        String fromString = format.format(from);
        String toString = format.format(to);
        return AsyncWorker.call(() -> {
            // An empty or reversed range returns an empty list without a request; for example,
            // from equal to to yields [].
            if (to.getTime() <= from.getTime())
                return new ArrayList<>();

            return Arrays.asList(
                    RetrofitUtil.assertResponse(RetrofitRepository.POSITIONS_RETROFIT_REPOSITORY.getPositionHistory(deviceId, fromString, toString, 1).execute())
            );
        });
    }

}
