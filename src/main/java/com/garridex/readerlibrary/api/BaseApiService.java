/*
 * Base class for HTTP JSON services. get and post add the user-key header when the configuration
 * has one, and post also sets a text/json content type. Both pass through request, which opens an
 * HttpURLConnection, writes any body and returns the response text only for HTTP 200.
 * postJsonRequest and getJsonRequest add Gson encoding and decoding on top. Failures at each stage
 * (malformed URL, I/O error, non-200 status, JSON syntax error) come back as null instead of an
 * exception, so callers must check for null.
 */
package com.garridex.readerlibrary.api;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonSyntaxException;
import com.garridex.readerlibrary.util.Log;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.HashMap;
import java.util.Map;

public abstract class BaseApiService {

    protected static final String API_5_URL_BASE = "/Applications/V1/";
    private static final String HEADER_X_KOBO_USERKEY = "x-kobo-userkey";
    private static final String HEADER_CONTENT_TYPE = "Content-type";
    private static final String HEADER_VALUE_TEXT_JSON = "text/json";

    protected IServiceConfiguration mConfiguration;

    public BaseApiService(IServiceConfiguration configuration) {
        mConfiguration = configuration;
    }

    /**
     * Sends no body, so request leaves the connection in its default GET mode.
     */
    protected String get(String urlString, String logTag) {
        Map<String, String> headerProperties = new HashMap<String, String>(1);
        if (mConfiguration.getUserKey() != null) {
            headerProperties.put(HEADER_X_KOBO_USERKEY, mConfiguration.getUserKey());
        }

        return request(urlString, null, headerProperties, logTag);
    }
    
    protected String post(String urlString, String body, String logTag) {
        Map<String, String> headerProperties = new HashMap<String, String>(2);
        if (mConfiguration.getUserKey() != null) {
            headerProperties.put(HEADER_X_KOBO_USERKEY, mConfiguration.getUserKey());
        }

        headerProperties.put(HEADER_CONTENT_TYPE, HEADER_VALUE_TEXT_JSON);
        return request(urlString, body, headerProperties, logTag);
    }

    /**
     * If post returns null, Gson decodes the null string to null as well, so the caller sees the
     * same null as for a parse failure.
     */
    protected <T> T postJsonRequest(String url, Object request, Class<T> resultType, String logTag) {
        Gson gson = getGson();

        String jsonRequest = gson.toJson(request);
        String jsonResponse = post(url, jsonRequest, logTag);
        T result = null;
        try {
            result = gson.fromJson(jsonResponse, resultType);
        } catch (JsonSyntaxException e) {
            Log.e(logTag, "Error in reading response", e);
        } catch (Error e) {
            Log.e(logTag, "Error in reading response", e);
        }
        return result;
    }

    protected <T> T getJsonRequest(String url, Class<T> resultType, String logTag) {
        Gson gson = getGson();

        String jsonResponse = get(url, logTag);
        T result = null;
        try {
            result = gson.fromJson(jsonResponse, resultType);
        } catch (JsonSyntaxException e) {
            Log.e(logTag, "Error in reading response", e);
        } catch (Error e) {
            Log.e(logTag, "Error in reading response", e);
        }
        return result;
    }
    
    /**
     * The order matters: headers must be added and the body written before getResponseCode,
     * because that call sends the request and reads the response. Setting doOutput for a non-null
     * body makes HttpURLConnection send a POST instead of a GET.
     */
    private String request(String urlString, String body, Map<String, String> headerProperties, String logTag) {
        HttpURLConnection conn = null;
        try {
            URL url = new URL(urlString);
            conn = (HttpURLConnection) url.openConnection();
            
            if (body != null) {
                conn.setDoOutput(true);
            }
            
            if (headerProperties != null) {
                for (Map.Entry<String, String> header : headerProperties.entrySet()) {
                    conn.addRequestProperty(header.getKey(), header.getValue());
                }
            }

            if (body != null) {
                OutputStream out = new BufferedOutputStream(conn.getOutputStream());
                out.write(body.getBytes());
                out.close();
            }
            
            // Any status other than 200, including other 2xx codes, is treated as failure and
            // yields null without reading the body.
            if (conn.getResponseCode() != HttpURLConnection.HTTP_OK) {
                return null;
            }
            
            InputStreamReader in = new InputStreamReader(new BufferedInputStream(conn.getInputStream()), "UTF-8");
            // Reads the UTF-8 response in 2048-char chunks until read returns -1 at end of stream.
            char[] chars = new char[2048];
            int read = 0;
            StringBuilder sb = new StringBuilder();
            while ((read = in.read(chars)) > 0) {
                sb.append(chars, 0, read);
            }
            return sb.toString();
        } catch (MalformedURLException e) {
            Log.e(logTag, e.getMessage(), e);
            return null;
        } catch (IOException e) {
            Log.e(logTag, e.getMessage(), e);
            return null;
        } finally {
            // Runs on success, early return and exception alike, so the connection is always
            // released.
            if (conn != null) {
                conn.disconnect();
            }
        }
    }

    /**
     * Builds a fresh default Gson on each call, so services share no serializer state.
     */
    public static Gson getGson() {
        GsonBuilder builder = new GsonBuilder();
        return builder.create();
    }
}
