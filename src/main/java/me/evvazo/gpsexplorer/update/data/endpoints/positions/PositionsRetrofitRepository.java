/*
 * Retrofit interface for the position endpoints, returning arrays that the caller wraps into
 * lists.
 */
package me.evvazo.gpsexplorer.update.data.endpoints.positions;

import me.evvazo.gpsexplorer.update.data.responses.positions.LivePositionsResponse;
import me.evvazo.gpsexplorer.update.data.responses.positions.PositionHistoryResponse;

import retrofit2.Call;
import retrofit2.http.GET;
import retrofit2.http.Query;

public interface PositionsRetrofitRepository {

    @GET("positions/live")
    Call<LivePositionsResponse[]> getLivePositions();

    /**
     * from and to are preformatted date strings, and devices takes a single id here.
     */
    @GET("positions")
    Call<PositionHistoryResponse[]> getPositionHistory(
            @Query("devices") int deviceId,
            @Query("from") String from,
            @Query("to") String to,
            @Query("nometa") int nometa
    );

}
