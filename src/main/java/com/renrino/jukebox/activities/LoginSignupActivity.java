/*
 * Checks the saved login before any layout is inflated. The logged-in path starts the dashboard
 * and finishes, so this screen is not left on the back stack. The other path wires two buttons
 * that each start a form above this screen, so back from either form returns here.
 */
package com.renrino.jukebox.activities;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import androidx.annotation.Nullable;
import androidx.appcompat.app.AppCompatActivity;

import com.renrino.jukebox.R;
import com.renrino.jukebox.util.UserHelper;

/**
 * Launcher: a logged-in user goes straight to the dashboard, anyone else chooses log in or sign up.
 */
public class LoginSignupActivity extends AppCompatActivity implements View.OnClickListener {

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (UserHelper.isLogin()) {
            startActivity(new Intent(this, DashboardActivity.class));
            finish();
            // The return keeps setContentView from running on a screen that is already finishing.
            return;
        }
        setContentView(R.layout.activity_login_signup);
        findViewById(R.id.btnLogin).setOnClickListener(this);
        findViewById(R.id.btnSignup).setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        if (v.getId() == R.id.btnLogin) {
            startActivity(new Intent(this, LoginActivity.class));
        } else if (v.getId() == R.id.btnSignup) {
            startActivity(new Intent(this, SignupActivity.class));
        }
    }
}
