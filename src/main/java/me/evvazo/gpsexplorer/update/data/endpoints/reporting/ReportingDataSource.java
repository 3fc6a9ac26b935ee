/*
 * Fetches a device's reporting values through the reporting Retrofit source as one GET, sending
 * both dates as UTC text.
 */
package me.evvazo.gpsexplorer.update.data.endpoints.reporting;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;

import me.evvazo.gpsexplorer.update.data.RetrofitRepository;
import me.evvazo.gpsexplorer.update.data.responses.reporting.ReportingValue;
import me.evvazo.gpsexplorer.update.utils.AsyncWorker;
import me.evvazo.gpsexplorer.update.utils.RetrofitUtil;

public class ReportingDataSource implements IReportingDataSource {

    /**
     * Day.month.year with a 24-hour clock: the Date at epoch millisecond 0 becomes 01.01.1970
     * 00:00:00.
     */
    private static final SimpleDateFormat FORMAT = new SimpleDateFormat("dd.MM.yyyy HH:mm:ss", Locale.GERMANY);

    static {
        // Runs at class initialization, so every format call uses UTC rather than the device's
        // default zone.
        FORMAT.setTimeZone(TimeZone.getTimeZone("UTC"));
    }

    @Override
    public AsyncWorker.Call<Map<String, ReportingValue>> getReporting(String deviceId, String mode, Date from, Date to) {
        // Nothing is sent until AsyncWorker runs this lambda; arguments follow the Retrofit
        // method's parameter order.
        return AsyncWorker.call(() -> RetrofitUtil.assertResponse(RetrofitRepository.REPORTING_RETROFIT_DATA_SOURCE
                .get(
                        "reporting",
                        "get",
                        "json",
                        "1",
                        mode,
                        deviceId,
                        FORMAT.format(from),
                        FORMAT.format(to)
                ).execute()));
    }
}
