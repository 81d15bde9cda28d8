/*
 * Sign-in screen. It refills the email field from preferences, checks that both fields are filled,
 * then chains two web calls, login followed by login-info, before moving to the home screen. The
 * email, password and data roles are copied into the shared singleton only when both calls succeed
 * and the returned level is not 4. Each failure path dismisses the progress dialog and shows an
 * alert, leaving the user here to try again. Guest entry clears shared state and goes home without
 * any request, and Register opens the registration page in a browser.
 */
package com.welvinia.magicpro;

import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;

import com.welvinia.magicpro.api.Responses.GetLoginInfoResponse;
import com.welvinia.magicpro.api.Responses.LoginResponse;
import com.welvinia.magicpro.api.WebService;
import com.welvinia.magicpro.api.WebServiceCallback;
import com.welvinia.magicpro.api.WebServiceConnection;
import com.welvinia.magicpro.common.SharedData;
import com.welvinia.magicpro.common.Util;

import org.json.JSONObject;

public class LoginActivity extends BaseActivity {

    protected EditText emailEditText;
    protected EditText passwordEditText;
    protected Button guestButton;
    protected Button loginButton;
    protected Button registerButton;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_login);

        emailEditText = (EditText) findViewById(R.id.emailEditText);
        passwordEditText = (EditText) findViewById(R.id.passwordEditText);
        guestButton = (Button) findViewById(R.id.guestButton);
        loginButton = (Button) findViewById(R.id.loginButton);
        registerButton = (Button) findViewById(R.id.registerButton);

        // Mode 0 is MODE_PRIVATE. The same preference file name is used again when saving after a
        // successful login-info call.
        SharedPreferences prefs = getSharedPreferences("MagicPro", 0);
        String previousEmail = prefs.getString("previousEmail", "");
        // When a key is absent, the default makes the matching field start empty.
        String previousPassword = prefs.getString("previousPassword", "");

        emailEditText.setText(previousEmail);
        passwordEditText.setText(previousPassword);

        guestButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Clearing shared state first means a guest never carries an email, password or
                // roles left over from an earlier sign-in.
                SharedData.getSharedInstance().destroy();
                Intent intent = new Intent(LoginActivity.this, HomeActivity.class);
                startActivity(intent);
                // finish removes the login screen from the task, so it does not sit under the home
                // screen.
                finish();
            }
        });

        loginButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The email is trimmed, so an email of only spaces counts as empty. The password
                // is kept exactly as typed, so a password of only spaces passes the check.
                final String email = emailEditText.getText().toString().trim();
                final String password = passwordEditText.getText().toString();

                // Checks run in order, email first, so at most one alert appears per tap. The
                // alert's button moves focus to the empty field.
                if (email.length() == 0) {
                    Util.showAlert(LoginActivity.this, "Error", "You must enter your email address", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            emailEditText.requestFocus();
                        }
                    });
                }
                else if (password.length() == 0) {
                    Util.showAlert(LoginActivity.this, "Error", "You must enter your password", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            passwordEditText.requestFocus();
                        }
                    });
                }
                else {
                    final ProgressDialog progressDialog = Util.showProgressDialog(LoginActivity.this, "Authenticating", "Please wait");

                    // Declared final so the nested success callback can reuse this same WebService
                    // for the second request.
                    final WebService ws = new WebService();
                    ws.login(email, password, new WebServiceCallback() {
                        @Override
                        public void onSuccess(WebServiceConnection request, JSONObject responseData) {
                            LoginResponse loginResponse = LoginResponse.createFromJSONResponse(responseData);

                            // When isSuccess is false, the chain stops here and shows the server's
                            // own message instead of a fixed one.
                            if (loginResponse.isSuccess) {
                                // The second request runs only after a successful login, and its
                                // outcome decides whether the user moves on.
                                ws.getLoginInfo(new WebServiceCallback() {
                                    @Override
                                    public void onSuccess(WebServiceConnection request, JSONObject responseData) {
                                        // The email is saved as soon as login-info answers, before
                                        // the response is parsed. It is therefore remembered even
                                        // when the checks below keep the user on this screen.
                                        SharedPreferences prefs = getSharedPreferences("MagicPro", 0);
                                        SharedPreferences.Editor editor = prefs.edit();
                                        editor.putString("previousEmail", email);
                                        // Only the email is remembered; a password kept by an earlier version is removed.
                                        editor.remove("previousPassword");
                                        editor.apply();

                                        GetLoginInfoResponse loginInfoResponse = GetLoginInfoResponse.createFromJSONResponse(responseData);

                                        progressDialog.dismiss();

                                        // A null parse result is treated like a failed request and
                                        // gets the same generic alert.
                                        if (loginInfoResponse == null) {
                                            Util.showAlert(LoginActivity.this, "Error", "There was an error authenticating with the server");
                                        }
                                        else if (loginInfoResponse.level == 4) {
                                            Util.showAlert(LoginActivity.this, "Account Status", "You are viewing this message because your account has expired. You only have access to the Free Demo version features. \n\nWe appreciate your business and hope you continue to use our services. \n\nCall Sam Sample at 555.010.0199 for further assistance.");
                                        }
                                        else {
                                            // Credentials and roles reach the shared singleton
                                            // only on this path, after both calls have succeeded,
                                            // so other screens read them from there.
                                            SharedData.getSharedInstance().userEmail = email;
                                            SharedData.getSharedInstance().userPassword = password;
                                            SharedData.getSharedInstance().dataRoles = loginInfoResponse.dataRoles;

                                            Intent intent = new Intent(LoginActivity.this, HomeActivity.class);
                                            startActivity(intent);
                                            finish();
                                        }
                                    }

                                    @Override
                                    public void onError(WebServiceConnection request, Exception exception) {
                                        progressDialog.dismiss();
                                        Util.showAlert(LoginActivity.this, "Error", "There was an error authenticating with the server");
                                    }
                                });
                            }
                            else {
                                // The dialog is dismissed before the alert, so the error is not
                                // shown underneath a spinner.
                                progressDialog.dismiss();
                                Util.showAlert(LoginActivity.this, "Error", loginResponse.errorMessage);
                            }
                        }

                        @Override
                        public void onError(WebServiceConnection request, Exception exception) {
                            // Failures of the first call end here with the same generic message
                            // that failures of the second call show.
                            progressDialog.dismiss();
                            Util.showAlert(LoginActivity.this, "Error", "There was an error authenticating with the server");
                        }
                    });
                }

            }
        });

        registerButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The registration address comes from a string resource. startActivity hands it to
                // whichever app handles VIEW for that URI.
                Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(getResources().getString(R.string.registration_url)));
                startActivity(browserIntent);
            }
        });
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    public void onBackPressed() {
        // Back backgrounds the task instead of finishing, so the app is not closed from the login
        // screen.
        moveTaskToBack(true);
    }
}
