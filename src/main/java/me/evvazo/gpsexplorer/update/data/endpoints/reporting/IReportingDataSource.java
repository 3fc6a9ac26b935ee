/*
 * Contract for fetching a device's reporting values for a mode and time span, returned as a
 * deferred AsyncWorker call.
 */
package me.evvazo.gpsexplorer.update.data.endpoints.reporting;

import java.util.Date;
import java.util.Map;

import me.evvazo.gpsexplorer.update.data.responses.reporting.ReportingValue;
import me.evvazo.gpsexplorer.update.utils.AsyncWorker;

public interface IReportingDataSource {

    AsyncWorker.Call<Map<String, ReportingValue>> getReporting(String deviceId, String mode, Date from, Date to);

}
