/*
 * Builds the parameter maps for registering an account and for resending the registration mail,
 * and passes each to the matching AccountsRetrofitDataSource method. The request is built and
 * executed synchronously inside the lambda given to AsyncWorker.call, and its Response goes
 * through RetrofitUtil.assertResponse. The server operation is selected by the module and action
 * entries, and both requests also send format=json and nozlib=1.
 */
package me.evvazo.gpsexplorer.update.data.endpoints.accounts;

import java.util.HashMap;

import me.evvazo.gpsexplorer.update.data.RetrofitRepository;
import me.evvazo.gpsexplorer.update.data.models.RegistrationModel;
import me.evvazo.gpsexplorer.update.data.responses.SuccessResponse;
import me.evvazo.gpsexplorer.update.data.responses.accounts.RegisterAccountResponse;
import me.evvazo.gpsexplorer.update.utils.AsyncWorker;
import me.evvazo.gpsexplorer.update.utils.RetrofitUtil;

public class AccountsDataSource implements IAccountsDataSource {

    @Override
    public AsyncWorker.Call<RegisterAccountResponse> registerAccount(RegistrationModel registrationModel) {
        // The map uses double-brace initialisation, an anonymous HashMap subclass filled by its
        // instance initialiser. Retrofit rejects a null value in a @FieldMap, so each
        // RegistrationModel getter used here must return non-null. The newsletter flag is sent as
        // 1 or 0, not true or false.
        return AsyncWorker.call(() -> RetrofitUtil.assertResponse(RetrofitRepository.ACCOUNTS_RETROFIT_DATA_SOURCE.registerAccount(new HashMap<String, Object>() {{
            put("module", "accounts");
            put("action", "register");
            put("contact", registrationModel.getContact());
            put("company", registrationModel.getCompany());
            put("phone", registrationModel.getPhone());
            put("email", registrationModel.getEmail());
            put("newsletter", registrationModel.isNewsletter() ? 1 : 0);
            put("accpwd", registrationModel.getPassword());
            put("billname", registrationModel.getBillingName());
            put("billaddition", registrationModel.getBillingAddition());
            put("billcity", registrationModel.getBillingCity());
            put("billcode", registrationModel.getBillingCode());
            put("billstreet", registrationModel.getBillingStreet());
            put("billcountry", registrationModel.getBillingCountry());
            put("format", "json");
            put("nozlib", 1);
        }}).execute()));
    }

    @Override
    public AsyncWorker.Call<SuccessResponse> resendEmail(int id) {
        // Here the entries become URL query parameters instead of form fields, and Retrofit turns
        // the numeric id into text.
        return AsyncWorker.call(() -> RetrofitUtil.assertResponse(RetrofitRepository.ACCOUNTS_RETROFIT_DATA_SOURCE.resendEmail(new HashMap<String, Object>() {{
            put("module", "accounts");
            put("action", "resendregistrationmail");
            put("format", "json");
            put("nozlib", 1);
            put("id", id);
        }}).execute()));
    }

}
