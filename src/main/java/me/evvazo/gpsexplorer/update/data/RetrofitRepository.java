/*
 * Builds three Retrofit clients once, when the class loads, and exposes the endpoint interfaces
 * created from them as shared constants. The translation client only sets a JSON converter and a
 * proxy choice. The other two add an OkHttp interceptor that appends the logged-in account's user
 * name and hashed password to each request's query string, under different parameter names for
 * each server. Each interface constant is bound to one client, so its calls get that client's base
 * URL, converters and credential handling.
 */
package me.evvazo.gpsexplorer.update.data;

import com.google.gson.GsonBuilder;

import java.net.InetSocketAddress;
import java.net.Proxy;
import java.util.Date;
import java.util.Set;

import me.evvazo.gpsexplorer.Model.GPSAPIClient;
import me.evvazo.gpsexplorer.update.data.converter.Base64StringConverter;
import me.evvazo.gpsexplorer.update.data.converter.DateConverter;
import me.evvazo.gpsexplorer.update.data.converter.GpsReturnResponseConverter;
import me.evvazo.gpsexplorer.update.data.converter.response.BluetoothAdditionalDataParser;
import me.evvazo.gpsexplorer.update.data.converter.response.PositionHistoryResponseParser;
import me.evvazo.gpsexplorer.update.data.endpoints.accounts.AccountsRetrofitDataSource;
import me.evvazo.gpsexplorer.update.data.endpoints.bluetooth.BluetoothNodeRetrofitDataSource;
import me.evvazo.gpsexplorer.update.data.endpoints.bluetooth.BluetoothWwwRetrofitDataSource;
import me.evvazo.gpsexplorer.update.data.endpoints.contacts.ContactsRetrofitRepository;
import me.evvazo.gpsexplorer.update.data.endpoints.devices.DevicesRetrofitDataSource;
import me.evvazo.gpsexplorer.update.data.endpoints.fms.FmsRetrofitDataSource;
import me.evvazo.gpsexplorer.update.data.endpoints.googletranslate.GoogleTranslateRetrofitDataSource;
import me.evvazo.gpsexplorer.update.data.endpoints.gpsaccounts.GpsAccountsRetrofitDataSource;
import me.evvazo.gpsexplorer.update.data.endpoints.job.JobRetrofitDataSource;
import me.evvazo.gpsexplorer.update.data.endpoints.message.MessageRetrofitDataSource;
import me.evvazo.gpsexplorer.update.data.endpoints.mobile.MobileRetrofitDataSource;
import me.evvazo.gpsexplorer.update.data.endpoints.positions.PositionsRetrofitRepository;
import me.evvazo.gpsexplorer.update.data.endpoints.reporting.ReportingRetrofitDataSource;
import me.evvazo.gpsexplorer.update.data.endpoints.sms.SmsRetrofitRepository;
import me.evvazo.gpsexplorer.update.data.responses.bluetooth.additional.BluetoothAdditionalData;
import me.evvazo.gpsexplorer.update.data.responses.positions.PositionHistoryResponse;
import me.evvazo.gpsexplorer.update.utils.Base64String;

import okhttp3.HttpUrl;
import okhttp3.OkHttpClient;
import okhttp3.Request;

import retrofit2.Retrofit;
import retrofit2.converter.gson.GsonConverterFactory;

public class RetrofitRepository {
    private static final String PROXY_HOSTNAME = "proxy.tracking-service.example";
    private static final int PROXY_PORT = 8888;
    /**
     * Because these go through a method call they are not compile-time constants; static fields
     * initialize in textual order, so they must stay above the clients that read them.
     */
    private static final String NODE_BASE_URL = GPSAPIClient.server("https://api-node.tracking-service.example/v1/");
    private static final String GOOGLE_TRANSLATE_BASE_URL = GPSAPIClient.server("https://translation.googleapis.com/");
    private static final String API_WWW_BASE_URL = GPSAPIClient.server("https://www.tracking-service.example");

    private static final Retrofit GOOGLE_TRANSLATE_CLIENT = new Retrofit.Builder()
            .addConverterFactory(GsonConverterFactory.create(new GsonBuilder().disableHtmlEscaping().create()))
            .client(new OkHttpClient.Builder()
                    .proxy(System.getProperty("gpsexplorer.server") != null ? Proxy.NO_PROXY : new Proxy(Proxy.Type.HTTP, new InetSocketAddress(PROXY_HOSTNAME, PROXY_PORT)))
                    .build())
            .baseUrl(GOOGLE_TRANSLATE_BASE_URL)
            .build();

    private static final Retrofit API_WWW_CLIENT = new Retrofit.Builder()
            .addConverterFactory(new GpsReturnResponseConverter())
            .addConverterFactory(GsonConverterFactory.create(new GsonBuilder()
                    .registerTypeAdapter(Base64String.class, new Base64StringConverter())
                    .create()))
            .client(new OkHttpClient.Builder()
                    .addInterceptor(chain -> {
                        Request originalRequest = chain.request();
                        HttpUrl originalHttpUrl = originalRequest.url();
                        // Query parameters are checked and GPSAPIClient.account is read on every
                        // request, so a login or logout takes effect without rebuilding the
                        // client.
                        Set<String> parameterNames = originalHttpUrl.queryParameterNames();

                        // Append the account credentials unless the request already carries them
                        HttpUrl url;
                        // Both names must be absent: a request that already has either user or
                        // pwd, or runs with no account, keeps its URL untouched. Example:
                        // list?id=5 with an account set becomes list?id=5 followed by a user
                        // parameter with the account's user and a pwd parameter with its
                        // md5Password() value.
                        if (GPSAPIClient.account != null && !parameterNames.contains("user") && !parameterNames.contains("pwd")) {
                            url = originalHttpUrl
                                    .newBuilder()
                                    .addQueryParameter("user", GPSAPIClient.account.user)
                                    .addQueryParameter("pwd", GPSAPIClient.account.md5Password())
                                    .build();
                        } else {
                            url = originalHttpUrl;
                        }

                        // The original method, headers and body are kept; only the URL is swapped.
                        Request.Builder requestBuilder = originalRequest.newBuilder()
                                .url(url);

                        Request request = requestBuilder.build();
                        return chain.proceed(request);
                    })
                    .build())
            .baseUrl(API_WWW_BASE_URL)
            .build();

    private static final Retrofit NODE_CLIENT = new Retrofit.Builder()
            .addConverterFactory(GsonConverterFactory.create(new GsonBuilder()
                    .registerTypeAdapter(Base64String.class, new Base64StringConverter())
                    .registerTypeAdapter(BluetoothAdditionalData.class, new BluetoothAdditionalDataParser())
                    .registerTypeAdapter(Date.class, new DateConverter())
                    .registerTypeAdapter(PositionHistoryResponse.class, new PositionHistoryResponseParser())
                    .create()))
            .client(new OkHttpClient.Builder()
                    .addInterceptor(chain -> {
                        Request originalRequest = chain.request();
                        HttpUrl originalHttpUrl = originalRequest.url();
                        Set<String> parameterNames = originalHttpUrl.queryParameterNames();

                        HttpUrl url;
                        // The URL is always rebuilt through this builder; when nothing is added,
                        // the result carries the same URL as the original.
                        HttpUrl.Builder builder = originalHttpUrl.newBuilder();
                        // Same rule as the www client, but checking and adding password instead of
                        // pwd, so requests here carry user and password.
                        if (GPSAPIClient.account != null && !parameterNames.contains("user") && !parameterNames.contains("password")) {
                            builder
                                    .addQueryParameter("user", GPSAPIClient.account.user)
                                    .addQueryParameter("password", GPSAPIClient.account.md5Password());
                        }

                        url = builder.build();

                        Request.Builder requestBuilder = originalRequest.newBuilder()
                                .url(url);

                        Request request = requestBuilder.build();
                        return chain.proceed(request);
                    })
                    .build())
            .baseUrl(NODE_BASE_URL)
            .build();

    /**
     * Translation calls go through the proxy choice above and receive no account parameters.
     */
    public static final GoogleTranslateRetrofitDataSource GOOGLE_TRANSLATE_RETROFIT_DATA_SOURCE = GOOGLE_TRANSLATE_CLIENT.create(GoogleTranslateRetrofitDataSource.class);

    /**
     * Each interface below inherits the www client's interceptor and converters, so its requests
     * carry user and pwd.
     */
    public static final MessageRetrofitDataSource MESSAGE_RETROFIT_DATA_SOURCE = API_WWW_CLIENT.create(MessageRetrofitDataSource.class);
    public static final JobRetrofitDataSource JOB_RETROFIT_DATA_SOURCE = API_WWW_CLIENT.create(JobRetrofitDataSource.class);
    public static final FmsRetrofitDataSource FMS_RETROFIT_DATA_SOURCE = API_WWW_CLIENT.create(FmsRetrofitDataSource.class);
    public static final ContactsRetrofitRepository CONTACTS_RETROFIT_DATA_SOURCE = API_WWW_CLIENT.create(ContactsRetrofitRepository.class);
    public static final ReportingRetrofitDataSource REPORTING_RETROFIT_DATA_SOURCE = API_WWW_CLIENT.create(ReportingRetrofitDataSource.class);
    public static final GpsAccountsRetrofitDataSource GPS_ACCOUNTS_RETROFIT_DATA_SOURCE = API_WWW_CLIENT.create(GpsAccountsRetrofitDataSource.class);
    public static final BluetoothWwwRetrofitDataSource BLUETOOTH_WWW_RETROFIT_DATA_SOURCE = API_WWW_CLIENT.create(BluetoothWwwRetrofitDataSource.class);
    public static final SmsRetrofitRepository SMS_RETROFIT_REPOSITORY = API_WWW_CLIENT.create(SmsRetrofitRepository.class);
    public static final AccountsRetrofitDataSource ACCOUNTS_RETROFIT_DATA_SOURCE = API_WWW_CLIENT.create(AccountsRetrofitDataSource.class);

    /**
     * These interfaces use the node base URL, the Gson adapters above and the user and password
     * parameters.
     */
    public static final BluetoothNodeRetrofitDataSource BLUETOOTH_NODE_RETROFIT_DATA_SOURCE = NODE_CLIENT.create(BluetoothNodeRetrofitDataSource.class);
    public static final MobileRetrofitDataSource MOBILE_RETROFIT_DATA_SOURCE = NODE_CLIENT.create(MobileRetrofitDataSource.class);
    public static final PositionsRetrofitRepository POSITIONS_RETROFIT_REPOSITORY = NODE_CLIENT.create(PositionsRetrofitRepository.class);
    public static final DevicesRetrofitDataSource DEVICES_RETROFIT_REPOSITORY = NODE_CLIENT.create(DevicesRetrofitDataSource.class);
}
