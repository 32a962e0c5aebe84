/*
 * Performs a blocking GET and returns the body as one string, or null if any step fails.
 */
package com.weather.radar.forecast.localdaily.network;

import android.util.Log;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;

public class HttpFetcher {


    /**
     * Must run off the main thread because the connection and read block. A malformed URL, a
     * connection failure or an error status that makes getInputStream throw all end with a null
     * return after the stack trace is printed.
     */
    public String fetchUrl(String urlString) {
        HttpURLConnection con = null;
        InputStream is = null;
        String response = null;
        try {
            URL url = new URL(UrlBuilder.rewrite(urlString));
            con = (HttpURLConnection) url.openConnection();
            con.setRequestMethod("GET");
            con.connect();
            is = con.getInputStream();
            response = readStream(is);
            Log.d("response", response);
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (con != null) {
                try {
                    con.disconnect();
                    if (is != null) is.close();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }
        return response;
    }

    private String readStream(InputStream stream) throws Exception {
        // available() only sets the builder's starting capacity, not the body length.
        StringBuilder sb = new StringBuilder(stream.available());
        BufferedReader reader = null;
        try {
            reader = new BufferedReader(new InputStreamReader(stream));
            String line = "";
            while ((line = reader.readLine()) != null) {
                // readLine drops line terminators, so a body of "a\nb" comes back as "ab".
                sb.append(line);
            }
        } catch (Exception e) {
            // A read error fails the fetch rather than returning the part read before it.
            e.printStackTrace();
            throw e;
        } finally {
            if (null != reader) {
                try {
                    reader.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
        return sb.toString();
    }
}
