/*
 * Sends one JSON POST and returns the whole response body as a UTF-8 string. It throws IOException
 * when the connection fails, a timeout passes, or the status is anything other than 200.
 */
package com.example.panpass.util;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/** Posts JSON to the web API. The system property server.url, where set, takes the place of the URL's scheme, host and port. */
public class WcfNetUtil {

    public static String mpost(String path, String json) throws IOException {
        URL url = new URL(path);
        String server = System.getProperty("server.url");
        if (server != null && server.length() > 0) {
            // getFile keeps the path and query, so a request for
            // /AppWebApi.svc/webapi/ST/StockAdd.do keeps that path under server.url's scheme, host
            // and port.
            url = new URL(server + url.getFile());
        }
        HttpURLConnection conn = (HttpURLConnection) url.openConnection();
        try {
            // Connecting may take up to 10 s and each read up to 30 s; past that a
            // SocketTimeoutException, which is an IOException, reaches the caller.
            conn.setConnectTimeout(10000);
            conn.setReadTimeout(30000);
            conn.setRequestMethod("POST");
            conn.setDoOutput(true);
            conn.setRequestProperty("Content-Type", "application/json; charset=utf-8");
            OutputStream out = conn.getOutputStream();
            out.write(json.getBytes("UTF-8"));
            out.close();
            int code = conn.getResponseCode();
            // Any other status, including other 2xx codes, is treated as an error, and the error
            // body is not read.
            if (code != HttpURLConnection.HTTP_OK) {
                throw new IOException("HTTP " + code + " from " + url);
            }
            InputStream in = conn.getInputStream();
            ByteArrayOutputStream body = new ByteArrayOutputStream();
            byte[] buffer = new byte[4096];
            for (int n; (n = in.read(buffer)) != -1; ) {
                body.write(buffer, 0, n);
            }
            in.close();
            // Decodes as UTF-8 whatever charset the response declares.
            return body.toString("UTF-8");
        } finally {
            // The finally block releases the connection on both success and failure.
            conn.disconnect();
        }
    }
}
