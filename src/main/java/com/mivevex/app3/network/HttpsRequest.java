/*
 * Opens a connection to the URL, writes the body as UTF-8 JSON in a POST, and reads the whole
 * reply back as text. The connection is disconnected whether the call returns or throws.
 */
package com.mivevex.app3.network;

import android.content.Context;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.SocketTimeoutException;
import java.net.URL;

/**
 * POSTs a JSON request to the API server and returns the reply text. Works for http and https
 * URLs; the timeout applies to connect and to read.
 */
public class HttpsRequest {

    public StringBuilder sendHttpsPost(Context ctx, String url, String body, int timeoutMs)
            throws MalformedURLException, SocketTimeoutException, IOException {
        HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
        try {
            conn.setConnectTimeout(timeoutMs);
            conn.setReadTimeout(timeoutMs);
            conn.setRequestMethod("POST");
            conn.setDoOutput(true);
            conn.setRequestProperty("Content-Type", "application/json; charset=utf-8");
            // The body is written and its stream closed before the reply is read.
            OutputStream out = conn.getOutputStream();
            out.write(body.getBytes("UTF-8"));
            out.close();

            StringBuilder response = new StringBuilder();
            // For a status of 400 or above, getInputStream throws IOException, so error replies
            // reach the caller as exceptions.
            BufferedReader in = new BufferedReader(new InputStreamReader(conn.getInputStream(), "UTF-8"));
            String line;
            while ((line = in.readLine()) != null) {
                // readLine drops line breaks, so a multi-line reply comes back as one joined
                // string.
                response.append(line);
            }
            in.close();
            return response;
        } finally {
            conn.disconnect();
        }
    }
}
