/*
 * Sends HTTP requests through HttpURLConnection in three shapes and turns each reply into a
 * WebResponse. The shapes are a JSON body, a URL-encoded form or no body, and a multipart upload
 * of one file. Each public entry point opens its own connection and sets 30-second connect and
 * read timeouts, the upper-cased method, the user agent and an optional auth header. It then
 * writes its body, if any, and passes the connection to readResponse. readResponse is the single
 * place replies are read. A 406 status becomes NeedUpdateException, and other read failures fall
 * back to the status message. Calls share only constants.
 */
package app.selnoza.utils;

import android.util.Log;

import app.selnoza.Selnoza;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.Map;
import java.util.Random;
import java.util.zip.GZIPInputStream;

import org.json.JSONObject;

public class HTTPUtils {

    private static final String TAG = "HTTPUtils";
    /**
     * The caller's authorization string is sent under this header name exactly as given, with no
     * scheme prefix added.
     */
    public static final String AUTH_HEADER = "Authentication";
    private static final String USER_AGENT_HEADER = "User-Agent";
    private static final String ACCEPT_HEADER = "Accept";
    private static final String ACCEPT_JSON_VALUE = "application/json";
    private static final String CONTENT_TYPE_HEADER = "Content-Type";
    private static final String CONTENT_TYPE_VALUE = "application/json; charset=UTF-8";
    private static final String ENCODING = "UTF-8";
    private static final String ACCEPT_ENCODING_HEADER = "Accept-Encoding";
    private static final String GZIP = "gzip";

    private static final String KEEP_ALIVE_VALUE = "Keep-Alive";
    private static final String CONNECTION_HEADER = "Connection";
    private static final String NO_CACHE_VALUE = "no-cache";
    private static final String CACHE_CONTROL_HEADER = "Cache-Control";

    /**
     * Serializes body with toString into UTF-8 bytes and writes them in one call, so body must not
     * be null. The output stream is closed before readResponse, so the whole payload is sent
     * before the response code is requested.
     */
    static public WebResponse postJSON(String method, String url, JSONObject body, String authorization) throws IOException {
        if (Selnoza.DEBUG_REQUESTS) Log.i(TAG, method + " " + url);
        HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
        connection.setReadTimeout(30_000);
        connection.setConnectTimeout(30_000);
        connection.setRequestMethod(method.toUpperCase());
        if (authorization != null) connection.setRequestProperty(AUTH_HEADER, authorization);
        connection.setRequestProperty(USER_AGENT_HEADER, Selnoza.USER_AGENT);
        connection.setRequestProperty(ACCEPT_HEADER, ACCEPT_JSON_VALUE);
        connection.setRequestProperty(CONTENT_TYPE_HEADER, CONTENT_TYPE_VALUE);
        connection.setRequestProperty(ACCEPT_ENCODING_HEADER, GZIP);
        connection.setUseCaches(false);
        connection.setDoInput(true);
        connection.setDoOutput(true);
        OutputStream os = connection.getOutputStream();
        byte[] bytes = body.toString().getBytes(ENCODING);
        os.write(bytes);
        os.close();
        return readResponse(connection);
    }

    /**
     * When params is null, output is never enabled and no body is written. The request goes out
     * only when readResponse asks for the response code. When params is given, the form string is
     * written as UTF-8 and no Content-Type header is set here.
     */
    static public WebResponse doURLAction(String method, String url, Map<String, String> params, String authorization) throws IOException {
        Log.i(TAG, method + " " + url);
        HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
        connection.setReadTimeout(30_000);
        connection.setConnectTimeout(30_000);
        connection.setRequestMethod(method.toUpperCase());
        if (authorization != null) connection.setRequestProperty(AUTH_HEADER, authorization);
        connection.setRequestProperty(USER_AGENT_HEADER, Selnoza.USER_AGENT);
        connection.setRequestProperty(ACCEPT_ENCODING_HEADER, GZIP);
        if (params != null) {
            connection.setDoInput(true);
            connection.setDoOutput(true);
            OutputStream os = connection.getOutputStream();
            BufferedWriter writer = new BufferedWriter(new OutputStreamWriter(os, ENCODING));
            writer.write(getPostDataString(params));
            writer.flush();
            writer.close();
            os.close();
        }
        return readResponse(connection);
    }

    /**
     * These overloads only fill the missing params or authorization with null and delegate to the
     * four-argument form.
     */
    static public WebResponse doURLAction(String method, String url, Map<String, String> params) throws IOException {
        return doURLAction(method, url, params, null);
    }

    static public WebResponse doURLAction(String method, String url) throws IOException {
        return doURLAction(method, url, null, null);
    }

    static public WebResponse doURLAction(String method, String url, String authorization) throws IOException {
        return doURLAction(method, url, null, authorization);
    }

    /**
     * Joins encoded pairs as key=value separated by '&', skipping any entry whose key or value is
     * null. The separator is added only before an included entry after the first, so skipped
     * entries leave no stray '&'. Example: {a:"x y", b:null} gives "a=x+y". An empty map gives "".
     */
    static private String getPostDataString(Map<String, String> params) throws UnsupportedEncodingException {
        StringBuilder result = new StringBuilder();
        boolean first = true;
        for(Map.Entry<String, String> entry : params.entrySet()){
            if (entry != null && entry.getKey() != null && entry.getValue() != null) {
                if (first) {
                    first = false;
                } else {
                    result.append("&");

                }
                result.append(URLEncoder.encode(entry.getKey(), ENCODING));
                result.append("=");
                result.append(URLEncoder.encode(entry.getValue(), ENCODING));
            }
        }
        return result.toString();
    }

    // file upload

    private static final String CRLF = "\r\n";
    private static final String TWO_HYPHENS = "--";
    private static final String ATTACHMENT_NAME = "file";
    private static final char[] MULTIPART_CHARS = "-_1234567890abcdefghijklmnopqrstuvwxyzABCDEFGHIJKLMNOPQRSTUVWXYZ".toCharArray();

    /**
     * Builds a boundary of random length and random characters from MULTIPART_CHARS, making it
     * unlikely to appear inside the file bytes.
     */
    static private String generateBoundary() {
        StringBuilder buffer = new StringBuilder();
        Random rand = new Random();
        int count = rand.nextInt(11) + 30; // a random size from 30 to 40
        for (int i = 0; i < count; i++) {
            buffer.append(MULTIPART_CHARS[rand.nextInt(MULTIPART_CHARS.length)]);
        }
        return buffer.toString();
    }

    /**
     * Writes a one-part multipart/form-data body in this order: the opening boundary line, a
     * Content-Disposition line with field "file" and the given filename, an optional Content-Type
     * line, a blank line, the raw file bytes, CRLF, and the closing boundary ending in "--". The
     * filename is inserted without escaping.
     */
    static public WebResponse uploadFile(String method, String url, String path, String name, String type, String authorization) throws IOException {
        String boundary = generateBoundary();
        HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
        connection.setReadTimeout(30_000);
        connection.setConnectTimeout(30_000);
        connection.setRequestMethod(method.toUpperCase());
        if (authorization != null) connection.setRequestProperty(AUTH_HEADER, authorization);

        connection.setUseCaches(false);
        connection.setDoInput(true);
        connection.setDoOutput(true);
        connection.setRequestProperty(USER_AGENT_HEADER, Selnoza.USER_AGENT);
        connection.setRequestProperty(CONNECTION_HEADER, KEEP_ALIVE_VALUE);
        connection.setRequestProperty(CACHE_CONTROL_HEADER, NO_CACHE_VALUE);
        connection.setRequestProperty(CONTENT_TYPE_HEADER, "multipart/form-data;boundary=" + boundary);
        // writeBytes emits only the low eight bits of each char, so the header text is written one
        // byte per character.
        DataOutputStream request = new DataOutputStream(connection.getOutputStream());
        request.writeBytes(TWO_HYPHENS + boundary + CRLF);
        request.writeBytes("Content-Disposition: form-data; name=\""+ATTACHMENT_NAME+"\";filename=\""+name+"\"" + CRLF);
        if (type != null) request.writeBytes("Content-Type:" + type + CRLF);
        request.writeBytes(CRLF);
        File file = new File(path);
        // The whole file is loaded into memory, in an array sized from file.length() cast to int.
        // readFully must fill exactly that many bytes or it throws, and the finally block closes
        // the file either way.
        byte[] bytes = new byte[(int) file.length()];
        BufferedInputStream buf = new BufferedInputStream(new FileInputStream(file));
        try {
            new DataInputStream(buf).readFully(bytes);
        } finally {
            buf.close();
        }
        request.write(bytes);
        request.writeBytes(CRLF);
        request.writeBytes(TWO_HYPHENS + boundary + TWO_HYPHENS + CRLF);
        request.flush();
        request.close();
        return readResponse(connection);
    }

    /**
     * getResponseCode sends the request if needed and waits for the status. A 406 throws
     * NeedUpdateException before any body is read, and since it is an IOException it reaches
     * callers through the throws clause.
     */
    static private WebResponse readResponse(HttpURLConnection connection) throws IOException {
        int responseCode = connection.getResponseCode();
        if (responseCode == HttpURLConnection.HTTP_NOT_ACCEPTABLE)
            throw new NeedUpdateException();
        try {
            // Decompresses only when Content-Encoding equals "gzip" exactly. The reader uses the
            // platform default charset.
            InputStreamReader inStr = GZIP.equals(connection.getContentEncoding()) ?
                    new InputStreamReader(new GZIPInputStream(connection.getInputStream())) :
                    new InputStreamReader(connection.getInputStream());
            BufferedReader in = new BufferedReader(inStr);
            StringBuilder result = new StringBuilder();
            String inputLine;
            while ((inputLine = in.readLine()) != null) result.append(inputLine);
            in.close();
            return new WebResponse(responseCode, result.toString());
        } catch (IOException e) {// try skip read error
            Log.e(TAG, "Skip IOException when read request response", e);
            return new WebResponse(responseCode, connection.getResponseMessage());
        }
    }
}
