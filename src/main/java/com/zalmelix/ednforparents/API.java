/*
 * Sends form requests to the portal and returns the reply body as text. GET and POST both end in
 * request. request appends the path to the server base, becomes a POST only when a body is given,
 * and reads the whole reply as UTF-8. An HTTP error status also yields "", because getInputStream
 * throws for it.
 */
package com.zalmelix.ednforparents;

import android.content.ContentValues;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;

/**
 * Requests to the parents portal. The address comes from the "api.server" setting, which
 * defaults to App.API_SERVER. A failed request answers "", which JSON parsing rejects.
 */
public class API {

    public static String GET(String sURI) {
        return request(sURI, null);
    }

    /**
     * The values are joined as URL-encoded key=value pairs in the map's key order; for example
     * Students "0,12" and AccountId 7 give "Students=0%2C12&AccountId=7". A null value is sent
     * empty, and an empty map still makes a POST with an empty body.
     */
    public static String POST(String sURI, ContentValues values) {
        StringBuilder sbBody = new StringBuilder();
        try {
            for (String sKey : values.keySet()) {
                if (sbBody.length() > 0) sbBody.append('&');
                Object value = values.get(sKey);
                sbBody.append(URLEncoder.encode(sKey, "UTF-8")).append('=').append(URLEncoder.encode(value == null ? "" : value.toString(), "UTF-8"));
            }
        } catch (IOException e) {
            return "";
        }
        return request(sURI, sbBody.toString());
    }

    public static String request(String sURI, String sBody) {
        HttpURLConnection connection = null;
        try {
            connection = (HttpURLConnection) new URL(System.getProperty("api.server", App.API_SERVER) + sURI).openConnection();
            connection.setConnectTimeout(15000);
            connection.setReadTimeout(30000);
            // A null body leaves the connection on its default GET method.
            if (sBody != null) {
                connection.setRequestMethod("POST");
                connection.setDoOutput(true);
                connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded; charset=UTF-8");
                try (OutputStream out = connection.getOutputStream()) {
                    out.write(sBody.getBytes(StandardCharsets.UTF_8));
                }
            }
            try (InputStream in = connection.getInputStream()) {
                ByteArrayOutputStream buffer = new ByteArrayOutputStream();
                byte[] chunk = new byte[8192];
                for (int n; (n = in.read(chunk)) != -1; ) buffer.write(chunk, 0, n);
                return buffer.toString("UTF-8");
            }
        } catch (IOException e) {
            return "";
        } finally {
            if (connection != null) connection.disconnect();
        }
    }
}
