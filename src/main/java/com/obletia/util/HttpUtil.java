package com.obletia.util;

import java.io.BufferedOutputStream;
import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.URLDecoder;
import java.util.HashMap;

import timber.log.Timber;

/**
 * Small HTTP helpers: query-string parsing and a blocking request that returns
 * the response body (the error body for non-200 responses).
 */
public final class HttpUtil {
    private static String readStream(InputStream inputStream) throws IOException {
        if (inputStream == null) return "";
        StringBuilder buffer = new StringBuilder();
        // Uses the platform default charset for decoding.
        BufferedReader reader = new BufferedReader(new InputStreamReader(inputStream));
        String line;
        while ((line = reader.readLine()) != null) {
            // readLine drops line breaks, so multi-line bodies are joined without separators.
            buffer.append(line);
        }
        reader.close();
        return buffer.toString();
    }

    public static HashMap<String, String> parseQuery(String query) throws UnsupportedEncodingException {
        HashMap<String, String> parameters = new HashMap<>();
        String[] pairs = query.split("&");
        for (String pair : pairs) {
            // A pair without '=' is a flag with an empty value; an empty query string yields one
            // empty pair, which is skipped.
            if (pair.isEmpty()) continue;
            int index = pair.indexOf("=");
            String param = URLDecoder.decode(index < 0 ? pair : pair.substring(0, index), "UTF-8");
            String value = index < 0 ? "" : URLDecoder.decode(pair.substring(index + 1), "UTF-8");
            // Repeated keys keep only the last value.
            parameters.put(param, value);
        }
        return parameters;
    }

    public static String sendRequest(HttpURLConnection connection, int connectTimeout, int readTimeout, String type, HashMap<String, String> headers, String content) throws IOException {
        Timber.i("%s(%s): %s", connection.getURL().getProtocol(), connection.getURL().getHost(), connection.getURL().getPath());
        connection.setConnectTimeout(connectTimeout);
        connection.setReadTimeout(readTimeout);
        // Output is enabled only when there is a body to send, so GET-style requests carry none.
        connection.setDoOutput(content != null && !content.isEmpty());
        connection.setDoInput(true);
        connection.setRequestMethod(type);
        for (String key : headers.keySet()) {
            connection.addRequestProperty(key, headers.get(key));
        }
        // Headers and method must be set before connect; afterwards they can no longer change.
        connection.connect();
        if (content != null && !content.isEmpty()) {
            OutputStream outputStream = connection.getOutputStream();
            OutputStream bufferedOutputStream = new BufferedOutputStream(outputStream);
            // getBytes uses the platform default charset; closing flushes the stream.
            bufferedOutputStream.write(content.getBytes());
            bufferedOutputStream.close();
        }
        // Any status other than 200, including other 2xx codes, is treated as an error and read
        // from the error stream.
        boolean error = connection.getResponseCode() != 200;
        // getErrorStream returns null when the server sent no body; readStream reads that as empty.
        String responseBody = error ? readStream(connection.getErrorStream()) : readStream(connection.getInputStream());
        if (error) {
            Timber.e("%s(%s): %d %s", connection.getURL().getProtocol(), connection.getURL().getHost(), connection.getResponseCode(), responseBody);
        }
        return responseBody;
    }
}
