/*
 * Handles a new-account registration form. It validates the form fields, builds a
 * RegistrationModel and submits it through Repository.ACCOUNTS_DATA_SOURCE behind a progress
 * dialog. The activity returns RESULT_OK with the email as an extra when the account was created
 * or when the server asks for the email to be sent again; in every other case it stays open or
 * returns RESULT_CANCELED. The chosen country is held as a code in selectedCountry, picked through
 * a NumberPicker dialog and kept across recreation through the instance state bundle.
 */
package me.evvazo.gpsexplorer.update.controller.register;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.preference.PreferenceManager;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.NumberPicker;
import android.widget.Switch;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import me.evvazo.gpsexplorer.Controller.BaseActionActivity;
import me.evvazo.gpsexplorer.Controller.BaseActionController;
import me.evvazo.gpsexplorer.Model.GPSApiUtils;
import me.evvazo.gpsexplorer.R;
import me.evvazo.gpsexplorer.update.C;
import me.evvazo.gpsexplorer.update.Repository;
import me.evvazo.gpsexplorer.update.data.models.RegistrationModel;
import me.evvazo.gpsexplorer.update.utils.Country;
import me.evvazo.gpsexplorer.update.utils.debug.Logger;

public class RegisterAccountActivity extends BaseActionActivity {
  private static final int LAYOUT = R.layout.activity_register_account;
  private static final int[] TITLES = new int[] { R.string.register_create_new_account };
  private static final String INSTANCE_KEY_SELECTED_COUNTRY = "selected_country";

  private InputMethodManager inputMethodManager;
  private EditText contactPerson;
  private EditText company;
  private EditText phone;
  private EditText email;
  private EditText password;
  private EditText confirmPassword;
  private EditText receiver;
  private EditText additive;
  private EditText street;
  private EditText plz;
  private EditText city;
  private TextView country;
  private Switch subscribeNewsletter;
  /**
   * Country.valueOf in onResume looks this up by enum constant name, so any code stored here must
   * match a Country constant exactly, including case.
   */
  private String selectedCountry = "DE";

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    // Title and controller are assigned before super.onCreate so they are already in place when
    // the base activity sets itself up.
    mTitles = TITLES;
    mController = new BaseActionController() { /* Nothing */ };

    super.onCreate(savedInstanceState);

    // Runs after super.onCreate because findViewById needs the content view to be set.
    setupUi();

    // Cancelled is the default result; only the success paths in pressedRegister replace it with
    // RESULT_OK.
    setResult(RESULT_CANCELED);
  }

  @Override
  protected void onResume() {
    super.onResume();

    // Android calls onRestoreInstanceState before onResume, so after recreation the label shows
    // the restored country, not the default.
    country.setText(Country.valueOf(selectedCountry).getResource());
  }

  @Override
  protected void onSaveInstanceState(Bundle outState) {
    outState.putString(INSTANCE_KEY_SELECTED_COUNTRY, selectedCountry);
    super.onSaveInstanceState(outState);
  }

  @Override
  protected void onRestoreInstanceState(Bundle savedInstanceState) {
    // Falls back to "DE", the same default as the field, when the bundle has no saved country.
    selectedCountry = savedInstanceState.getString(INSTANCE_KEY_SELECTED_COUNTRY, "DE");
    super.onRestoreInstanceState(savedInstanceState);
  }

  @Override
  public boolean onCreateOptionsMenu(Menu menu) {
    getMenuInflater().inflate(R.menu.register_menu, menu);
    return true;
  }

  @Override
  public boolean onOptionsItemSelected(MenuItem item) {
    int id = item.getItemId();

    if (id == R.id.action_register) {
      pressedRegister();
      return true;
    }

    return super.onOptionsItemSelected(item);
  }

  private void setupUi() {
    // Variables
    inputMethodManager = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);

    contactPerson = (EditText) findViewById(R.id.register_contact_person);
    company = (EditText) findViewById(R.id.register_company);
    phone = (EditText) findViewById(R.id.register_phone);
    email = (EditText) findViewById(R.id.register_email);
    password = (EditText) findViewById(R.id.register_password);
    confirmPassword = (EditText) findViewById(R.id.register_confirm_password);
    receiver = (EditText) findViewById(R.id.register_receiver);
    additive = (EditText) findViewById(R.id.register_additive);
    street = (EditText) findViewById(R.id.register_street);
    plz = (EditText) findViewById(R.id.register_plz);
    city = (EditText) findViewById(R.id.register_city);
    country = (TextView) findViewById(R.id.register_country);
    subscribeNewsletter = (Switch) findViewById(R.id.register_subscribe_newsletter);
  }

  /**
   * Validation order decides focus: each check sets an error on its field, and focusView keeps
   * only the first failing field, so with phone and city both empty, phone gets focus. Company and
   * additive are never checked, so they may be left blank.
   */
  private void pressedRegister() {
    contactPerson.setError(null);
    company.setError(null);
    phone.setError(null);
    email.setError(null);
    password.setError(null);
    confirmPassword.setError(null);
    receiver.setError(null);
    additive.setError(null);
    street.setError(null);
    plz.setError(null);
    city.setError(null);
    country.setError(null);

    String contactPerson = this.contactPerson.getText().toString().trim();
    String company = this.company.getText().toString().trim();
    String phone = this.phone.getText().toString().trim();
    String email = this.email.getText().toString().trim();
    // Passwords are not trimmed, so leading or trailing spaces count and must match in both
    // fields.
    String password = this.password.getText().toString();
    String confirmPassword = this.confirmPassword.getText().toString();
    String receiver = this.receiver.getText().toString().trim();
    String additive = this.additive.getText().toString().trim();
    String street = this.street.getText().toString().trim();
    String plz = this.plz.getText().toString().trim();
    String city = this.city.getText().toString().trim();
    boolean isSubscribeNewsletter = subscribeNewsletter.isChecked();

    View focusView = null;

    if (contactPerson.isEmpty()) {
      this.contactPerson.setError(getString(R.string.error_contact_person_missing));
      focusView = this.contactPerson;
    }

    if (phone.isEmpty()) {
      this.phone.setError(getString(R.string.error_phone_missing));
      focusView = (focusView != null) ? focusView : this.phone;
    }

    if (email.isEmpty()) {
      this.email.setError(getString(R.string.error_email_missing));
      focusView = (focusView != null) ? focusView : this.email;
    }

    if (!C.EMAIL_PATTERN.matcher(email.toLowerCase()).matches()) {
      this.email.setError(getString(R.string.email_invalid));
      focusView = (focusView != null) ? focusView : this.email;
    }

    if (password.isEmpty()) {
      this.password.setError(getString(R.string.error_password_missing));
      focusView = (focusView != null) ? focusView : this.password;
    }

    if (confirmPassword.isEmpty()) {
      this.confirmPassword.setError(getString(R.string.error_confirm_password_missing));
      focusView = (focusView != null) ? focusView : this.confirmPassword;
    }

    // Runs even when both passwords are empty; the earlier checks have already flagged that case.
    if (!password.equals(confirmPassword)) {
      this.confirmPassword.setError(getString(R.string.error_passwords_not_matching));
      focusView = (focusView != null) ? focusView : this.confirmPassword;
    }

    if (receiver.isEmpty()) {
      this.receiver.setError(getString(R.string.error_receiver_missing));
      focusView = (focusView != null) ? focusView : this.receiver;
    }

    if (street.isEmpty()) {
      this.street.setError(getString(R.string.error_street_missing));
      focusView = (focusView != null) ? focusView : this.street;
    }

    if (plz.isEmpty()) {
      this.plz.setError(getString(R.string.error_plz_missing));
      focusView = (focusView != null) ? focusView : this.plz;
    }

    if (city.isEmpty()) {
      this.city.setError(getString(R.string.error_city_missing));
      focusView = (focusView != null) ? focusView : this.city;
    }

    // Any failed check stops the submission here; nothing is sent until every checked field
    // passes.
    if (focusView != null) {
      focusView.requestFocus();
    } else {
      final RegistrationModel registrationModel =
          new RegistrationModel(contactPerson, company, phone, email,
              isSubscribeNewsletter, password, receiver, additive, city,
              plz, street, selectedCountry);
      // The dialog is dismissed in both the success and failure callbacks.
      final ProgressDialog dialog = GPSApiUtils.progressDlg(this, R.string.loading, 0);

      Repository.ACCOUNTS_DATA_SOURCE.registerAccount(registrationModel)
          .success(response -> {
            dialog.dismiss();

            // A successful registration stores the new account id and the current time in the
            // default shared preferences before returning the email to the caller.
            if (response.isSuccess()) {
              int accountId = response.getData().getId();
              PreferenceManager.getDefaultSharedPreferences(this).edit()
                  .putInt("register_account_id", accountId)
                  .putLong("register_account_date", System.currentTimeMillis())
                  .apply();

              Intent resultIntent = new Intent();
              resultIntent.putExtra("email", registrationModel.getEmail());
              setResult(RESULT_OK, resultIntent);
              finish();
            } else if ("Email already exists >> resend email".equals(response.getReason())) {
              PreferenceManager.getDefaultSharedPreferences(this).edit()
                  .remove("register_account_id")
                  .remove("register_account_date")
                  .apply();

              Intent resultIntent = new Intent();
              resultIntent.putExtra("email", registrationModel.getEmail());
              setResult(RESULT_OK, resultIntent);
              finish();
            } else if ("E-Mail/Account already exists".equals(response.getReason())) {
              // An existing account shows an alert and keeps the form open with RESULT_CANCELED
              // still set.
              GPSApiUtils.alertView(RegisterAccountActivity.this, R.string.register_account_already_exists);
            } else {
              Logger.d(response);
              // Any other reason is logged and shown to the user as it came from the server.
              GPSApiUtils.alertView(RegisterAccountActivity.this, response.getReason());
            }
          })
          .fail(e -> {
            Logger.e(e);
            dialog.dismiss();

            // Transport or request errors close the dialog and show an alert built from the
            // exception; the form stays open.
            GPSApiUtils.alertView(RegisterAccountActivity.this, e);
          })
          .run();
    }
  }

  /**
   * Each field click handler focuses its field and asks for the soft keyboard. The null check
   * covers getSystemService returning no input manager.
   */
  public void onContactPersonClick(View view) {
    contactPerson.requestFocus();

    if (inputMethodManager != null) {
      inputMethodManager.showSoftInput(contactPerson, InputMethodManager.SHOW_IMPLICIT);
    }
  }

  public void onPhoneClick(View view) {
    phone.requestFocus();

    if (inputMethodManager != null) {
      inputMethodManager.showSoftInput(phone, InputMethodManager.SHOW_IMPLICIT);
    }
  }

  public void onEmailClick(View view) {
    email.requestFocus();

    if (inputMethodManager != null) {
      inputMethodManager.showSoftInput(email, InputMethodManager.SHOW_IMPLICIT);
    }
  }

  public void onPasswordClick(View view) {
    password.requestFocus();

    if (inputMethodManager != null) {
      inputMethodManager.showSoftInput(password, InputMethodManager.SHOW_IMPLICIT);
    }
  }

  public void onConfirmPasswordClick(View view) {
    confirmPassword.requestFocus();

    if (inputMethodManager != null) {
      inputMethodManager.showSoftInput(confirmPassword, InputMethodManager.SHOW_IMPLICIT);
    }
  }

  public void onReceiverClick(View view) {
    receiver.requestFocus();

    if (inputMethodManager != null) {
      inputMethodManager.showSoftInput(receiver, InputMethodManager.SHOW_IMPLICIT);
    }
  }

  public void onAdditiveClick(View view) {
    additive.requestFocus();

    if (inputMethodManager != null) {
      inputMethodManager.showSoftInput(additive, InputMethodManager.SHOW_IMPLICIT);
    }
  }

  public void onStreetClick(View view) {
    street.requestFocus();

    if (inputMethodManager != null) {
      inputMethodManager.showSoftInput(street, InputMethodManager.SHOW_IMPLICIT);
    }
  }

  public void onPlzClick(View view) {
    plz.requestFocus();

    if (inputMethodManager != null) {
      inputMethodManager.showSoftInput(plz, InputMethodManager.SHOW_IMPLICIT);
    }
  }

  public void onCityClick(View view) {
    city.requestFocus();

    if (inputMethodManager != null) {
      inputMethodManager.showSoftInput(city, InputMethodManager.SHOW_IMPLICIT);
    }
  }

  /**
   * Builds the picker list on each click from every Country, using localized names, sorted by name
   * without regard to case, so the order follows the device language.
   */
  public void onCountryClick(View view) {
    final NumberPicker picker = new NumberPicker(this);

    final List<CountryModel> countries = new ArrayList<>();
    for (Country country : Country.values()) {
      countries.add(new CountryModel(country.getCode(), getString(country.getResource())));
    }
    Collections.sort(countries, (o1, o2) -> o1.getName().compareToIgnoreCase(o2.getName()));

    final String[] items = new String[countries.size()];
    int value = 0;
    for (int i = 0; i < countries.size(); i++) {
      CountryModel model = countries.get(i);
      items[i] = model.getName();
      // Finds the index of the current code in the sorted list; if no code matches, value stays 0
      // and the picker opens on the first name. For example, with sorted names A, B, C and B's
      // code selected, value becomes 1.
      if (model.getCode().equalsIgnoreCase(selectedCountry)) {
        value = i;
      }
    }

    picker.setMinValue(0);
    // The picker range 0..size-1 lines up with indexes into the sorted list, so picker.getValue()
    // selects the matching CountryModel.
    picker.setMaxValue(countries.size() - 1);
    picker.setWrapSelectorWheel(false);
    picker.setValue(value);
    picker.setDisplayedValues(items);
    picker.setLayoutParams(new ViewGroup.LayoutParams(
        ViewGroup.LayoutParams.WRAP_CONTENT,
        ViewGroup.LayoutParams.MATCH_PARENT));

    new AlertDialog.Builder(this).setTitle("Land w\u00e4hlen")
        .setView(picker)
        .setPositiveButton(R.string.action_ok, (dialog, which) -> {
          // Only OK changes the label and selectedCountry; the negative button has no listener and
          // leaves both unchanged.
          CountryModel model = countries.get(picker.getValue());
          country.setText(model.getName());
          selectedCountry = model.getCode();
        })
        .setNegativeButton(R.string.Abbrechen, null)
        .show();
  }
}
