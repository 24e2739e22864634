/*
 * Keeps the user's login state in AppPref. On each login it saves a new access token based on the
 * current time and asks the server about the user's subscription. setLogin writes the token, login
 * flag, email and Facebook flag, in that order, and then sends the email to the
 * verify-subscription endpoint through an HttpTask. If the reply has status 1, it starts a
 * purchase of the first DashboardActivity product through SubscriptionHelper. logout resets the
 * flags and then clears both AppPref and the default shared preferences.
 */
package com.renrino.jukebox.util;

import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.util.Log;

import com.renrino.jukebox.App;
import com.renrino.jukebox.activities.DashboardActivity;
import com.renrino.jukebox.config.HttpConfig;
import com.renrino.jukebox.inapp.SubscriptionHelper;

import java.util.HashMap;

import org.json.JSONObject;

public class UserHelper {
    public static final String KEY_LOGIN = "key_uer_login";
    public static final String KEY_EMAIL = "key_uer_email";
    public static final String KEY_LOGIN_FROM_FB = "key_uer_email_fb";

    public static void setLogin(boolean login, String email, boolean fromFb) {
        // The token is refreshed before the login flag is written, so getAccessToken always
        // reflects the latest setLogin call.
        generateNewAccessToken();
        AppPref.getInstance().putBoolean(KEY_LOGIN, login);
        AppPref.getInstance().putString(KEY_EMAIL, email);
        AppPref.getInstance().putBoolean(KEY_LOGIN_FROM_FB, fromFb);
        checkSubscriptionStatus(email);
    }

    private static void checkSubscriptionStatus(final String email) {
        final HashMap<String, String> params = new HashMap<>();
        params.put("email", email);
        HttpTask httpTask = new HttpTask(HttpConfig.getGetVerifySubscription(), params, new HttpTask.IHttpTask() {
            @Override
            public void onResult(String result, HttpTask task) {
                // An empty JSON object returns without action. A reply that cannot be parsed, or
                // that lacks "status", throws an exception that is caught here, so the
                // subscription state stays as it was.
                try {
                    Log.v("checkSubscriptionStatus" , result);
                    JSONObject object = new JSONObject(result);
                    if (object.length() == 0) {
                        return;
                    }
                    int status = object.getInt("status");
                    // Only status 1 starts the purchase. Any other value does nothing.
                    if (status ==1 ) {
                         SubscriptionHelper.productPurchase(DashboardActivity.PRODUCT_IDS[0], null);
                    }
                } catch (Exception ex) {
                }
            }
        });
        httpTask.start();
    }

    public static boolean isLogin() {
        return AppPref.getInstance().getBoolean(KEY_LOGIN, false);
    }

    public static boolean isFbLogin() {
        return AppPref.getInstance().getBoolean(KEY_LOGIN_FROM_FB, false);
    }

    public static String getEmail() {
        return AppPref.getInstance().getString(KEY_EMAIL, "");
    }

    public static void setEmail(String email) {
        AppPref.getInstance().putString(KEY_EMAIL, email);
    }

    /**
     * When a user login, an access token will be generated and persisted.
     * When a new login happen, access token will be regenerated
     */
    private static long generateNewAccessToken() {
        // The token is the login time in milliseconds. getAccessToken returns 0 when no token is
        // stored, for example after logout.
        long accessToken = System.currentTimeMillis();
        AppPref.getInstance().putLong("accesstoken", accessToken);
        return accessToken;
    }

    public static long getAccessToken() {
        return AppPref.getInstance().getLong("accesstoken", 0);
    }

    public static void logout() {
        AppPref.getInstance().putBoolean(KEY_LOGIN, false);
        AppPref.getInstance().putString(KEY_EMAIL, "");
        AppPref.getInstance().putBoolean(KEY_LOGIN_FROM_FB, false);
        // After this clear, isLogin returns false and getEmail returns the empty string, through
        // their defaults.
        AppPref.getInstance().clear();
        // The default SharedPreferences are a separate store from AppPref's, so they are cleared
        // too. commit writes the change synchronously.
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(App.getInstance());
        SharedPreferences.Editor editor = preferences.edit();
        editor.clear();
        editor.commit();
    }
}
