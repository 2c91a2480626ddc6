/*
 * Registration screen that reuses the parent's login form and adds a confirm-password field.
 * Validation checks the login, then the password, then the confirmation, and stops at the first
 * failure. The confirmation must be non-empty, must pass the parent's password check and must
 * equal the parent's password field.
 */
package com.lanravik.cosmo_bike_android.connection;

import android.os.Bundle;
import android.support.design.widget.TextInputEditText;
import android.text.TextUtils;
import android.view.View;

import com.lanravik.cosmo_bike_android.R;

public class ConnectionRegisterActivity extends AbstractLoginRegisterActivity {

    // UI references.
    private TextInputEditText confirmPasswordView;

    private String confirmPassword = null;

    private static final String TAG = "ConnectionRegisterActivity";


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_connection_register);


        // Set up the login form.
        initView();

        // Looked up after initView. validateConfirmPassword dereferences this field, so the layout
        // must contain the confirm_password view.
        confirmPasswordView = (TextInputEditText) findViewById(R.id.confirm_password);

    }

    @Override
    protected boolean validate() {
        // Because && short-circuits, a failing login hides any password error, and the
        // confirmation check runs only when both earlier checks pass.
        return validateLogin() && validatePassword() && validateConfirmPassword();
    }

    private boolean validateConfirmPassword(){
        // Clears the previous error first, so a field that is now valid does not keep an old
        // message.
        confirmPasswordView.setError(null);
        boolean ok = true;
        View focusView = null;

        // Check the confirmation is filled, valid and matches the password.
        String confirmPwd = confirmPasswordView.getText().toString();
        if (TextUtils.isEmpty(confirmPwd)) {
            confirmPasswordView.setError(getString(R.string.error_field_required));
            focusView = confirmPasswordView;
            ok = false;
        } else if (!isPasswordValid(confirmPwd)) {
            confirmPasswordView.setError(getString(R.string.error_invalid_password));
            focusView = confirmPasswordView;
            ok = false;
        } else if (!password.equals(confirmPwd)){
            confirmPasswordView.setError(getString(R.string.error_incorrect_password));
            focusView = confirmPasswordView;
            ok = false;
        }
        if (ok){
            // Stored only on success, so it stays null until a check passes.
            confirmPassword = confirmPwd;
        }
        return ok;
    }
}
