/*
 * Checks ServersList's rotation and HttpTask's fail-over across the default server and the servers
 * stored in preferences. The first test steps one list through its off, rotating, exhausted and
 * error states. The second test stores a server list and sends requests through request.
 */
package com.renrino.jukebox;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.net.ConnectivityManager;

import com.renrino.jukebox.config.HttpConfig;
import com.renrino.jukebox.config.ServersList;
import com.renrino.jukebox.util.AppPref;
import com.renrino.jukebox.util.HttpTask;

import java.util.Arrays;
import java.util.HashMap;

import org.json.JSONArray;
import org.junit.Test;

/**
 * ServersList's rotation and HttpWebClient's fail-over over the default and the stored servers.
 */
public class ServersTest extends AppTestBase {

    private static final String SITE = "http://www.jukebox-site.example/check1two-rest-api/";
    private static final String UNKNOWN = "https://no-such-host.example/check1two-rest-api/";

    @Test
    public void theListRotatesOnEachCallWrapsAndHoldsAfterAnError() {
        // Until setUseService(true), getCurrentServer gives the empty string and hasMoreServers is
        // false.
        ServersList list = ServersList.getNewInstance();
        list.setListOfServers(new String[]{"http://a/", "https://b/", "http://c/"});
        assertEquals("", list.getCurrentServer());
        assertFalse(list.hasMoreServers());

        list.setUseService(true);
        // Each call moves on before returning, so the calls give index 1, then 2, then wrap to 0;
        // hasMoreServers is false just after the last entry.
        assertEquals("https://b/", list.getCurrentServer());
        assertEquals("http://c/", list.getCurrentServer());
        assertFalse(list.hasMoreServers());
        assertEquals("http://a/", list.getCurrentServer());
        assertTrue(list.hasMoreServers());
        assertTrue(list.moveToNextServer());
        assertFalse(list.moveToNextServer());
        assertFalse(list.moveToNextServer());

        // After setErrorState the rotation stops, and each call returns the same server.
        list.setErrorState();
        assertEquals("http://a/", list.getCurrentServer());
        assertEquals("http://a/", list.getCurrentServer());
    }

    private static HttpTask request(String endPoint) {
        // The one-element array lets the lambda hand back the finished task, since a lambda can
        // only capture effectively final locals.
        HttpTask[] done = new HttpTask[1];
        HttpTask task = new HttpTask(endPoint, new HashMap<>(), (result, t) -> done[0] = t);
        task.start();
        // Blocks until the callback has filled done[0], so the task already holds its result or
        // error.
        waitFor(endPoint, () -> done[0] != null);
        return task;
    }

    @Test
    public void serviceRequestsFailOverToTheNextServerAndOthersReportTheError() {
        // Stored servers follow the default one: [default, SITE, UNKNOWN, SITE]. A request's first
        // attempt lands on UNKNOWN.
        AppPref.getInstance().putString("server_list", new JSONArray(Arrays.asList(SITE, UNKNOWN, SITE)).toString());
        // getServerList puts HttpConfig.DEFAULT_BASE_URL first and keeps the stored entries,
        // duplicates included, in order.
        assertEquals(Arrays.asList(HttpConfig.DEFAULT_BASE_URL, SITE, UNKNOWN, SITE), Arrays.asList(HttpConfig.getServerList()));

        // Succeeds although its first attempt goes to the unresolvable host, by moving on to a
        // later server.
        HttpTask listed = request(HttpConfig.getListOfArtists());
        assertFalse(listed.hasError());
        assertTrue(listed.getResult().contains("<bands>"));

        HttpTask added = request("default-playlist");
        assertTrue(added.hasError());
        assertEquals(App.getInstance().getString(R.string.default_connection_error), added.getError());

        ConnectivityManager connectivity = (ConnectivityManager) App.getInstance().getSystemService(Context.CONNECTIVITY_SERVICE);
        // With no active network, the request fails with the internet connection message instead
        // of the generic one.
        shadowOf(connectivity).setActiveNetworkInfo(null);
        assertEquals(App.getInstance().getString(R.string.internet_connection_error), request("default-playlist").getError());
    }
}
