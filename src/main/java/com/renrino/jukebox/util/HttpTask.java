/*
 * Runs one GET request as a background task and passes the response text to a callback.
 * doInBackground builds a fresh server list, lets HttpWebClient try the servers, stores the body
 * and any error message through the Task base class, and optionally logs. onPostExecute then gives
 * the result and the task itself to the delegate, which can ask which server answered.
 * Constructors differ only in the useService flag and an optional fixed server list.
 */
package com.renrino.jukebox.util;

import android.util.Log;

import com.renrino.jukebox.config.HttpConfig;
import com.renrino.jukebox.config.ServersList;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;

public class HttpTask extends Task {

    public static final String TAG = "HttpTask";
    /**
     * Public and static, so switching it off silences logging for every task.
     */
    public static boolean PRINT_LOGS = true;

    IHttpTask delegate;
    String endPoint;
    HashMap<String, String> map;
    ServersList servers;
    boolean useService;
    /**
     * When set, replaces the configured servers entirely.
     */
    private List<String> defaultServers;

    public HttpTask(String endPoint, HashMap<String, String> map, IHttpTask delegate) {
        this(endPoint, false, map, delegate);
    }

    public HttpTask(boolean useService, String endPoint, HashMap<String, String> map, IHttpTask delegate) {
        this(useService, endPoint, false, map, delegate);
    }

    public HttpTask(boolean useService, String endPoint, HashMap<String, String> map, List<String> defaultServers, IHttpTask delegate) {
        this(useService, endPoint, false, map, delegate);
        this.defaultServers = defaultServers;
    }

    /**
     * The three-argument public constructor lands here, so it always uses the service. showWait is
     * not read here or in the five-argument form.
     */
    private HttpTask(String endPoint, boolean showWait, HashMap<String, String> map, IHttpTask delegate) {
        this.useService = true;
        this.endPoint = endPoint;
        this.map = map;
        this.delegate = delegate;
    }

    public HttpTask(boolean useService, String endPoint, boolean showWait, HashMap<String, String> map, IHttpTask delegate) {
        this.useService = useService;
        this.endPoint = endPoint;
        this.map = map;
        this.delegate = delegate;
    }

    /**
     * Builds a new list on every call, with configured servers first and extra servers after them.
     * For example, two main servers and one extra give three entries.
     */
    private ServersList getServers() {
        this.servers = ServersList.getNewInstance();
        List<String> servers = new ArrayList<>();
        if (defaultServers == null) {
            Collections.addAll(servers, HttpConfig.getServers());
            Collections.addAll(servers, HttpConfig.getExtraServers().toArray(new String[0]));
        } else {
            Collections.addAll(servers, defaultServers.toArray(new String[0]));
        }
        this.servers.setListOfServers(servers.toArray(new String[0]));
        this.servers.setUseService(useService);
        return this.servers;
    }

    /**
     * servers is set only by getServers, so this works only after doInBackground has run, for
     * example from the delegate.
     */
    public String getCurrentServer() {
        return servers.getCurrentServer();
    }

    @Override
    public String doInBackground() {
        Http res = new HttpWebClient().get(getServers(), endPoint, map);
        if (res.hasError) {
            // The body is stored even on failure, where it stays at Http's empty default.
            setResult(res.response);
            setError(res.getErrorMessage());
            if (PRINT_LOGS) {
                Log.i(TAG, endPoint);
                Log.i(TAG, HttpWebClient.body(map));
                Log.i(TAG, "ResponseCode " + res.responseCode);
                // errorResponse may be null if no error text was set, and Log.i on a null message
                // throws.
                Log.i(TAG, res.errorResponse);
            }
        } else {
            setResult(res.response);
            if (PRINT_LOGS) {
                Log.i(TAG, endPoint);
                Log.i(TAG, HttpWebClient.body(map));
                Log.i(TAG, getResult());
            }
        }
        return getResult();
    }

    @Override
    protected void onPostExecute(String result) {
        super.onPostExecute(result);
        if (delegate != null) {
            delegate.onResult(result, this);
        }
    }

    public interface IHttpTask {
        void onResult(String result, HttpTask task);
    }


}
