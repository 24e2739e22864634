/*
 * Supplies one shared preference store named app_info_cache, bound to the application context. The
 * base class gets the context and the store name through the two overrides.
 */
package com.renrino.jukebox.util;

import android.content.Context;

import com.renrino.jukebox.App;

public class AppPref extends PreferenceBase {

    private static volatile AppPref instance;

    @Override
    public Context getContext() {
        return App.getInstance();
    }

    @Override
    public String prefName() {
        return PREF_NAME;
    }

    public final static String PREF_NAME = "app_info_cache";

    /**
     * Double-checked creation: the volatile field and the lock on the PREF_NAME constant make sure
     * only one instance is built across threads.
     */
    public static AppPref getInstance() {
        if (instance == null) {
            synchronized (PREF_NAME) {
                if (instance == null) {
                    instance = new AppPref();
                }
            }
        }
        return instance;
    }

}
