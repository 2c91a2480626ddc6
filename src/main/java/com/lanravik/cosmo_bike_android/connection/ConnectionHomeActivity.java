package com.lanravik.cosmo_bike_android.connection;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Toast;

import com.lanravik.cosmo_bike_android.R;

/**
 * Login form, with the links to the registration and to the forgotten password page.
 */
public class ConnectionHomeActivity extends AbstractLoginRegisterActivity {

    private static final int FORGOT_PASSWORD_REQUEST = 1;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_connection_home);

        // Set up the login form.
        initView();

        findViewById(R.id.register_link).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                startActivity(new Intent(ConnectionHomeActivity.this, ConnectionRegisterActivity.class));
            }
        });
        findViewById(R.id.forgot_password_link).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                startActivityForResult(new Intent(ConnectionHomeActivity.this, ForgotPasswordActivity.class), FORGOT_PASSWORD_REQUEST);
            }
        });
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == FORGOT_PASSWORD_REQUEST && resultCode == RESULT_OK) {
            Toast.makeText(this, R.string.forgot_password_done, Toast.LENGTH_LONG).show();
        }
    }

    @Override
    protected boolean validate() {
        return validateLogin() && validatePassword();
    }
}
