/*
 * Contract for account operations; each method returns an AsyncWorker.Call that yields the parsed
 * response instead of sending the request itself.
 */
package me.evvazo.gpsexplorer.update.data.endpoints.accounts;

import me.evvazo.gpsexplorer.update.data.models.RegistrationModel;
import me.evvazo.gpsexplorer.update.data.responses.SuccessResponse;
import me.evvazo.gpsexplorer.update.data.responses.accounts.RegisterAccountResponse;
import me.evvazo.gpsexplorer.update.utils.AsyncWorker;

public interface IAccountsDataSource {

    AsyncWorker.Call<RegisterAccountResponse> registerAccount(RegistrationModel registrationModel);

    AsyncWorker.Call<SuccessResponse> resendEmail(int id);
}
