/*
 * Screen for writing a message to a device, which can be shown translated before it is sent. The
 * activity only displays and forwards input: taps, focus changes and the send menu item go to the
 * presenter with the current text and cursor, and the presenter answers through the View methods.
 * The presenter's State is saved into the bundle. The presenter object itself is handed across a
 * configuration change and reattached, so a pending reply still reaches the new screen. After a
 * send, the result RESULT_OK is returned to the caller and the screen closes.
 */
package me.evvazo.gpsexplorer.update.controller.messagecompose;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.NumberPicker;
import android.widget.TextView;

import me.evvazo.gpsexplorer.Controller.BaseActionActivity;
import me.evvazo.gpsexplorer.Controller.BaseActionController;
import me.evvazo.gpsexplorer.Model.DeviceManager;
import me.evvazo.gpsexplorer.Model.GPSApiUtils;
import me.evvazo.gpsexplorer.Model.GPSDevice;
import me.evvazo.gpsexplorer.R;

public class MessageComposeActivity extends BaseActionActivity implements MessageComposeContract.View, TextWatcher {

    private static final int TITLES[] = {R.string.Neue_Nachricht};

    private static final String KEY_STATE = "state";

    /**
     * At most one progress dialog exists at a time; the field is null when none is shown.
     */
    ProgressDialog progressDialog;

    /**
     * Stays null when a title extra is given or no device is selected, and is passed as is to
     * clickedSendMessage.
     */
    Integer deviceId;

    LinearLayout showTranslationView;

    EditText enterMessageEditText;
    TextView showTranslationText;
    TextView translationFlagText;
    TextView translationLanguageText;
    InputMethodManager inputMethodManager;

    private MessageComposeContract.Presenter presenter;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        inputMethodManager = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
        mTitles = TITLES;
        mController = new BaseActionController() {
        };
        // A saved State is restored after recreation; otherwise, including when the bundle holds
        // none, a fresh State is used.
        MessageComposeContract.State state = (savedInstanceState != null) ? savedInstanceState.<MessageComposeContract.State>getParcelable(KEY_STATE) : null;
        if (state == null) {
            state = new MessageComposeContract.State();
        }
        // a screen recreated while a translation or send is on its way takes over its presenter and so the reply
        presenter = (MessageComposePresenter) getLastCustomNonConfigurationInstance();
        if (presenter == null) {
            presenter = new MessageComposePresenter(this, this, state);
        } else {
            ((MessageComposePresenter) presenter).attach(this, this);
        }
        super.onCreate(savedInstanceState);
        int title = getIntent().getIntExtra("title", 0);
        // A nonzero title extra sets the title and skips reading the selected device.
        if (title != 0) {
            setTitle(title);
        } else {
            GPSDevice device = DeviceManager.getDeviceManager().selectedDevice();
            if (device != null) {
                deviceId = device.getIdNum();
            }
        }
        initUi();
        // The presenter is started only after initUi has looked up the widgets that its View
        // callbacks use.
        presenter.onCreate();
    }

    private void initUi() {
        enterMessageEditText = (EditText) findViewById(R.id.edit_text_enter_message);
        showTranslationText = (TextView) findViewById(R.id.show_translation_text);
        showTranslationView = (LinearLayout) findViewById(R.id.showTranslationView);
        translationFlagText = (TextView) findViewById(R.id.translation_flag);
        translationLanguageText = (TextView) findViewById(R.id.translation_language);

        // Removing first keeps the activity from being registered twice as a watcher on the same
        // field.
        enterMessageEditText.removeTextChangedListener(this);
        enterMessageEditText.addTextChangedListener(this);

        // Focusing the box while the translation is shown asks the presenter to toggle back. The
        // call is posted so it runs after the focus change has been handled.
        enterMessageEditText.setOnFocusChangeListener((view, hasFocus) -> {
            if (hasFocus) {onClickedMessageBox();}
        });
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {

        // Returning false from the click listener leaves the click unconsumed, so the normal menu
        // handling still runs afterwards.
        mMenuRight = menu.add(Menu.NONE, 200, Menu.NONE, getString(R.string.Senden));
        mMenuRight.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
        super.onCreateOptionsMenu(menu);

        setHome(0, R.string.Abbrechen);

        mMenuRight.setOnMenuItemClickListener(item -> {
            presenter.clickedSendMessage(getEnteredMessage(), deviceId);
            return false;
        });

        return true;
    }

    private String getEnteredMessage() {
        return enterMessageEditText.getText().toString();
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        return presenter;
    }

    @Override
    protected void onDestroy() {
        // Dismisses any open progress dialog so it does not outlive the activity's window.
        setDisplayLoading(false, false);
        super.onDestroy();
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        outState.putParcelable(KEY_STATE, presenter.getState());
        super.onSaveInstanceState(outState);
    }

    public void onSelectTranslationClick(View view) {
        showTranslationPicker();
    }

    public void onShowTranslationClick(View view) {
        presenter.toggledShowTranslationButton(getEnteredMessage(), enterMessageEditText.getSelectionStart());
    }

    private void onClickedMessageBox() {
        if (presenter.getState().showTranslation) {
            enterMessageEditText.post(() -> presenter.toggledShowTranslationButton(getEnteredMessage(), enterMessageEditText.getSelectionStart()));
        }
    }

    @Override
    public void setDisplayedMessage(String message, int selectionStart, boolean focus) {
        enterMessageEditText.setText(message);
        if (focus) {
            enterMessageEditText.clearFocus();
            enterMessageEditText.setTextColor(getResources().getColor(R.color.gray));
            inputMethodManager.hideSoftInputFromWindow(enterMessageEditText.getWindowToken(), 0);
            showTranslationText.setText(R.string.message_compose_hide_translation);
        } else {
            enterMessageEditText.requestFocus();
            enterMessageEditText.setSelection(selectionStart);
            enterMessageEditText.setTextColor(getResources().getColor(R.color.black));
            showTranslationText.setText(R.string.message_compose_show_translation);
            enterMessageEditText.postDelayed(() -> inputMethodManager.showSoftInput(enterMessageEditText, InputMethodManager.SHOW_IMPLICIT), 100);
        }
    }

    @Override
    public void setDisplayedTranslation(MessageComposeTranslation translation) {
        if (translation == null) {
            translationFlagText.setText(null);
            translationLanguageText.setText(null);
        } else {
            translationFlagText.setText(translation.flag.getFlag());
            translationLanguageText.setText(translation.nameId);
        }
        checkTranslateButton();
    }

    @Override
    public void setDisplayLoading(boolean loading, boolean sending) {
        // A repeated loading call keeps the first dialog and its text, so a load followed by a
        // send still shows the loading label.
        if (loading) {
            if (progressDialog == null) {
                progressDialog = ProgressDialog.show(this, "", getString(sending ? R.string.Sendening : R.string.loading));
            }
        } else {
            if (progressDialog != null) {
                progressDialog.dismiss();
                progressDialog = null;
            }
        }
    }

    @Override
    public void displayError(Throwable e, Integer messageRes) {
        // A message resource takes precedence over the exception, and the generic loading error is
        // shown when both are null.
        if (messageRes != null) {
            GPSApiUtils.alertView(this, messageRes.intValue());
        } else if (e != null) {
            GPSApiUtils.alertView(this, e);
        } else {
            GPSApiUtils.alertView(this, R.string.Fehler_beim_Laden);
        }
    }

    @Override
    public void messageSent() {
        setResult(Activity.RESULT_OK, null);
        finish();
    }

    void showTranslationPicker() {
        // Picker entry 0 is no translation and entry i is values()[i - 1]. For a chosen
        // translation with ordinal 2, the wheel starts at 3; OK on 3 gives index 2 and the same
        // translation, while OK on 0 gives index -1 and null.
        String[] values = new String[MessageComposeTranslation.values().length + 1];
        values[0] = getString(R.string.message_compose_no_translation);
        int i = 1;
        for (MessageComposeTranslation translation : MessageComposeTranslation.values()) {
            values[i++] = translation.flag.getFlag() + " " + getString(translation.nameId);
        }
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(R.string.message_compose_no_translation);
        NumberPicker picker = new NumberPicker(this);
        picker.setDisplayedValues(values);
        picker.setMinValue(0);
        picker.setMaxValue(values.length - 1);
        picker.setWrapSelectorWheel(false);
        if (presenter.getState().translation == null) {
            picker.setValue(0);
        } else {
            picker.setValue(presenter.getState().translation.ordinal() + 1);
        }
        builder.setPositiveButton(R.string.action_ok, (dialog, which) -> {
            int index = picker.getValue() - 1;
            MessageComposeTranslation translation = (index == -1) ? null : MessageComposeTranslation.values()[index];
            presenter.selectedTranslation(getEnteredMessage(), enterMessageEditText.getSelectionStart(), translation);
        });
        builder.setNegativeButton(R.string.Abbrechen, null);
        builder.setView(picker);
        AlertDialog dialog = builder.create();
        dialog.show();
    }

    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after) {

    }

    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {

    }

    @Override
    public void afterTextChanged(Editable s) {
        checkTranslateButton();
    }

    private void checkTranslateButton() {
        // The translation toggle works only with a chosen translation and a non-blank message;
        // otherwise it is disabled and its text dimmed to 0.3 alpha. This check runs after each
        // edit and each translation change.
        if (presenter.getState().translation == null || getEnteredMessage().trim().isEmpty()) {
            showTranslationView.setClickable(false);
            showTranslationView.setFocusable(false);
            showTranslationText.setAlpha(0.3f);
        } else {
            showTranslationView.setFocusable(true);
            showTranslationView.setClickable(true);
            showTranslationText.setAlpha(1.0f);
        }
    }
}
