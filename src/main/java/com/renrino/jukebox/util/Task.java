/*
 * Runs background work as an AsyncTask by calling the no-argument doInBackground overload and
 * keeping its return value as the result. setError marks the task as failed, and getError falls
 * back to a localized connection message. start passes the task to TaskHelper.
 */
package com.renrino.jukebox.util;

import android.os.AsyncTask;
import android.text.TextUtils;

import com.renrino.jukebox.App;
import com.renrino.jukebox.R;

public abstract class Task extends AsyncTask<Void, Void, String> implements ITask {

    private String result;
    private String error;
    private boolean hasError;

    public void setResult(String result) {
        this.result = result;
    }

    public String getResult() {
        return this.result;
    }

    public void setError(String error) {
        // hasError stays true once set. Nothing in this class clears it.
        this.hasError = true;
        this.error = error;
    }

    public String getError() {
        // Returns the default_connection_error string when no error text was set or the text is
        // empty.
        return (TextUtils.isEmpty(error)) ? App.getInstance().getString(R.string.default_connection_error) : error;
    }

    public boolean hasError() {
        return this.hasError;
    }

    public void start() {
        TaskHelper.execute(this);
    }

    @Override
    protected String doInBackground(Void... strings) {
        setResult(doInBackground());
        return getResult();
    }
}
