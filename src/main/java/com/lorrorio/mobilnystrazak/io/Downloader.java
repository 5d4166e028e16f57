/*
 * Fetches HTTP resources with HttpURLConnection. Two static methods return a response body as a
 * UTF-8 string, one of them optionally sending form-encoded POST parameters first, and a third
 * copies the raw body into a file stream the caller supplies. Each method opens a fresh connection
 * with caching disabled, "Connection: close" and fixed timeouts, and turns any status other than
 * 200 into an IOException. The connection is disconnected in a finally block whether or not the
 * read succeeds. getPOSTQuery builds the request body for the parameterised overload.
 */
package com.lorrorio.mobilnystrazak.io;

import com.lorrorio.mobilnystrazak.utils.NameValuePair;

import java.io.BufferedWriter;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.Reader;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.List;

public class Downloader {

    private static final String TAG = "mobilnystrazak";
    /**
     * Used as both the connect and the read timeout: 20000 ms is 20 s, and downloadImage doubles
     * it to 40 s.
     */
    private static final int CONN_TIMEOUT_MILLIS = 20000;


    public static String downloadString(String pUrl) throws IOException, Exception {
        HttpURLConnection conn = null;
        String sReturn = null;
        try {

            URL url = new URL(pUrl);
            conn = (HttpURLConnection) url.openConnection();
            conn.setConnectTimeout(CONN_TIMEOUT_MILLIS);
            conn.setReadTimeout(CONN_TIMEOUT_MILLIS);
            conn.setDoInput(true);
            conn.setUseCaches(false);
            conn.setRequestProperty("Connection", "close");


            // getResponseCode sends the request and waits for the status line. Any code but 200,
            // including other 2xx codes such as 204, becomes an IOException carrying the number,
            // so callers get either a body or an exception.
            int httpResponseCode = conn.getResponseCode();
            if (httpResponseCode != HttpURLConnection.HTTP_OK) {
                throw new IOException("HTTP response code: " + httpResponseCode);
            }

            InputStream inputStream = conn.getInputStream();
            Reader inputStreamReader = new InputStreamReader(inputStream, "UTF-8");
            char[] buffer = new char[1024];
            StringBuilder sb = new StringBuilder();
            int read;
            // read may return fewer chars than the buffer holds, so only the first read chars are
            // appended; -1 marks end of stream and ends the loop.
            do {
                read = inputStreamReader.read(buffer, 0, buffer.length);
                if (read > 0) {
                    sb.append(buffer, 0, read);
                }
            } while (read >= 0);

            sReturn = sb.toString();
            // The streams are closed only on the success path; if a read throws, the disconnect in
            // finally is what releases the connection.
            inputStreamReader.close();
            inputStream.close();

        } finally {
            if (conn != null) {
                conn.disconnect();
            }
        }

        return sReturn;
    }

    /**
     * With pParams null the request stays a GET, as in the one-argument overload. An empty list
     * yields an empty query, which is not null, so a POST with an empty body is still sent.
     */
    public static String downloadString(String pUrl, List<NameValuePair> pParams) throws IOException, Exception {
        HttpURLConnection conn = null;
        String sReturn = null;
        try {

            String postParamsQuery = null;
            if (pParams != null) {
                postParamsQuery = getPOSTQuery(pParams);
            }

            URL url = new URL(pUrl);
            conn = (HttpURLConnection) url.openConnection();
            conn.setConnectTimeout(CONN_TIMEOUT_MILLIS);
            conn.setReadTimeout(CONN_TIMEOUT_MILLIS);
            conn.setDoInput(true);
            conn.setUseCaches(false);
            conn.setRequestProperty("Connection", "close");
            if (postParamsQuery != null) {
                // The method and output flag must be set before getOutputStream connects, and the
                // body must be written and the writer closed before getResponseCode completes the
                // request.
                conn.setRequestMethod("POST");
                conn.setDoOutput(true);
                OutputStream os = conn.getOutputStream();
                BufferedWriter writer = new BufferedWriter(new OutputStreamWriter(os, "UTF-8"));
                writer.write(postParamsQuery);
                writer.close();
                os.close();
            }


            int httpResponseCode = conn.getResponseCode();
            if (httpResponseCode != HttpURLConnection.HTTP_OK) {
                throw new IOException("HTTP response code: " + httpResponseCode);
            }

            InputStream inputStream = conn.getInputStream();
            Reader inputStreamReader = new InputStreamReader(inputStream, "UTF-8");
            char[] buffer = new char[1024];
            StringBuilder sb = new StringBuilder();
            int read;
            do {
                read = inputStreamReader.read(buffer, 0, buffer.length);
                if (read > 0) {
                    sb.append(buffer, 0, read);
                }
            } while (read >= 0);

            sReturn = sb.toString();
            inputStreamReader.close();
            inputStream.close();

        } finally {
            if (conn != null) {
                conn.disconnect();
            }
        }

        return sReturn;
    }

    /**
     * Bytes are copied without charset decoding, so any binary body works. pFos is flushed and
     * closed only when the copy succeeds; an exception leaves it open for the caller.
     */
    public static void downloadImage(String pUrl, FileOutputStream pFos) throws IOException, Exception {
        HttpURLConnection conn = null;
        try {

            URL url = new URL(pUrl);
            conn = (HttpURLConnection) url.openConnection();
            conn.setConnectTimeout(CONN_TIMEOUT_MILLIS*2);
            conn.setReadTimeout(CONN_TIMEOUT_MILLIS*2);
            conn.setDoInput(true);
            conn.setUseCaches(false);
            conn.setRequestProperty("Connection", "close");

            int httpResponseCode = conn.getResponseCode();
            if (httpResponseCode != HttpURLConnection.HTTP_OK) {
                throw new IOException("HTTP response code: " + httpResponseCode);
            }

            InputStream inputStream = conn.getInputStream();
            byte[] buffer = new byte[1024];
            int read;
            do {
                read = inputStream.read(buffer, 0, buffer.length);
                if (read > 0) {
                    pFos.write(buffer, 0, read);
                }
            } while (read >= 0);

            inputStream.close();
            pFos.flush();

        } finally {
            if (conn != null) {
                conn.disconnect();
            }
        }
        // The stream is closed here, so the caller must not write to it again after a successful
        // return.
        if (pFos != null) {
            pFos.close();
        }
    }

    /**
     * Builds a form-encoded body: each name and value is URL-encoded as UTF-8, and pairs are
     * joined by "&" in list order, keeping duplicate names. For example, [("a","1 2"),("b","x&y")]
     * gives "a=1+2&b=x%26y".
     */
    private static String getPOSTQuery(List<NameValuePair> pParams) throws UnsupportedEncodingException, Exception {
        try {
            StringBuilder result = new StringBuilder();
            boolean first = true;
            for (NameValuePair pair : pParams) {
                if (first) {
                    first = false;
                } else {
                    result.append("&");
                }
                result.append(URLEncoder.encode(pair.getName(), "UTF-8"));
                result.append("=");
                result.append(URLEncoder.encode(pair.getValue(), "UTF-8"));
            }
            return result.toString();
        } catch (UnsupportedEncodingException e) {
            // Rethrown unchanged so an encoding failure stays distinguishable from bad parameters.
            throw e;
        } catch (Exception e) {
            // Other failures, such as URLEncoder.encode throwing on a null name or value, are
            // replaced by a generic Exception, and the original cause is not attached.
            throw new Exception("Exception in Downloader.getPOSTQuery(). Missing param?");
        }
    }
}
