/*
 * Declares the position queries: the current live positions, and one device's position history
 * between two dates, each delivered as a list.
 */
package me.evvazo.gpsexplorer.update.data.endpoints.positions;

import java.util.Date;
import java.util.List;

import me.evvazo.gpsexplorer.update.data.responses.positions.LivePositionsResponse;
import me.evvazo.gpsexplorer.update.data.responses.positions.PositionHistoryResponse;
import me.evvazo.gpsexplorer.update.utils.AsyncWorker;

public interface IPositionsDataSource {

    AsyncWorker.Call<List<LivePositionsResponse>> getLivePositions();

    AsyncWorker.Call<List<PositionHistoryResponse>> getPositionHistory(int deviceId, Date from, Date to);

}
