/*
 * Checks the login fields on the main thread, then posts the email and password through HttpTask
 * and handles the reply in onResult. The reply is converted from XML to JSON. A null or empty
 * result shows HttpTask's error text, a "success" message saves the login and starts the dashboard
 * as a fresh task, and any other message is shown as it stands.
 */
package com.renrino.jukebox.activities;

import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Patterns;
import android.view.View;
import android.widget.EditText;

import androidx.annotation.Nullable;
import androidx.appcompat.app.AppCompatActivity;

import com.renrino.jukebox.App;
import com.renrino.jukebox.R;
import com.renrino.jukebox.config.HttpConfig;
import com.renrino.jukebox.util.HttpTask;
import com.renrino.jukebox.util.JSONHelper;
import com.renrino.jukebox.util.UserHelper;

import java.util.HashMap;
import java.util.Locale;

import org.json.JSONObject;

/**
 * Login form: checks the fields like the sign-up form, posts them through HttpTask and opens the
 * dashboard when the server answers "success".
 */
public class LoginActivity extends AppCompatActivity implements View.OnClickListener {

    EditText eEmail, ePassword;
    /**
     * Shown while the request runs and dismissed at the start of onResult.
     */
    ProgressDialog progressDialog;

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_login);
        findViewById(R.id.back_button).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
        eEmail = findViewById(R.id.email);
        ePassword = findViewById(R.id.password);
        findViewById(R.id.btnLogin).setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        // Lower-cased with Locale.ROOT and trimmed before any check, so mixed case and surrounding
        // spaces never reach the pattern check or the server. The password is sent untrimmed.
        final String email = eEmail.getText().toString().toLowerCase(Locale.ROOT).trim();
        String password = ePassword.getText().toString();
        // The checks run in order and stop at the first failure, so only one toast shows per
        // click.
        if (TextUtils.isEmpty(email)) {
            App.showToast("Enter email");
            return;
        } else if (!Patterns.EMAIL_ADDRESS.matcher(email).matches()) {
            App.showToast("Enter valid email");
            return;
        } else if (TextUtils.isEmpty(password)) {
            App.showToast("Enter password");
            return;
        }

        progressDialog = ProgressDialog.show(this, "", "Logging in, Please wait...", true);
        HashMap<String, String> postData = new HashMap<>();
        postData.put("email", email);
        postData.put("password", password);
        new HttpTask(HttpConfig.getLogin(), postData, new HttpTask.IHttpTask() {
            @Override
            public void onResult(String result, HttpTask t) {
                // The dialog may already be gone, so it is checked before it is dismissed.
                if (progressDialog.isShowing()) {
                    progressDialog.dismiss();
                }
                JSONObject jsonObject = JSONHelper.xmlToJson(result);
                if (jsonObject == null || jsonObject.length() == 0) {
                    App.showToast(t.getError());
                    return;
                }
                String message = JSONHelper.getString(jsonObject, "message");
                if ("success".equalsIgnoreCase(message)) {
                    UserHelper.setLogin(true, email, false);
                    Intent intent = new Intent(LoginActivity.this, DashboardActivity.class);
                    // NEW_TASK with CLEAR_TASK removes the launcher and this form from the back
                    // stack, so back from the dashboard does not return to the login form.
                    intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                    startActivity(intent);
                } else {
                    App.showToast(message);
                }
            }
        }).start();
    }
}
