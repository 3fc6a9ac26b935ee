package me.evvazo.gpsexplorer;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;

import me.evvazo.gpsexplorer.Controller.BaseActionActivity;
import me.evvazo.gpsexplorer.Controller.LoginViewController;
import me.evvazo.gpsexplorer.Model.GPSAccount;
import me.evvazo.gpsexplorer.update.controller.register.RegisterAccountActivity;

public class LoginActivity extends BaseActionActivity {

    private static final int REQUEST_REGISTER = 1;

    LoginViewController mLoginController;
    EditText mAccountText;
    EditText mPasswordText;
    EditText mEmailText;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // launched from the home screen there are no extras, so no layout was set
        if (mLayoutId == 0) {
            setContentView(R.layout.activity_login);
        }

        boolean manLogin = !getIntent().getBooleanExtra("autologin", true);
        mLoginController = new LoginViewController(this, manLogin);

        mAccountText = (EditText) findViewById(R.id.login_account);
        mPasswordText = (EditText) findViewById(R.id.login_password);
        mEmailText = (EditText) findViewById(R.id.login_email);

        GPSAccount account = mLoginController.mAccount;
        mAccountText.setText(account.user);
        mPasswordText.setText(account.password);
        mEmailText.setText(account.email);

        findViewById(R.id.login_button).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                pressedLogin();
            }
        });
        findViewById(R.id.register_button).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                pressedRegister();
            }
        });
    }

    void pressedLogin() {
        GPSAccount account = mLoginController.mAccount;
        account.user = mAccountText.getText().toString().trim();
        account.setPassword(mPasswordText.getText().toString());
        account.email = mEmailText.getText().toString().trim();
        mLoginController.startLogin(false, null);
    }

    void pressedRegister() {
        Intent intent = new Intent(this, RegisterAccountActivity.class);
        intent.putExtra("contentid", R.layout.activity_register_account);
        intent.putExtra("bottombar", false);
        startActivityForResult(intent, REQUEST_REGISTER);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == REQUEST_REGISTER && resultCode == RESULT_OK && data != null) {
            mEmailText.setText(data.getStringExtra("email"));
        }
    }
}
