// Stand-in for the Facebook SDK's LoginManager, which the registry does not serve: logOut only
// logs, so that a caller can see it happened.
package com.facebook.login;

import android.util.Log;

public class LoginManager {

    private static final LoginManager INSTANCE = new LoginManager();

    private LoginManager() {
    }

    public static LoginManager getInstance() {
        return INSTANCE;
    }

    /**
     * Here logOut only logs, unlike the SDK, which also clears the current access token and
     * profile.
     */
    public void logOut() {
        Log.i("LoginManager", "logOut");
    }
}
