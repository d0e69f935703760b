/*
 * Sends body as a UTF-8 JSON POST to url and returns the whole response body as a UTF-8 string. It
 * adds an X-LBS-TOKEN header only when token is non-empty. Any I/O failure propagates to the
 * caller, and the connection is disconnected in every case.
 */
package com.netease.ntunisdk;

import android.text.TextUtils;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

public class HttpReqUtil {
    public static String doHttpReq(String url, String token, String body) throws IOException {
        final HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
        try {
            conn.setRequestMethod("POST");
            // Connect and read each give up after 10 s, which then surfaces as an IOException.
            conn.setConnectTimeout(10000);
            conn.setReadTimeout(10000);
            conn.setDoOutput(true);
            conn.setRequestProperty("Content-Type", "application/json; charset=utf-8");
            // A null or empty token sends no header at all, not an empty one.
            if (!TextUtils.isEmpty(token)) {
                conn.setRequestProperty("X-LBS-TOKEN", token);
            }
            try (OutputStream os = conn.getOutputStream()) {
                os.write(body.getBytes("UTF-8"));
            }
            final ByteArrayOutputStream out = new ByteArrayOutputStream();
            // For an HTTP error status, getInputStream throws IOException, so error bodies are
            // never returned.
            try (InputStream is = conn.getInputStream()) {
                final byte[] buf = new byte[4096];
                // The loop ends when read returns -1 at end of stream; it also stops on a 0
                // return.
                for (int n; (n = is.read(buf)) > 0; ) {
                    out.write(buf, 0, n);
                }
            }
            return out.toString("UTF-8");
        } finally {
            conn.disconnect();
        }
    }
}
