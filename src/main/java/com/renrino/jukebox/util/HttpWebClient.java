/*
 * Sends a request to a list of servers, moving to the next one on failure. get stores the
 * ServersList, http encodes the parameters into a body and picks the HTTPS or plain connection
 * path, and each path prefixes the endpoint with the current server. On a non-200 status or an
 * exception, it advances the list and retries recursively if more servers remain and HttpConfig
 * allows it for the endpoint. Otherwise the error text goes into the returned Http. get must run
 * first, because every later step reads serversList.
 */
package com.renrino.jukebox.util;

import android.text.TextUtils;

import com.renrino.jukebox.config.HttpConfig;
import com.renrino.jukebox.config.ServersList;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import javax.net.ssl.HttpsURLConnection;

public class HttpWebClient {

    public static final String METHOD_GET = "GET";
    public static final String METHOD_POST = "POST";
    /**
     * Set by get, then read and advanced by every connection attempt.
     */
    private ServersList serversList;

    public HttpWebClient() {
    }

    public Http get(ServersList serversList, String endPoint, Map<String, String> map) {
        this.serversList = serversList;
        return http(METHOD_GET, endPoint, map);
    }

    /**
     * Joins parameters as key=value pairs with '&', the values URL-encoded. For example,
     * {a=1, b=x&y} becomes "a=1&b=x%26y" in map iteration order.
     */
    private Http http(String method, String endPoint, Map<String, String> params) {
        Iterator<Map.Entry<String, String>> i = params.entrySet().iterator();
        StringBuilder sb2 = new StringBuilder();
        while (i.hasNext()) {
            Map.Entry<String, String> pm = i.next();
            sb2.append(pm.getKey());
            sb2.append('=');
            sb2.append(HttpConfig.encode(pm.getValue()));
            if (i.hasNext()) {
                sb2.append('&');
            }
        }
        String content = sb2.toString();
        String curhost = serversList.getCurrentServer();
        // Either an https current server or an absolute https endpoint selects the
        // HttpsURLConnection path; otherwise the plain connection is used.
        if (curhost.startsWith("https://") || endPoint.startsWith("https://")) {
            return postHttps(method, endPoint, content);
        } else {
            return postHttp(method, endPoint, content);
        }
    }

    private Http postHttp(String method, String endPoint, String body) {
        Http http = new Http();
        try {
            String addr = serversList.getCurrentServer() + endPoint;
            URL url = new URL(addr);
            HttpURLConnection conn = (HttpURLConnection) url.openConnection();
            conn.setRequestMethod(method);
            conn.setDoOutput(true);
            // Parameters travel in the request body, not the URL, and are written only when
            // non-empty.
            if (!TextUtils.isEmpty(body)) {
                OutputStream out = conn.getOutputStream();
                writeOutputStream(out, body);
            }
            http.responseCode = conn.getResponseCode();
            // Only exactly 200 counts as success; any other code, including other 2xx codes, takes
            // the error path.
            if (http.responseCode == HttpURLConnection.HTTP_OK) {
                http.response = readInputStream(conn.getInputStream());
            } else {
                // Failover needs both another server and HttpConfig's approval for this endpoint.
                // The boolean from moveToNextServer then picks HTTPS when true and plain HTTP when
                // false for the retry, which reads the current server again. Each retry is a
                // recursive call.
                if (serversList.hasMoreServers() && HttpConfig.isServiceAvailable(endPoint)) {
                    boolean moved = serversList.moveToNextServer();
                    if (moved) {
                        return postHttps(method, endPoint, body);
                    } else {
                        return postHttp(method, endPoint, body);
                    }
                }
                // With no failover left, the server's error body becomes errorResponse.
                String error = readInputStream(conn.getErrorStream());
                http.hasError = true;
                http.errorResponse = error;
            }
        } catch (Exception e) {
            // Exceptions such as a bad URL or connect and read failures take the same failover
            // route as bad statuses.
            if (serversList.hasMoreServers() && HttpConfig.isServiceAvailable(endPoint)) {
                boolean moved = serversList.moveToNextServer();
                if (moved) {
                    return postHttps(method, endPoint, body);
                } else {
                    return postHttp(method, endPoint, body);
                }
            }
            http.hasError = true;
            // errorResponse holds the stack trace text, and error holds the exception itself.
            http.errorResponse = Util.printStackTrace(e);
            http.error = e;
        }
        return http;
    }

    private Http postHttps(String method, String endPoint, String body) {
        Http http = new Http();
        try {
            String addr = serversList.getCurrentServer() + endPoint;
            URL url = new URL(addr);
            HttpsURLConnection conn = (HttpsURLConnection) url.openConnection();
            conn.setRequestMethod(method);
            conn.setDoOutput(true);
            if (!TextUtils.isEmpty(body)) {
                OutputStream out = conn.getOutputStream();
                writeOutputStream(out, body);
            }
            http.responseCode = conn.getResponseCode();
            if (http.responseCode == HttpURLConnection.HTTP_OK) {
                http.response = readInputStream(conn.getInputStream());
            } else {
                // Unlike the plain path, the HTTPS path marks the list's error state before
                // deciding on failover, both here and in the catch.
                serversList.setErrorState();
                if (serversList.hasMoreServers() && HttpConfig.isServiceAvailable(endPoint)) {
                    boolean moved = serversList.moveToNextServer();
                    if (moved) {
                        return postHttps(method, endPoint, body);
                    } else {
                        return postHttp(method, endPoint, body);
                    }
                }
                String error = readInputStream(conn.getErrorStream());
                http.hasError = true;
                http.errorResponse = error;
            }
        } catch (Exception e) {
            serversList.setErrorState();
            if (serversList.hasMoreServers() && HttpConfig.isServiceAvailable(endPoint)) {
                boolean moved = serversList.moveToNextServer();
                if (moved) {
                    return postHttps(method, endPoint, body);
                } else {
                    return postHttp(method, endPoint, body);
                }
            }
            http.hasError = true;
            http.errorResponse = Util.printStackTrace(e);
            http.error = e;
        }
        return http;
    }

    private void writeOutputStream(OutputStream out, String body) throws IOException {
        // getBytes uses the default charset. Closing the stream ends the body before the response
        // code is read.
        byte[] bytes = body.getBytes();
        out.write(bytes);
        out.flush();
        out.close();
    }

    /**
     * Lines are joined without their line breaks, so "a\nb" reads as "ab". An IOException mid-read
     * returns whatever was read so far.
     */
    private static String readInputStream(InputStream in) {
        StringBuffer sb = new StringBuffer();
        BufferedReader br = null;
        try {
            br = new BufferedReader(new InputStreamReader(in));
            String inputLine;
            while ((inputLine = br.readLine()) != null) {
                sb.append(inputLine);
            }
        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            if (br != null) {
                try {
                    br.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
        return sb.toString();
    }

    private void delay(long time) {
        try {
            Thread.sleep(time);
        } catch (InterruptedException e) {
        }
    }

    /**
     * Uses the same key=value&... encoding as http and is public so HttpTask can log it; an empty
     * map gives an empty string.
     */
    public static String body(HashMap<String, String> map) {
        Iterator<Map.Entry<String, String>> i = map.entrySet().iterator();
        StringBuilder sb2 = new StringBuilder();
        while (i.hasNext()) {
            Map.Entry<String, String> pm = i.next();
            sb2.append(pm.getKey());
            sb2.append('=');
            sb2.append(HttpConfig.encode(pm.getValue()));
            if (i.hasNext()) {
                sb2.append('&');
            }
        }
        return sb2.toString();
    }
}
