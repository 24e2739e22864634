/*
 * Collects a name, email, password and its confirmation, checks them locally, and posts them to
 * the signup endpoint through HttpTask while a progress dialog covers the screen. onCreate wires
 * the fields and the signup button to onClick, which validates the input and starts the request.
 * The task's callback closes the dialog, converts the XML reply to JSON and reads its "message". A
 * message containing the verify-email phrase leads to an alert and then to LoginActivity; any
 * other reply, or a parse failure, is shown as a toast.
 */
package com.renrino.jukebox.activities;

import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Patterns;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;

import androidx.annotation.Nullable;
import androidx.appcompat.app.AppCompatActivity;

import com.renrino.jukebox.App;
import com.renrino.jukebox.R;
import com.renrino.jukebox.config.HttpConfig;
import com.renrino.jukebox.util.HttpTask;
import com.renrino.jukebox.util.JSONHelper;
import com.renrino.jukebox.widgets.AlertHelper;

import java.util.HashMap;
import java.util.Locale;
import java.util.regex.Pattern;

import org.json.JSONObject;

public class SignupActivity extends AppCompatActivity implements View.OnClickListener {

    EditText eName, eEmail, ePassword, eConfirmPwd;
    ProgressDialog progressDialog;
    HttpTask task;

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        // The no-title feature must be requested before any content is added, so this comes ahead
        // of setContentView.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_signup);

        ImageButton btnBack = findViewById(R.id.back_button);
        btnBack.setImageResource(R.drawable.abc_ic_ab_back_material);
        btnBack.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

        eName = findViewById(R.id.name);
        eEmail = findViewById(R.id.email);
        ePassword = findViewById(R.id.password);
        eConfirmPwd = findViewById(R.id.c_password);

        Button btnSignup = findViewById(R.id.btnSignup);
        btnSignup.setOnClickListener(this);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    public void onClick(View v) {
        if (v.getId() == R.id.btnSignup) {
            String name = eName.getText().toString();
            // Email is lowercased with the root locale, so the result doesn't depend on device
            // language, and is trimmed before validation; the name is neither trimmed nor
            // lowercased, so a name made only of spaces passes the empty check.
            String email = eEmail.getText().toString().toLowerCase(Locale.ROOT).trim();
            String password = ePassword.getText().toString();
            String c_password = eConfirmPwd.getText().toString();

            // Checks run in order, and the first failure shows its toast and stops; for example, a
            // filled name with an empty email shows only "Enter email", even if the passwords also
            // differ.
            if (TextUtils.isEmpty(name)) {
                App.showToast("Enter name");
                return ;
            } else if (TextUtils.isEmpty(email)) {
                App.showToast("Enter email");
                return ;
            } else if (!isEmail(email)) {
                App.showToast("Enter valid email");
                return ;
            } else if (TextUtils.isEmpty(password)) {
                App.showToast("Enter password");
                return ;
            } else if (TextUtils.isEmpty(c_password)) {
                App.showToast("Enter confirm password");
                return ;
            } else if (!password.equals(c_password)) {
                App.showToast("Confirm password doesn't match!");
                return ;
            }

            // The indeterminate dialog is kept in a field so dismiss() can close it from the HTTP
            // callback.
            progressDialog = ProgressDialog.show(SignupActivity.this, "", "Creating, Please wait...", true);
            HashMap<String, String> postData = new HashMap<>();
            postData.put("name", name);
            // HttpWebClient URL-encodes every value, so the fields are put in as typed.
            postData.put("email", email);
            postData.put("password", password);
            postData.put("verify", c_password);
            task = new HttpTask(HttpConfig.getSignup(), postData, new HttpTask.IHttpTask() {
                @Override
                public void onResult(String result, HttpTask t) {
                    // The dialog is dismissed before parsing so it closes on every outcome,
                    // including the exception path below.
                    dismiss();
                    try {
                        JSONObject jsonObject = JSONHelper.xmlToJson(result);
                        // A null or empty object means nothing usable came back, so the task's own
                        // error text is shown instead.
                        if (jsonObject == null || jsonObject.length() == 0) {
                            App.showToast(t.getError());
                        } else {
                            // getString throws when "message" is absent; that lands in the catch
                            // below and shows the task error.
                            String message = jsonObject.getString("message");
                            // Success is recognised only by this exact substring of the server
                            // message; any other wording, including different casing, falls to the
                            // toast branch.
                            if (message.contains("thanks for joining please verify your email")) {
                                AlertHelper.showAlert(SignupActivity.this, "Verify email", message, "Ok", new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        // Finishing after starting login removes signup from the
                                        // back stack.
                                        startActivity(new Intent(SignupActivity.this, LoginActivity.class));
                                        finish();
                                    }
                                });
                            } else {
                                App.showToast(message);
                            }
                        }
                    } catch (Exception e) {
                        App.showToast(t.getError());
                    }
                }
            });
            task.start();
        }
    }

    private boolean isEmail(String email) {
        Pattern pattern = Patterns.EMAIL_ADDRESS;
        // matches() requires the whole string to fit the platform email pattern, not just a part
        // of it.
        return pattern.matcher(email).matches();
    }

    private void dismiss() {
        // The null check covers a call made before any dialog exists, and isShowing avoids
        // dismissing twice.
        if (progressDialog != null && progressDialog.isShowing()) {
            progressDialog.dismiss();
        }
    }
}
